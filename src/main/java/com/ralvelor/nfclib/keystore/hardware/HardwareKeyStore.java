/*
 * Implements IKeyStore over a SAM AV2 by staging each key change in a software key store and then
 * pushing it to the SAM with changeKeyEntry. Around each SAM command, every mutating call makes
 * the software store the library-wide active key store in NxpNfcLib, then restores the store that
 * was active before. Construction registers this object as that active store. authenticateHost
 * must succeed first, because the authenticated flag gates every format, set and read call.
 * Software entry 0 briefly holds the host key during authentication.
 */
package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.keystore.common.IKeyConstants.KeyType;
import com.ralvelor.nfclib.keystore.common.IKeyStore;
import com.ralvelor.nfclib.keystore.common.KeyInfo;
import com.ralvelor.nfclib.keystore.hardware.SamAV2.CommunicationType;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class HardwareKeyStore implements IKeyStore {

    /**
     * Set only by the constructor's cast, so it is non-null whenever the argument was a non-null
     * SamAV2.
     */
    private SamAV2 samHardware = null;
    private IKeyStore softwareKeyStore = null;
    private CustomModules customModules = new CustomModules();
    /**
     * Becomes true only after authenticateHost completes without throwing; nothing in this class
     * sets it back to false.
     */
    private boolean authenticated = false;
    
    public HardwareKeyStore(SamBase samAV2) {
		// The cast throws ClassCastException if the SamBase passed in is not a SamAV2.
		this.samHardware = (SamAV2) samAV2;
		this.softwareKeyStore = customModules.getKeyStore();
		// Makes this hardware store the library's active key store as soon as it is constructed.
		NxpNfcLib.getInstance().loadKeyStore(this);
	}
    
    public SamAV2 getSamHardware() {
    	return samHardware;
    }
    
	/**
	 * Stages the host key in software entry 0 at version 0, then makes the software store active
	 * while the SAM runs host authentication with key number and version arguments of 0. The
	 * finally block formats entry 0 again and reactivates this store, whether or not
	 * authentication succeeds.
	 */
	public void authenticateHost(byte[] ps16Key, KeyType psKeyType, CommunicationType psCommMode)
			throws SmartCardException, IOException, GeneralSecurityException {
		softwareKeyStore.formatKeyEntry(0, psKeyType);
		softwareKeyStore.setKey(0, (byte)0, psKeyType, ps16Key);
		try {
			NxpNfcLib.getInstance().loadKeyStore(softwareKeyStore);
			samHardware.authenticateHost(psCommMode, 0, 0, 0, 0, null);
		} finally {
			softwareKeyStore.formatKeyEntry(0, psKeyType);
			NxpNfcLib.getInstance().loadKeyStore(this); 
		}
		// Reached only when authenticateHost did not throw, so a failed attempt leaves the flag
		// unchanged.
		this.authenticated = true;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}
	
	/**
	 * Formats an entry in the software store and on the SAM. Entry 0 accepts only AES128 or
	 * AES192, and any other type for it is rejected before anything changes.
	 */
	@Override
	public void formatKeyEntry(int persistentKeyStorageIndex,
			KeyType keyType) throws SmartCardException {
		if(!authenticated) {
			throw new SmartCardException(decryptString((byte)encryptedData[52], (byte)(encryptedData[52]+25), (short)184), 1);
		}
		if(persistentKeyStorageIndex == 0 && !(keyType ==  KeyType.KEYSTORE_KEY_TYPE_AES128 || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192)) {
			throw new SmartCardException(decryptString((byte)encryptedData[38], (byte)encryptedData[37], (short)(encryptedData[19]-1)), 1);
		}	
		IKeyStore currentKeyStore = null;
		try {
			// The store saved here is restored on success and before rethrowing a
			// GeneralSecurityException. Other exceptions propagate without that restore.
			currentKeyStore = NxpNfcLib.getInstance().getKeyStore();
			softwareKeyStore.formatKeyEntry(persistentKeyStorageIndex,
					keyType);
			NxpNfcLib.getInstance().loadKeyStore(softwareKeyStore);

			byte[] setFlag = null;
			// Every type except DES passes the extra 0x04 argument to getSetFlag.
			if (keyType != KeyType.KEYSTORE_KEY_TYPE_DES) {
				setFlag = samHardware.getSetFlag(toKeyCode(keyType),
						(short) 0x04);
			} else {
				setFlag = samHardware.getSetFlag(toKeyCode(keyType));
			}
			
			// Entry 0 passes 0x00 to getExtSetFlag, and every other entry passes 0x01.
			byte extSetFlag = persistentKeyStorageIndex ==0 ?  samHardware.getExtSetFlag((byte)0x00) : samHardware.getExtSetFlag((byte)0x01);
			
			// As a byte, -1 becomes 0xFF; 3K3DES and AES192 use -33 instead, which becomes 0xDF.
			int expiry = -1;
			
			if(keyType == KeyType.KEYSTORE_KEY_TYPE_3K3DES || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192)
			expiry = -33;
			
			// The entry number fills both the first and third arguments, the version is 0, and the
			// fixed arrays {0,0,0} and {0,1,2} are sent as they are.
			samHardware.changeKeyEntry(persistentKeyStorageIndex, (byte)0, persistentKeyStorageIndex, (byte)expiry, new byte[]{0,0,0}, (byte)0, (byte)0, (byte)0, (byte)0xFF, setFlag, new byte[]{0,1,2}, extSetFlag);
		} catch (GeneralSecurityException e) {
			NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);
			// Keeps the cause and appends its message to a prefix built by decryptString, with
			// code 1.
			throw new SmartCardException(e, decryptString((byte)encryptedData[14], (byte)(encryptedData[14]+32), (short)217) + e.getMessage(), 1);
		}       
		NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);
	}
	
	/**
	 * Matches the interface version, except that the caller decides whether getSetFlag gets 0x04.
	 * So DES with extendedAlgorithm true also takes the 0x04 path, and non-DES types with false do
	 * not.
	 */
	public void formatKeyEntry(int persistentKeyStorageIndex,
			KeyType keyType, boolean extendedAlgorithm) throws SmartCardException {
		if(!authenticated) {
			throw new SmartCardException(decryptString((byte)encryptedData[52], (byte)(encryptedData[52]+25), (short)184), 1);
		}
		if(persistentKeyStorageIndex == 0 && !(keyType ==  KeyType.KEYSTORE_KEY_TYPE_AES128 || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192)) {
			throw new SmartCardException(decryptString((byte)encryptedData[38], (byte)encryptedData[37], (short)(encryptedData[19]-1)), 1);
		}	
		IKeyStore currentKeyStore = null;
		try {
			currentKeyStore = NxpNfcLib.getInstance().getKeyStore();
			softwareKeyStore.formatKeyEntry(persistentKeyStorageIndex,
					keyType);
			NxpNfcLib.getInstance().loadKeyStore(softwareKeyStore);

			byte[] setFlag = null;
			if (extendedAlgorithm) {
				setFlag = samHardware.getSetFlag(toKeyCode(keyType),
						(short) 0x04);
			} else {
				setFlag = samHardware.getSetFlag(toKeyCode(keyType));
			}
			
			byte extSetFlag = persistentKeyStorageIndex ==0 ?  samHardware.getExtSetFlag((byte)0x00) : samHardware.getExtSetFlag((byte)0x01);
			
			int expiry = -1;
			
			if(keyType == KeyType.KEYSTORE_KEY_TYPE_3K3DES || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192)
			expiry = -33;
			
			samHardware.changeKeyEntry(persistentKeyStorageIndex, (byte)0, persistentKeyStorageIndex, (byte)expiry, new byte[]{0,0,0}, (byte)0, (byte)0, (byte)0, (byte)0xFF, setFlag, new byte[]{0,1,2}, extSetFlag);
		} catch (GeneralSecurityException e) {
			NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);
			throw new SmartCardException(e, decryptString((byte)encryptedData[14], (byte)(encryptedData[14]+32), (short)217) + e.getMessage(), 1);
		}       
		NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);
	}

	/**
	 * Maps each KeyType to the code passed to getSetFlag, for example AES128 to 0x20 and 3K3DES to
	 * 0x18. INVALID and any unlisted constant give -1.
	 */
	private static short toKeyCode(final KeyType psKeyType) {

		short retValue = -1;
		switch (psKeyType) {
		case KEYSTORE_KEY_TYPE_DES:
			retValue = 0x00;
			break;

		case KEYSTORE_KEY_TYPE_2K3DES:
			retValue = 0x30;
			break;

		case KEYSTORE_KEY_TYPE_3K3DES:
			retValue = 0x18;
			break;
		case KEYSTORE_KEY_TYPE_AES128:
			retValue = 0x20;
			break;
		case KEYSTORE_KEY_TYPE_AES192:
			retValue = 0x28;
			break;
		case KEYSTORE_KEY_TYPE_MIFARE:
			retValue = 0x10;
			break;
		case KEYSTORE_KEY_TYPE_INVALID:
			retValue = -1;
			break;

		default:
			break;
		}
		return retValue;
	}

	/**
	 * Writes the key into the software store, pushes it to the SAM under the given version, then
	 * formats the software entry again. After success or a GeneralSecurityException, the software
	 * entry is back in its formatted state. Unlike formatKeyEntry, this method applies no entry-0
	 * type check.
	 */
	@Override
	public void setKey(int persistentKeyStorageIndex, byte keyVersion, KeyType keyType,
			byte[] keyData) throws SmartCardException {
		if(!authenticated) {
			throw new SmartCardException(decryptString((byte)encryptedData[52], (byte)(encryptedData[52]+25), (short)184), 1);
		}	
		IKeyStore currentKeyStore = null;
		try {
			currentKeyStore = NxpNfcLib.getInstance().getKeyStore();
			softwareKeyStore.setKey(persistentKeyStorageIndex, keyVersion, keyType,
					keyData);
			NxpNfcLib.getInstance().loadKeyStore(softwareKeyStore);

			byte[] setFlag = null;
			if (keyType != KeyType.KEYSTORE_KEY_TYPE_DES) {
				setFlag = samHardware.getSetFlag(toKeyCode(keyType),
						(short) 0x04);
			} else {
				setFlag = samHardware.getSetFlag(toKeyCode(keyType));
			}
			
			byte extSetFlag = persistentKeyStorageIndex ==0 ?  samHardware.getExtSetFlag((byte)0x00) : samHardware.getExtSetFlag((byte)0x01);
			
			int expiry = -1;
			
			if(keyType == KeyType.KEYSTORE_KEY_TYPE_3K3DES || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192)
			expiry = -33;
			
			samHardware.changeKeyEntry(persistentKeyStorageIndex, keyVersion, persistentKeyStorageIndex, (byte)expiry, new byte[]{0,0,0}, (byte)0, (byte)0, (byte)0, (byte)0xFF, setFlag, new byte[]{0,1,2}, extSetFlag);
		} catch (GeneralSecurityException e) {
			// Formats the software entry before restoring the previous store and rethrowing,
			// matching the success path.
			softwareKeyStore.formatKeyEntry(persistentKeyStorageIndex,
					keyType);	
			NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);			
			throw new SmartCardException(e, decryptString((byte)encryptedData[14], (byte)(encryptedData[14]+32), (short)217) + e.getMessage(), 1);

		}       
		softwareKeyStore.formatKeyEntry(persistentKeyStorageIndex,
				keyType);
		NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);
	}
	
	/**
	 * Same flow as the interface setKey, except that extendedAlgorithm chooses the getSetFlag
	 * variant, as in the formatKeyEntry overload.
	 */
	public void setKey(int persistentKeyStorageIndex, byte keyVersion, KeyType keyType,
			byte[] keyData, boolean extendedAlgorithm) throws SmartCardException {
		if(!authenticated) {
			throw new SmartCardException(decryptString((byte)encryptedData[52], (byte)(encryptedData[52]+25), (short)184), 1);
		}	
		IKeyStore currentKeyStore = null;
		try {
			currentKeyStore = NxpNfcLib.getInstance().getKeyStore();
			softwareKeyStore.setKey(persistentKeyStorageIndex, keyVersion, keyType,
					keyData);
			NxpNfcLib.getInstance().loadKeyStore(softwareKeyStore);

			byte[] setFlag = null;
			if (extendedAlgorithm) {
				setFlag = samHardware.getSetFlag(toKeyCode(keyType),
						(short) 0x04);
			} else {
				setFlag = samHardware.getSetFlag(toKeyCode(keyType));
			}
			
			byte extSetFlag = persistentKeyStorageIndex ==0 ?  samHardware.getExtSetFlag((byte)0x00) : samHardware.getExtSetFlag((byte)0x01);
			
			int expiry = -1;
			
			if(keyType == KeyType.KEYSTORE_KEY_TYPE_3K3DES || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192)
			expiry = -33;
			
			samHardware.changeKeyEntry(persistentKeyStorageIndex, keyVersion, persistentKeyStorageIndex, (byte)expiry, new byte[]{0,0,0}, (byte)0, (byte)0, (byte)0, (byte)0xFF, setFlag, new byte[]{0,1,2}, extSetFlag);
		} catch (GeneralSecurityException e) {
			softwareKeyStore.formatKeyEntry(persistentKeyStorageIndex,
					keyType);	
			NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);			
			throw new SmartCardException(e, decryptString((byte)encryptedData[14], (byte)(encryptedData[14]+32), (short)217) + e.getMessage(), 1);

		}       
		softwareKeyStore.formatKeyEntry(persistentKeyStorageIndex,
				keyType);
		NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);
	}
	
	
	/**
	 * Variant that passes caller-supplied expiry data to changeKeyEntry. Whatever the key type,
	 * getSetFlag is called without the 0x04 argument.
	 */
	public void setKey(int persistentKeyStorageIndex, byte keyVersion, KeyType keyType,
			byte[] keyData, byte expiryControlLimitByte, int expiryAge, byte[] expiryControlLimitBytes) throws SmartCardException {
		if(!authenticated) {
			throw new SmartCardException(decryptString((byte)encryptedData[52], (byte)(encryptedData[52]+25), (short)184), 1);
		}	
		IKeyStore currentKeyStore = null;
		try {
			currentKeyStore = NxpNfcLib.getInstance().getKeyStore();
			softwareKeyStore.setKey(persistentKeyStorageIndex, keyVersion, keyType,
					keyData);
			NxpNfcLib.getInstance().loadKeyStore(softwareKeyStore);

			byte[] setFlag = samHardware.getSetFlag(toKeyCode(keyType));
			
			byte extSetFlag = persistentKeyStorageIndex ==0 ?  samHardware.getExtSetFlag((byte)0x00) : samHardware.getExtSetFlag((byte)0x01);
			
			int expiry = -1;
			
			if(keyType == KeyType.KEYSTORE_KEY_TYPE_3K3DES || keyType == KeyType.KEYSTORE_KEY_TYPE_AES192)
			expiry = -33;
			
			// expiryAge is narrowed to a byte, so values above 127 wrap; for example, 200 becomes
			// -56. expiryControlLimitBytes is sent in place of the fixed {0,0,0}.
			samHardware.changeKeyEntry(persistentKeyStorageIndex, keyVersion, persistentKeyStorageIndex, (byte)expiry, expiryControlLimitBytes, (byte)expiryAge, (byte)0, (byte)0, (byte)0xFF, setFlag, new byte[]{0,1,2}, extSetFlag);
		} catch (GeneralSecurityException e) {
			softwareKeyStore.formatKeyEntry(persistentKeyStorageIndex,
					keyType);	
			NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);			
			throw new SmartCardException(e, decryptString((byte)encryptedData[14], (byte)(encryptedData[14]+32), (short)217) + e.getMessage(), 1);
		}       
		softwareKeyStore.formatKeyEntry(persistentKeyStorageIndex,
				keyType);
		NxpNfcLib.getInstance().loadKeyStore(currentKeyStore);
	}

	/**
	 * Performs only the flag check, so an authenticated caller always receives null.
	 */
	@Override
	public KeyInfo getKeyEntry(int keyNumberToBeChanged)
			throws SmartCardException {
		if(!authenticated) {
			throw new SmartCardException(decryptString((byte)encryptedData[9], (byte)encryptedData[14], (short)(encryptedData[14]+100)), 1);
		}		
		return null;
	}
	

	/**
	 * Like getKeyEntry, an authenticated caller always receives null.
	 */
	@Override
	public byte[] getKey(int keyNumberToBeChanged, byte keyVersionNo)
			throws SmartCardException {
		if(!authenticated) {
			throw new SmartCardException(decryptString((byte)encryptedData[5], (byte)encryptedData[14], (short)(encryptedData[14]+145)), 1);
		}		
		return null;	}

	/**
	 * Throws with code 1 on every call, whether or not the host is authenticated.
	 */
	@Override
	public byte[] getDiversifiedKey(int Version, byte SysIdLength, byte KdfInputLength, byte[] diversificationInput)
			throws GeneralSecurityException, SmartCardException {
		throw new SmartCardException(decryptString((byte)encryptedData[29], (byte)encryptedData[14], (short)(encryptedData[14])), 1);

	}

	/**
	 * Builds psize+34 bytes. The first byte is 103-ppos2, and each later byte adds (table byte at
	 * the next position, starting at 221-ppos1) minus 3 to a running int, keeping the low 8 bits.
	 * String(byte[], int hibyte) with hibyte 0 maps each byte to the char with that low byte, and
	 * the result is interned.
	 */
	private static String decryptString(short psize, int ppos2,
			short ppos1) {
		int pkey = 103 - ppos2;
		int ppos = 221 - ppos1;
		byte[] pdata = encryptedData;
		int psize8 = psize + 34;
		byte[] b = new byte[psize8];
		int i = 0;
		while (true) {
			b[i] = (byte) pkey;
			if (i++ == psize8 - 1)
				break;
			pkey += (int) pdata[ppos++] - 3;
		}
		return new String(b, 0).intern();
	}

	/**
	 * Serves both as the byte source for decryptString and as the place each throw site reads
	 * fixed indexes from to form decryptString's arguments.
	 */
	private static final byte encryptedData[] = {0x10, (byte)0x9e, (byte)0xa6, 0x3b, 0x21, 0x0c, (byte)0xfa, 0x10, (byte)0xf2, 0x0e, (byte)0xea, 0x15, 0x01, 0x15, 0x00, (byte)0xfa, 0x0e, 0x08, (byte)0xcf, 0x36, (byte)0xee, 0x05, 0x0e, 0x07, (byte)0xf8, 0x09, 0x02, (byte)0xb5, 0x32, 0x17, 0x03, 0x15, 0x00, (byte)0xf6, 0x02, (byte)0xcd, (byte)0xf5, 0x1c, 0x14, (byte)0xf5, 0x16, (byte)0xed, 0x14, (byte)0xf6, (byte)0xbe, 0x2e, 0x1d, 0x17, (byte)0xaa, 0x36, 0x24, (byte)0xfe, 0x06, (byte)0xf6, (byte)0xbe, 0x4c, 0x0d, (byte)0xb0, 0x31, 0x24, 0x08, (byte)0xaf, 0x44, 0x17, 0x02, (byte)0xf7, 0x00, 0x0c, 0x09, (byte)0xf8, (byte)0xfd, 0x01, 0x16, (byte)0xf4, 0x02, (byte)0xcd, 0x01, 0x12, (byte)0xda, 0x1d, 0x17, (byte)0xaa, 0x4c, 0x08, (byte)0xb5, 0x2b, 0x1c, 0x14, (byte)0xf5, 0x16, (byte)0xed, 0x14, (byte)0xf6, (byte)0xbe, 0x2e, 0x1d, 0x17, (byte)0xaa, 0x36, 0x24, (byte)0xfe, 0x06, (byte)0xf6, (byte)0xbe, 0x4c, 0x0d, (byte)0xb0, 0x31, 0x24, 0x08, (byte)0xaf, 0x36, 0x25, (byte)0xfe, 0x03, 0x02, 0x06, 0x05, (byte)0xf4, 0x02, (byte)0xcd, 0x01, 0x12, (byte)0xda, 0x1d, 0x17, (byte)0xcf, 0x2c, 0x09, 0x01, 0x0a, (byte)0xaa, 0x4c, 0x0d, (byte)0xb0, 0x51, 0x04, 0x08, (byte)0xaf, 0x56, 0x05, (byte)0xfe, 0x03, 0x02, 0x06, 0x05, (byte)0xf4, 0x02, (byte)0xbf, 0x2b, 0x1c, 0x14, (byte)0xf5, 0x16, (byte)0xed, 0x14, (byte)0xf6, (byte)0xbe, 0x2e, 0x1d, 0x17, (byte)0xaa, 0x36, 0x24, (byte)0xfe, 0x06, (byte)0xf6, (byte)0xcc, 0x1d, 0x17, (byte)0xaa, 0x31, 0x2a, (byte)0xfb, (byte)0xf8, 0x06, 0x10, (byte)0xb1, 0x13, (byte)0xf3, 0x50, 0x0b, 0x01, 0x04, (byte)0xaf, 0x45, 0x06, (byte)0xbe, 0x24, 0x07, 0x11, (byte)0xd0, 0x44, 0x10, (byte)0xf9, (byte)0xbf, 0x2c, 0x2e, (byte)0xaf, 0x50, 0x0b, 0x01, 0x04, (byte)0xaf, 0x45, 0x06, (byte)0xbe, 0x2b, 0x2a, 0x07, 0x04, (byte)0xaf, 0x2e, 0x1d, 0x17, (byte)0xaa, 0x52, 0x02, 0x01, 0x10, (byte)0xb8, 0x01, 0x12, (byte)0xd3, 0x28, 0x10, (byte)0xf2, 0x10, 0x04, (byte)0xf9, 0x00, 0x06, (byte)0xff, 0x02, (byte)0xea, 0x1d, 0x17, (byte)0xaa, 0x4c, 0x08, (byte)0xb5, 0x2b, 0x1c, 0x14, (byte)0xf5, 0x16, (byte)0xed, 0x14, (byte)0xf6, (byte)0xbe, 0x2e, 0x1d, 0x17, (byte)0xaa, 0x36, 0x24, (byte)0xfe, 0x06, (byte)0xf6, (byte)0xbe, 0x4c, 0x0d, (byte)0xb0, 0x31, 0x24, 0x08, (byte)0xaf, 0x36, 0x25, (byte)0xfe, 0x03, 0x02, 0x06, 0x05, (byte)0xf4, 0x02, (byte)0xcd};

}
