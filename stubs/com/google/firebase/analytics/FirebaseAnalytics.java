package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stands in for Firebase Analytics, which is not served on Maven Central. Holds only the members
 * that {@code analytics.AnalyticsTracker} calls; events are dropped.
 */
public final class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
	}
}
