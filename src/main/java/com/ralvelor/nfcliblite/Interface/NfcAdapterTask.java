/*
 * Looks up the default NFC adapter on the thread running it, posts the outcome to a Handler on the
 * constructing thread's Looper, and lets getNfcAdapter wait for it through a latch. Only the first
 * message handled can raise an alert, which links to wireless settings.
 */
package com.ralvelor.nfcliblite.Interface;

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

final class NfcAdapterTask implements Runnable {
	private final Activity activity;
	private NfcAdapter nfcAdapter = null;
	/**
	 * Counted down after run stores the adapter; returning from await also makes that write
	 * visible to the waiting thread.
	 */
	private final CountDownLatch adapterReady = new CountDownLatch(1);
	private boolean messageHandled = false;
	private boolean enabled = true;

	public NfcAdapterTask(Activity activity) {
		this.activity = activity;
		enabled = true;
	}

	public final void run() {
		Message message;
		message = new Message();
		message.what = 2;
		// timeout message, shown only if no adapter state was reported first
		handler.sendMessageDelayed(message, 1000L);
		// If this call takes longer than 1000 ms, the timeout message falls due first and is the
		// one handled.
		nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
		if (nfcAdapter == null) {
			handler.sendEmptyMessage(-1);
		} else if (!nfcAdapter.isEnabled()) {
			handler.sendEmptyMessage(1);
		} else{
			handler.sendEmptyMessage(0);
		}
		adapterReady.countDown();
	}

	@SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

		public final void handleMessage(final Message message) {
			int what = message.what;
			// Codes -1 (no adapter) and 0 (enabled) show nothing but still set messageHandled, so
			// a later timeout message is ignored.
			switch (message.what) {
			case 1:
				if (enabled && !messageHandled) {
					showNfcDialog(message.what);
				}
				break;
			case 2:
				if (enabled && !messageHandled) {
					showNfcDialog(message.what);
				}
				break;
			}
			messageHandled = true;
		}
	};

	final void showNfcDialog(final int what) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (what == 1) {
			builder.setTitle("NFC off").setMessage("NFC off");
		} else {
			builder.setTitle("NFC timeout").setMessage("NFC timeout");
		}
		builder.setPositiveButton("Settings", new DialogInterface.OnClickListener(){

			public final void onClick(final DialogInterface di, final int id) {
				final Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				activity.startActivity(intent);
				di.dismiss();
				// Opening settings re-arms the dialogs.
				messageHandled = false;
			}
		});
		builder.create().show();
	}
	/**
	 * Waits at most 3000 ms for run to finish, then returns the field as it stands: null if there
	 * is no adapter, if run has not stored one yet, or if the wait was interrupted.
	 */
	public final NfcAdapter getNfcAdapter() {
		if (adapterReady.getCount() > 0)
		{
			try {
				adapterReady.await(3000L,TimeUnit.MILLISECONDS);
			} catch (InterruptedException t) {
				return null;
			}
		}
		return nfcAdapter;
	}
}
