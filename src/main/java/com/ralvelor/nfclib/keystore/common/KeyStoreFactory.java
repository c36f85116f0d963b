/*
 * Hands out key stores: a software one taken directly from CustomModules, or a hardware one built
 * around a SAM that SAMFactory connects asynchronously. getInstance lazily creates one shared
 * factory. The hardware path returns nothing itself and reports only through the caller's
 * callback, which receives null unless an AV2 SAM arrives non-null.
 */
package com.ralvelor.nfclib.keystore.common;

import android.content.Context;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.IHardwareKeystoreConnectedCallback;
import com.ralvelor.nfclib.ISamConnectedCallback;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.hardware.HardwareKeyStore;
import com.ralvelor.nfclib.keystore.hardware.SAMFactory;
import com.ralvelor.nfclib.keystore.hardware.SamAV1;
import com.ralvelor.nfclib.keystore.hardware.SamAV2;

public class KeyStoreFactory {

private static KeyStoreFactory instance = null;
private CustomModules customModules = new CustomModules();

public enum KeyStoreType {
	
	SOFTWARE,
	HARDWARE
	
};
  
protected KeyStoreFactory()
{
       
}

/**
 * Creates the instance on first call with no synchronization, then returns the same object every
 * time.
 */
public static KeyStoreFactory getInstance()
{
        if (instance == null) 
              return (instance = new KeyStoreFactory());
          
         return instance;
}

public IKeyStore getSoftwareKeyStore() throws SmartCardException {
	return customModules.getKeyStore();	
}

/**
 * Returns before any key store exists, because the key store is built later when SAMFactory
 * invokes the anonymous callback. If getSAM returns early without connecting, the caller's
 * callback is never invoked.
 */
public void getHardwareKeyStore(Context context, final IHardwareKeystoreConnectedCallback callback) throws SmartCardException {
	SAMFactory.getInstance().getSAM(context, new ISamConnectedCallback() {
		
		@Override
		public void onSAMAv2Connected(SamAV2 sam) {
			if(null == sam) {
				callback.onHardwareKeyStoreConnected(null);
				return;
			}
			callback.onHardwareKeyStoreConnected(new HardwareKeyStore(sam));
		}
		
		@Override
		public void onSAMAv1Connected(SamAV1 sam) {
			callback.onHardwareKeyStoreConnected(null);
		}
	});
}

}
