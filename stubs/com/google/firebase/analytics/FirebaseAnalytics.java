/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, served from Google's
 * repository, not from Maven Central). Only the members that analytics.AnalyticsTracker calls:
 * getInstance(Context) and logEvent(String, Bundle). Events are kept in memory, nothing is sent.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	private final List<String> events = new ArrayList<String>();

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void logEvent(String name, Bundle params) {
		synchronized (events) {
			events.add(name);
		}
	}
}
