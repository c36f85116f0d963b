/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics of
 * firebase-analytics, not served on Maven Central). Only the members that
 * analytics.AnalyticsTracker calls: getInstance(Context) and logEvent(String, Bundle). Nothing is
 * sent anywhere: each event is kept in memory, by name with its parameters, where a test can read it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

	private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

	/**
	 * The events logged so far: each entry is the event name and its parameters.
	 */
	public static final List<Object[]> LOGGED = new ArrayList<Object[]>();

	private FirebaseAnalytics() {
	}

	public static FirebaseAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void logEvent(String name, Bundle params) {
		synchronized (LOGGED) {
			LOGGED.add(new Object[] { name, params });
		}
	}
}
