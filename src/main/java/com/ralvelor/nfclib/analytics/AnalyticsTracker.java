/*
 * Turns a delimited event string into a Firebase Analytics event, through one lazily created
 * shared instance. Callers store an application context with setApplicationContext first, because
 * that stored context is what each sendEvent call hands to initFirebaseAnalytics. sendEvent splits
 * the string into category, action and label, then logs the category as the event name with action
 * and label in a Bundle. Any exception along the way is printed and swallowed, so a failed event
 * never reaches the caller.
 */
package com.ralvelor.nfclib.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.StringTokenizer;

public class AnalyticsTracker {
	//This is singleton
	private static AnalyticsTracker instance=null;
    private Context applicationContext= null;
    private FirebaseAnalytics firebaseAnalytics;
    private final String categoryKey = "Category";
    private final String actionKey = "Action";
    private final String labelKey = "Label";

	private AnalyticsTracker(){
	}

	/**
	 * Synchronized on the class so that two threads cannot each create their own instance.
	 */
	public synchronized static AnalyticsTracker getInstance(){
		if(instance==null){
			instance=new AnalyticsTracker() ;
		}
		return instance;
	}

    /**
     * Firebase Analytics Initialization
     * @param context
     */
	private synchronized void initFirebaseAnalytics(Context context){
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Application Context is required to do Firebase initialization.
     * @param context
     */
    public void setApplicationContext(Context context){
        this.applicationContext = context;
    }

    public void sendEvent(String data){
	    if(data==null)return;
		String category =null;
		try{
			// StringTokenizer treats each character of the delimiter string as a separator, so a
			// run of them splits only once; "Tag Operation", the delimiter run, "Read block", the
			// run, then "Classic" gives three tokens, and the spaces inside tokens stay.
			StringTokenizer st = new StringTokenizer(data,"!@#$%^&*!@#$%^&*");
			// With two or fewer tokens nothing is logged.
			if(st.countTokens()>2) {
				String action =null,label=null;
				if (st.hasMoreElements()) {
					category = (String) st.nextElement();
				}
				if (st.hasMoreElements()) {
					action = (String) st.nextElement();
				}
				if (st.hasMoreElements()) {
					label = (String) st.nextElement();
				}
				if (category == null || action == null)
					return;
                try{
                    initFirebaseAnalytics(applicationContext);
                    Bundle bundle = new Bundle();
                    bundle.putString(actionKey,action);
                    bundle.putString(labelKey,label);
                    firebaseAnalytics.logEvent(category, bundle);
                }catch (Exception e){
                    e.printStackTrace();
                }
			}

		}catch(Exception e){
		    e.printStackTrace();
        }
	}

}
