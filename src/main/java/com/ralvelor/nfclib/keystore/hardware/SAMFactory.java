/*
 * Connects to a SAM for a caller. getSAM stores the context and callback in the shared singleton,
 * checks that a required package is installed, and opens a SamBase with this factory's
 * ConnectionListener, which was built with a reference to the factory. If no activity is
 * registered with NxpNfcLib, getSAM returns silently and the callback is never called. A missing
 * package shows an alert and throws SAMException code 2, and a CardException from connect becomes
 * code 3.
 */
package com.ralvelor.nfclib.keystore.hardware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.smartcardio.CardException;

import com.ralvelor.nfclib.ISamConnectedCallback;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SAMException;

/**
 * Internal factory class that connects to the SAM and hands it to the
 * registered callback.
 */
public class SAMFactory {

	private static SAMFactory instance = null;
	private Context context = null;
	/**
	 * Package-visible and overwritten by each getSAM call, so only the latest caller's callback is
	 * kept.
	 */
	ISamConnectedCallback callback = null;
	/**
	 * Created once per factory and shared by every SamBase this factory opens.
	 */
	private SamBase.ConnectionListener frameHandler  = new SamBase.ConnectionListener(this);

	SAMFactory() {
	}

	/**
	 * Lazily creates one instance on first call, with no synchronization.
	 */
	public static SAMFactory getInstance() {
		if (instance == null)
			return (instance = new SAMFactory());

		return instance;
	}

	/**
	 * Connects to the SAM; the connected SAM is delivered through the given
	 * callback. Does nothing when no activity is registered.
	 **/
	public void getSAM(Context context,
			ISamConnectedCallback callback) throws SAMException {
		if (!NxpNfcLib.getInstance().isActivityRegistered()) {
			return;
		}
		this.context = context;
		this.callback = callback;

		// The package name checked here, along with the dialog and exception texts below, all come
		// from decryptString.
		boolean isAppInstalled = isAppInstalled(this.context);
		if (!isAppInstalled) {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					this.context);
			alert.setTitle(decryptString((byte)(seedKey>>>2), encryptedData[72], (byte)encryptedData[17]));
			alert.setMessage(decryptString((byte)encryptedData[60], 90, (byte)encryptedData[6]));
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			// The dialog cannot be dismissed by back or outside taps, and its single button has an
			// empty handler, so pressing it only closes the dialog.
			alert.setCancelable(false);
			alert.setPositiveButton(decryptString((byte)-encryptedData[79], 121, (byte)encryptedData[107]),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alert.show();
			// Thrown right after show(), so the caller gets the exception while the dialog is
			// still displayed.
			throw new SAMException(decryptString((byte)(seedKey&0xB0), encryptedData[6], (byte)(encryptedData[6]+39)),
					2);
		}
		// A new SamBase is created per call. The connection result reaches the caller through the
		// shared listener, not through a return value.
		SamBase sam = new SamBase(this.context, frameHandler);
		try {
			sam.connect();
		} catch (CardException e) {
			throw new SAMException(e, decryptString((byte)(seedKey&0xB0), 136, 57), 3);
		}

	}

	/**
	 * Returns false only for NameNotFoundException; any other exception from getPackageInfo
	 * propagates.
	 */
	private static boolean isAppInstalled(Context pContext) {
		try {
			PackageManager pm = pContext.getPackageManager();
			pm.getPackageInfo(decryptString(encryptedData[6], encryptedData[6]+120, (byte)-encryptedData[119]), PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Builds 73-psize bytes. The first is 99-seedKey, and each following byte subtracts the table
	 * byte at the next position (from 140-ppos2 onward) from a running int, keeping the low 8
	 * bits. Chars come from String(byte[], int) with hibyte 0, and the result is interned. The
	 * seedKey parameter shadows the static field.
	 */
	private static String decryptString(int seedKey, int ppos2, int psize) {
		int pkey = 99 - seedKey;
		int ppos = 140 - ppos2;
		int i;
		int psize1 = 73 - psize;
		byte pdata[] = encryptedData;
		int j = ppos;
		byte b[] = new byte[psize1];
		i = 0;
		for (;;) {
			b[i] = (byte) pkey;
			if (i++ == psize1 - 1)
				break;
			pkey += -1 * ((int) pdata[j++]);
		}
		return (new String(b, 0)).intern();

	}	
	

	private static final byte []encryptedData = new byte[]{0x44, (byte)0x98, 0x65, (byte)0xcf, (byte)0xd4, 0x01, 0x00, 0x09, 0x02, (byte)0xef, 0x54, (byte)0xda, (byte)0xe5, (byte)0xf8, (byte)0xfd, 0x07, 0x01, 0x36, 0x00, (byte)0xe4, (byte)0xf4, 0x02, 0x3f, (byte)0xba, 0x0c, 0x03, (byte)0xf6, 0x0d, (byte)0xf0, 0x03, 0x02, 0x0c, 0x33, (byte)0xcb, 0x02, (byte)0xef, 0x0e, (byte)0xf2, 0x0d, 0x04, (byte)0xfd, (byte)0xff, (byte)0xf3, 0x05, 0x0c, (byte)0xf3, 0x0d, (byte)0xfa, 0x02, (byte)0xf3, (byte)0xe4, 0x07, 0x04, (byte)0xee, 0x0e, 0x45, (byte)0xb7, (byte)0xfb, (byte)0xfb, (byte)0xff, 0x13, (byte)0xf5, 0x00, 0x4c, (byte)0xac, 0x0c, 0x03, 0x45, (byte)0xdd, (byte)0xe2, (byte)0xef, 0x0e, 0x12, (byte)0xed, 0x04, (byte)0xfd, (byte)0xff, (byte)0xf3, 0x25, (byte)0xec, (byte)0xf3, 0x0d, (byte)0xfa, 0x02, (byte)0xf3, 0x52, (byte)0xbf, (byte)0xf1, 0x00, 0x04, 0x03, 0x06, 0x02, (byte)0xed, 0x0b, (byte)0xfa, 0x01, 0x4e, (byte)0xba, (byte)0xf7, (byte)0xfd, 0x52, (byte)0xab, 0x02, 0x0a, (byte)0xfb, 0x07, 0x47, (byte)0xac, 0x0c, 0x03, 0x45, (byte)0xcd, 0x12, (byte)0xf4, 0x2d, (byte)0xdf, (byte)0xf1, 0x07, (byte)0xd6, 0x45, 0x0e, (byte)0xdb, (byte)0xfb, (byte)0xff, 0x13, (byte)0xf5, 0x00, 0x0b, (byte)0xed, 0x0b, (byte)0xfa, 0x01, 0x4e, (byte)0xdf, (byte)0xd5, 0x07, (byte)0xf3, (byte)0xfe, 0x53, (byte)0xe2, (byte)0xef, 0x0e, 0x12, (byte)0xed, 0x04, (byte)0xfd, (byte)0xff, (byte)0xf3, 0x25, (byte)0xec, (byte)0xf3, 0x0d, (byte)0xfa, 0x02, (byte)0xf3, 0x52, (byte)0xb7, (byte)0xf6, 0x53, (byte)0xb2, (byte)0xff, (byte)0xfb, 0x54, (byte)0xb7, (byte)0xfb, (byte)0xfb, (byte)0xff, 0x13, (byte)0xf5, 0x00, 0x07, 0x01};
	/**
	 * Read only in getSAM, where shifts and masks of it supply decryptString's first argument.
	 */
	private static int seedKey	= 107;

}
