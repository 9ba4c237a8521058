/*
 * Abstract base for a repeating task. It keeps the time of its last tick, a fixed interval of 1000
 * ms, an enabled flag that can only be switched off, and an optional observer list. Subclasses
 * implement handleTimed and handleEvent.
 */
package cn.brivovia.gamemanager.system.service;

import java.util.List;

public abstract class IntervalTask {
	private long lastTick = System.currentTimeMillis();
	private long interval = 1000;
	private boolean enabled = true;
	private List observers = null;

	public long getInterval() {
		return interval;
	}

	public void resetTimestamp() {
		this.lastTick = System.currentTimeMillis();
	}

	public long getTimestamp() {
		return lastTick;
	}

	public void disable() {
		this.enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * A null list is ignored, so the observers already set stay in place.
	 */
	public void setObservers(List observerList) {
		if (observerList != null)
			this.observers = observerList;
	}

	public List getObservers() {
		return observers;
	}

	public abstract void handleTimed(String action, long interval,
			long millisec);

	public abstract void handleEvent(String action, String data, String actorFlag);
}
