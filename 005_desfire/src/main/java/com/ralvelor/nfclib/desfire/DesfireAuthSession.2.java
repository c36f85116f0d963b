package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

class DesfireAuthSession extends DESFireEV1Impl implements IDESFireEV1PredictableChallenge {

	public byte[] getVCID() {
		return vcid;

	}

	@Override
	public void setVCUID(byte[] vcid) {
		this.vcid = vcid;

	}

	public byte[] getAID() {
		return aid;

	}

	@Override
	public void setAID(byte[] AID) {
		aid = AID;
	}

	@Override
	public byte[] getAuthenticationCounter() {
		return authenticationCounter;
	}

	@Override
	public void setAuthenticationCounter(byte[] authenticationCounter) {
		this.authenticationCounter = authenticationCounter;

	}

	private byte[] vcid;
	private byte[] aid;
	private byte[] authenticationCounter;

	DesfireAuthSession(CustomModules customModules) {
		super(customModules);
	}

	@Override
	void authenticate(int keyNo, IDESFireEV1.AuthType authType, KeyType keyType, IKeyData iKeyData) {
		if (iKeyData == null) {
			throw new UsageException(STRINGS[5]);
		}
		keyData = iKeyData;

		customModules.getLogger().log(ILogger.LogLevel.DEBUG, STRINGS[2], STRINGS[0] + authType.name() + STRINGS[1]
				+ keyNo + STRINGS[3] + keyType.name());

		// An index error while authenticating is reported as a bad response length.
		try {
			authenticated = false;

			switch (authType) {
			case Native:
				authenticateNative(keyNo, keyType, iKeyData, authType);
				authenticatedKeyNo = keyNo;
				authenticatedAuthType = authType;
				authenticated = true;
				int counter = CustomModules.getUtility().bytesToInt(authenticationCounter);
				counter++;
				authenticationCounter = CustomModules.getUtility().intToBytes(counter, 3);
				return;
			case ISO:
				authenticateISO(keyNo, keyType, iKeyData, authType);
				authenticatedKeyNo = keyNo;
				authenticatedAuthType = authType;
				authenticated = true;
				counter = CustomModules.getUtility().bytesToInt(authenticationCounter);
				counter++;
				authenticationCounter = CustomModules.getUtility().intToBytes(counter, 3);
				return;
			case AES:
				authenticateAES(keyNo, keyType, iKeyData, authType);
				authenticatedKeyNo = keyNo;
				authenticatedAuthType = authType;
				authenticated = true;
				counter = CustomModules.getUtility().bytesToInt(authenticationCounter);
				counter++;
				authenticationCounter = CustomModules.getUtility().intToBytes(counter, 3);
				return;
			default:
				break;
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, STRINGS[4], STRINGS[7]);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(STRINGS[6]);
		}
	}

	
	
	private static final String[] STRINGS;

	// Decodes the string table.
	static {
		String[] s = new String[8];

		String s1 = "";

		int i = -1;
		String target[] = s;
		decode:
		while (true) {
			String s3 = s1;
			char ac[] = s3.toCharArray();
			int j = ac.length;
			for (int k = 0; j > k; k++) {
				char c = ac[k];
				int key;
				switch (k % 5) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 7;
					break;
				case 2:
					key = 9;
					break;
				case 3:
					key = 21;
					break;
				default:
					key = 92;
					break;
				}
				ac[k] = (char) (c ^ key);
			}

			String s2 = new String(ac).intern();
			
			switch (i) {
			
			case 0:
				target[1] = s2;
				s1 = "";
				target = s;
				i = 2;
				break;
			case 1:
				target[2] = s2;
				s1 = "";
				target = s;
				i = 3;
				break;
			case 2:
				target[3] = s2;
				s1 = "";
				target = s;
				i = 4;
				break;
			case 3:
				target[4] = s2;
				s1 = "";
				target = s;
				i = 5;
				break;
			case 4:
				target[5] = s2;
				s1 = "";
				target = s;
				i = 6;
				break;
			case 5:
				target[6] = s2;
				s1 = "";
				target = s;
				i = 7;
				break;
			case 6:
				target[7] = s2;
				break decode;
				
			default:
				target[0] = s2;
				s1 = "";
				target = s;
				i = 1;
				break;
			}
		}
		STRINGS = s;
	}
}
