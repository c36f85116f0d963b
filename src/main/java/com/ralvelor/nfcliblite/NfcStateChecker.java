package com.ralvelor.nfcliblite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is respnosible for checking NFC states and keep on monitoring it
 */
final class NfcStateChecker implements Runnable {

    /** activity used to get the adapter and to show dialogs **/
    private final Activity activity;

    /**
     * Handler processing the NFC state messages: 0 enabled, 1 disabled, 2 timeout, -1 no adapter
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {

        @Override
        public final void handleMessage(final Message msg) {
            switch (msg.what) {
                case 0:
                    break;

                case 1:
                    if (active && !messageHandled)
                        showDialog(msg.what);
                    break;

                case 2:
                    if (active && !messageHandled)
                        showDialog(msg.what);
                    break;
                case -1:
                default:
                    break;
            }
            // Set after every message, including 0 and -1, so only the first message processed can
            // open a dialog. The timeout message queued by run() then stays silent once the
            // adapter state has arrived.
            messageHandled = true;
        }
    };

    /** adapter object **/
    private NfcAdapter adapter = null;

    private final CountDownLatch adapterLatch = new CountDownLatch(1);

    /**
     * flag letting the thread to know if the message has been already processed
     **/
    private boolean messageHandled;

    /**
     * flag letting the thread to know if its active, so that it will decide if it
     * can show any message
     **/
    private boolean active = true;

    /**
     * Constructor
     * 
     * @param activity creating this instance
     * 
     */
    public NfcStateChecker(final Activity activity) {
        messageHandled = false;
        // The activity is kept per instance, so each checker uses the activity that created it.
        this.activity = activity;
        active = true;
    }

    @Override
    public final void run() {
        // The timeout message is queued before the adapter lookup, with a 1000 ms delay. If the
        // lookup's message is handled first, the timeout is ignored. Otherwise message 2 opens the
        // timeout dialog and the later state message is dropped.
        final Message m = new Message();
        m.what = 2;
        handler.sendMessageDelayed(m, 1000);
        adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            handler.sendEmptyMessage(-1);
        } else {
            if (!adapter.isEnabled()) {
                handler.sendEmptyMessage(1);

            } else {
                handler.sendEmptyMessage(0);
            }
        }
        // Counted down only after the state message has been posted, so a returning getAdapter
        // sees the assigned adapter.
        adapterLatch.countDown();
    }

    final void showDialog(final int messageId) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        if (messageId == 1) {
            alertDialog.setTitle("NFC off").setMessage("NFC off");

        } else {
            alertDialog.setTitle("NFC timeout").setMessage("NFC timeout");

        }
        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                activity.startActivity(intent);
                dialog.dismiss();
                // Clears the flag so the next message handled may open a dialog again.
                messageHandled = false;

            }
        });

        // Show Alert Message
        alertDialog.create().show();
    }

    /**
     * Waits up to 3000 ms for run() to count down the latch, and only while it has not been
     * counted down yet. An interrupt gives null. If the wait runs out, whatever adapter holds is
     * returned, which is null until run() has set it or when the device has no adapter.
     */
    public final NfcAdapter getAdapter() {
        if (adapterLatch.getCount() > 0) {
            try {
                adapterLatch.await(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return adapter;
    }

}
