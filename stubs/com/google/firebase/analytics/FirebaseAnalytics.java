package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Stands in for Firebase Analytics (not served on Maven Central): only the members that
 * com.ralvelor.nfclib.analytics.AnalyticsTracker calls. Events are dropped.
 */
public final class FirebaseAnalytics {

	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void logEvent(String name, Bundle params) {
	}
}
