/*
 * Hands out one lazily created tracker through a synchronized static accessor, unless the public
 * override flag is set.
 */
package com.ralvelor.nfclib.analytics;

public class AnalyticsTracker {

	private static AnalyticsTracker instance = null;
	
	private AnalyticsTracker() {
		
	}

	public void sendEvent(String eventName) {
		
	}

	public synchronized static AnalyticsTracker getInstance() {
		// With the override flag set, the stored instance is returned unchanged, even while still
		// null.
		if(instanceOverride)
			return instance;
		if(null == instance)
			instance = new AnalyticsTracker();
		return instance;
	}

	public static boolean instanceOverride = false;

}
