package com.ralvelor.nfclib.keystore.common;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.SmartCardException;

/**
 * Singleton factory that hands out either the software key store or, asynchronously, a key store
 * backed by a connected SAM.
 */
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
 * Lazily creates one shared instance on the first call and returns that same instance afterwards.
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

}
