/*
 * Initializes the application in two phases. The first phase holds
 * BrivoViaClientApplication.initLock and sets the startup flag. The main process then sets up
 * environment, settings, storage, services and the response cache, while other processes set up
 * sub-process state and register receivers. The second phase runs outside the lock and starts
 * services, loads data and registers observers. Each process type takes its own branch in both
 * phases, decided by the mainProcess flag.
 */
package cn.brivovia.gamemanager.app;

import cn.brivovia.gamemanager.common.cache.TimedCache;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.monitor.ReceiverRegistrar;

class AppStartupTask implements Runnable {
    final BrivoViaClientApplication application;

    AppStartupTask(BrivoViaClientApplication application) {
        this.application = application;
    }

    public void run() {
        synchronized (BrivoViaClientApplication.initLock) {
            // This is set inside the lock, so any thread that synchronizes on initLock and sees it
            // true also sees the work done in this block.
            application.startupStarted = true;
            if (application.mainProcess) {
                application.initEnvironment();

                application.initSettings();
                application.initStorage();
                application.initServices();
                // The cache is created inside the locked phase, so code in the unlocked phase
                // below finds responseCache already set.
                application.responseCache = new TimedCache(application.responseCacheStore, 200 * 1024);

                application.messageCenter.register(MessageType.NETWORK_STATE_CHANGED, application); // NETWORK_STATE_CHANGED
            } else {
                application.initSubProcess(true);
                application.receiverRegistrar = new ReceiverRegistrar();
                application.receiverRegistrar.registerReceivers();
            }
        }

        // The lock is released first, so threads waiting on initLock are not blocked during the
        // slower service start, loading and preloading.
        if (application.mainProcess) {
            application.startServices();
            application.loadData();
            application.startBackgroundTasks();
            application.scheduleTasks();
            application.registerObservers();
            application.preloadResources();
            application.initCommonModules();

            // This runs last with the current networkState, after the NETWORK_STATE_CHANGED
            // registration above, so the state is handled once even if no change message arrives.
            application.handleNetworkState(application.networkState);
        } else {
            application.initSubProcessModules();
            application.initCommonModules();
            application.startSubProcessServices();
            application.loadSubProcessData();
            application.registerSubProcessObservers();
            // prepare is called before start on the same worker.
            application.backgroundWorker.prepare();
            application.backgroundWorker.start();
        }
    }
}
