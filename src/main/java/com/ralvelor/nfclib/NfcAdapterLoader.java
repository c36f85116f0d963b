/*
 * Looks up the default NFC adapter for an activity and reports the result through a Handler,
 * showing a dialog when NFC is off or the lookup is slow. run queues a delayed timeout message,
 * fetches the adapter, sends a status message and releases the latch, and getNfcAdapter waits on
 * that latch. The first handled message sets responded, which suppresses later dialogs.
 */
package com.ralvelor.nfclib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class NfcAdapterLoader implements Runnable {
    /**
     * The activity this loader was constructed with.
     */
    private final Activity activity;

    private NfcAdapter adapter = null;
    private final CountDownLatch latch = new CountDownLatch(1);
    private boolean responded = false;
    private boolean active = true;

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
	public final void handleMessage(Message msg) {
	    switch (msg.what) {
		case 1:
		    if (NfcAdapterLoader.this.active
			    && (!NfcAdapterLoader.this.responded))
			NfcAdapterLoader.this.showDialog(msg.what);
		    break;
		case -1:
		    break;
		case 2:
		    if (NfcAdapterLoader.this.active
			    && (!NfcAdapterLoader.this.responded))
			NfcAdapterLoader.this.showDialog(msg.what);
		    break;
	    }
	    NfcAdapterLoader.this.responded = true;
	}
    };

    public NfcAdapterLoader(Activity activity) {
	this.activity = activity;
	this.active = true;
    }

    public final void run() {
	Message msg = new Message();
	msg.what = 2;
	// If the status message is handled first, responded is already true when this arrives at 1000
	// ms and no dialog appears; a slower lookup lets this win and show the timeout dialog.
	this.handler.sendMessageDelayed(msg, 1000L);

	this.adapter = NfcAdapter.getDefaultAdapter(activity);
	if (this.adapter == null) {
	    this.handler.sendEmptyMessage(-1);
	} else {
	    if (!this.adapter.isEnabled()) {
		this.handler.sendEmptyMessage(1);
	    } else
		this.handler.sendEmptyMessage(0);
	}
	this.latch.countDown();
    }

    final void showDialog(int messageId) {
	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	if (messageId == 1) {
	    builder.setTitle("NFC off").setMessage("NFC off");
	} else {
	    builder.setTitle("NFC timeout").setMessage("NFC timeout");
	}

	builder.setPositiveButton("Settings",
		new android.content.DialogInterface.OnClickListener() {
		    public final void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			activity.startActivity(intent);

			dialog.dismiss();
			NfcAdapterLoader.this.handler.removeMessages(2);
			NfcAdapterLoader.this.responded = false;

		    }
		});
	builder.create().show();
    }

    public final NfcAdapter getNfcAdapter() {
	if (this.responded) {
	    return this.adapter;
	}

	try {
	    // The await result is ignored, so after 3000 ms without countDown this returns whatever
	    // adapter holds, which is null if the lookup has not finished.
	    this.latch.await(3000L, TimeUnit.MILLISECONDS);
	    return this.adapter;
	} catch (InterruptedException e) {
	}
	return null;
    }
}
