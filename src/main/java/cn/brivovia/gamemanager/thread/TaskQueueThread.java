/*
 * Runs queued Runnables one at a time, in FIFO order, on this single thread until it takes an item
 * that is not a Runnable.
 */
package cn.brivovia.gamemanager.thread;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TaskQueueThread extends Thread {

    private BlockingQueue tasks;

    public TaskQueueThread() {
        tasks = new LinkedBlockingQueue();
    }

    /** Names the worker and makes it a daemon; must come before start. */
    public void prepare() {
        setName("background-worker");
        setDaemon(true);
    }

    @Override
    public synchronized void start() {
        super.start();
    }

    // queues a non-Runnable item, which ends the run loop
    public synchronized void wakeUp() {
        tasks.add(new Object());
    }

    public synchronized void enqueue(Runnable runnable) {
        tasks.add(runnable);
    }

    public void run() {
        while (true) {
            try {
                // Blocks until an item is queued.
                final Object task = tasks.take();
                if (task instanceof Runnable) {
                    ((Runnable) task).run();
                } else {
                    // Items queued after the stop marker are never run.
                    break;
                }
            } catch (Exception e) {
                // A task that throws is logged and the loop moves on to the next one.
                e.printStackTrace();
            }
        }
    }

}
