package com.ralvelor.nfclib.ultralight;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * 
 * This class implements the IUltralightC interface and communicates with
 * Ultralight C Card, using the methods available in the superclass, Ultralight.
 * This class also handles Ultralight C specific features.<br>
 * The instance of this class can be retrieved by calling
 * {@link UltralightFactory#getUltralightC(CustomModules)}
 * 
 * @see Ultralight
 * @see UltralightEV1
 * @see UltralightNano
 */
public class UltralightC extends Ultralight implements IUltralightC {
	/**
	 * Shared by every authenticate call; crypto generates the 8-byte RndA and cryptoGram does 3DES
	 * in CBC mode.
	 */
	private ICrypto crypto = null;
	private ICryptoGram cryptoGram = null;

	/**
	 * Holds the lock bytes last written to page 0x28. It is null until lockPage, lockBlockOfPage
	 * or makeCardReadOnly fills it, and makeCardReadOnly reads page 0x28 only while it is null.
	 */
	private byte[] pageLockConfig = null;		// Configuration bytes for page locking (Used to cache the read bytes from the card)

	UltralightC(CustomModules customModules) {
		super(customModules);

		if (customModules == null) {
			throw new NullPointerException("tag is null!");
		}
		this.customModules = customModules;
		this.cardType = CardType.UltralightC;

		// User pages 0x04 to 0x27 are 36 pages of 4 bytes, so 0x90 bytes. Pages 0x00 to 0x2F are
		// 48 pages, so 0xC0 bytes. Reads stop at 0x2B, while writes reach 0x2F, the last page
		// program3DESkey writes.
		readStartPage = 0x00;
		lastReadPage = 0x2B;
		writeStartPage = 0x02;
		writeEndPage = 0x2F;
		userStartPage = 0x04;
		userEndPage = 0x27;
		userMemory = 0x90;
		totalMemory = 0xC0;

        crypto = this.customModules.getCrypto();
        cryptoGram = crypto.getTripleDESCrypto(ICrypto.CryptAlgoMode.CBC);

        deliveryType = "MF0MOU2";
	}
	

	/**
	 * Perform Ultralight C Authentication using a Key of Type IKeyData. 
	 */
	@Override
	public void authenticate(IKeyData key) {
		// Step 1 sends 0x1A 0x00. The card must answer 0xAF followed by 8 bytes of encrypted RndB;
		// any other first byte throws SecurityException.
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Authenticate Step1");
		/*
		 * In Authentication Step 1, we are just sending directly that we want to authenticate
		 */
		byte response[] = customModules.getTransceive().apduExchange(new byte[] { (byte) 0x1a, (byte) 0x00 });
		if (response == null) {
			throw new SecurityException("Authenticate In Step-1 Failed!");
		}
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","AuthenticateStep1 transceive result=" + CustomModules.getUtility().dumpBytes(response));
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","authenticateStep1 PARAMETERSResults...:response" + CustomModules.getUtility().dumpBytes(response));
		if ((response[0] & 0xff) != 0xAF) {
			throw new SecurityException("Authenticate In Step-1 Failed!");
		}
		// Bytes 1 to 8 are the encrypted RndB. Step 2 also uses them as the IV when encrypting its
		// reply.
		byte[] encRndB = Arrays.copyOfRange(response, 1, 9);
		authenticateStep2(key, encRndB);
	}

	/**
	 * To proceed with Ultralight C Authentication, the card is sent the
	 * encrypted random number A together with the rotated random number B,
	 * and the card's answer is checked against the rotated random number A.
	 */
	private void authenticateStep2(IKeyData key, byte encRndB[]) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","AuthenticateStep2 Parameter encRndB: " + CustomModules.getUtility().dumpBytes(encRndB));
        byte[] ini_vec = {(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte) 0x00,(byte)0x00,(byte)0x00,(byte)0x00};
		// A fresh RndA is made on every call and kept so the card's answer can be checked against
		// it.
		byte[] rndA = crypto.generateRandom(8);
		// The first block of the exchange is decrypted with an all-zero IV.
		byte decRndB[] = cryptoGram.decrypt(key, ini_vec, encRndB);
		// This rotates RndB left by one byte: b0 b1 ... b7 becomes b1 ... b7 b0.
		byte[] rndB_rl = new byte[8];
        rndB_rl[0] = decRndB[1];
        rndB_rl[1] = decRndB[2];
        rndB_rl[2] = decRndB[3];
        rndB_rl[3] = decRndB[4];
        rndB_rl[4] = decRndB[5];
        rndB_rl[5] =decRndB[6];
        rndB_rl[6] = decRndB[7];
        rndB_rl[7] = decRndB[0];
		
		byte[] data_array = new byte[rndA.length + 8];
		
		System.arraycopy(rndA, 0, data_array, 0, rndA.length);
		System.arraycopy(rndB_rl, 0, data_array, rndA.length, 8);
		// RndA || rotated RndB (16 bytes) is encrypted with the card's ciphertext as IV, so the
		// CBC chain continues across the exchange.
		byte encData[] = cryptoGram.encrypt(key, encRndB, data_array);

		byte[] recvBuffer = encData;
		// The last 8 bytes sent become the IV for decrypting the card's answer.
		ini_vec = Arrays.copyOfRange(recvBuffer, recvBuffer.length - 8, recvBuffer.length);
		byte[] cmdByteArray = new byte[recvBuffer.length + 1];
		// The 0xAF prefix continues the authentication, giving a 17-byte frame.
		cmdByteArray[0] = ((byte) 0xAF);
		System.arraycopy(recvBuffer, 0, cmdByteArray, 1, recvBuffer.length);
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Command byte before transceive!!" + CustomModules.getUtility().dumpBytes(cmdByteArray) + " Length : " + cmdByteArray.length);
		recvBuffer = customModules.getTransceive().apduExchange(cmdByteArray);
		if (recvBuffer == null) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Response is null");
			throw new SecurityException("Authentication failed!");
		}
		// Success is 0x00 followed by 8 bytes of encrypted rotated RndA. Anything shorter, or with
		// another status, throws.
		if (recvBuffer.length < 9 || recvBuffer[0] != 0x00) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Unexpected response in step 2");
			throw new SecurityException("Authentication failed!");
		}
		if (((byte) (recvBuffer[0] & 0xff)) == 0x00) {
			byte[] encData2 = Arrays.copyOfRange(recvBuffer, 1,9);
	        byte decData2[] = cryptoGram.decrypt(key, ini_vec, encData2);
             // The card proves it holds the key by returning RndA rotated left by one byte. Any
             // byte mismatch throws, so returning normally means authenticated.
             byte[] rndA_rl = CustomModules.getUtility().rotateOneByteLeft(rndA);
			
			for (int i = 0; i < decData2.length; i++) {
				if (rndA_rl[i] != decData2[i]) {
					customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","random A from card does not match");
					throw new SecurityException("Authentication failed!");
				}
			}
			customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Authentication Process Completed");

		}

	}

	/**
	 * Checks if the pages from 0x10 to 0x2F are write-locked on a particular
	 * page number.<br>
	 * This method implements the default method for page 0x02 to 0x0F provided
	 * by the superclass Ultralight.
	 * 
	 * @param pageNumber
	 *            the page number to be checked for lock.
	 * @return true if page is locked or false if page is not locked.
	 */
	@Override
	public boolean isPageLocked(int pageNumber) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Is PageLocked Parameter: PageNo: " + pageNumber);
		if (!isValidWritePage(pageNumber) || pageNumber < 2) {
			throw new UsageException("Invalid Page Number");
		} else if (pageNumber < 0x10) {
			return super.isPageLocked(pageNumber);
		} else if (pageNumber > 0x2F) {
			throw new UsageException("Invalid Page Number");
		} else {
			// READ 0x30 of page 0x28 returns 16 bytes (pages 0x28 to 0x2B). Only bytes 0 and 1,
			// the lock bytes, are used.
			byte[] result = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte) 0x28));
			result = Arrays.copyOfRange(result, 0, 4);

			// Each bit of byte 0 covers four pages: 0x02 covers 0x10-0x13, 0x04 covers 0x14-0x17,
			// 0x08 covers 0x18-0x1B, and 0x20, 0x40 and 0x80 cover the next three groups. Bits
			// 0x01 and 0x10 are block bits, read by isBlockOfPageLocked.
			if (pageNumber >= 0x10 && pageNumber < 0x14) {
				if ((result[0] & 0x02) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber >= 0x14 && pageNumber < 0x18) {
				if ((result[0] & 0x04) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber >= 0x18 && pageNumber < 0x1C) {
				if ((result[0] & 0x08) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber >= 0x1C && pageNumber < 0x20) {
				if ((result[0] & 0x20) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber >= 0x20 && pageNumber < 0x24) {
				if ((result[0] & 0x40) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber >= 0x24 && pageNumber < 0x28) {
				if ((result[0] & 0x80) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber == 0x29) {
				if ((result[1] & 0x10) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber == 0x2A) {
				if ((result[1] & 0x20) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber == 0x2B) {
				if ((result[1] & 0x40) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else {// Remaining configuration pages
				if ((result[1] & 0x80) != 0x00) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	/**
	 * Lock the Page by write-locking the desired page from 0x10 to 0x2F
	 * forever.<br>
	 * This method implements the default method for page 0x02 to 0x0F provided
	 * by the superclass Ultralight.
	 * 
	 * @param pageNumber
	 *            the page number to be locked.
	 */
	@Override
	public void lockPage(int pageNumber) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Lock Page Parameter: PageNo: " + pageNumber);
		if (!isValidWritePage(pageNumber) || pageNumber < 2) {
			throw new UsageException("Invalid Page Number");
		} else if (pageNumber < 0x10) {
			super.lockPage(pageNumber);
			return;
		} else if (pageNumber > 0x2F) {
			throw new UsageException("Invalid Page Number");
		} else {
			// Read-modify-write: OR only adds bits, so locks already set on the card are kept.
			// Bits match isPageLocked.
			byte[] result = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte) 0x28));

			if (pageNumber >= 0x10 && pageNumber < 0x14) {
				result[0] |= 0x02;
			} else if (pageNumber >= 0x14 && pageNumber < 0x18) {
				result[0] |= 0x04;
			} else if (pageNumber >= 0x18 && pageNumber < 0x1C) {
				result[0] |= 0x08;
			} else if (pageNumber >= 0x1C && pageNumber < 0x20) {
				result[0] |= 0x20;
			} else if (pageNumber >= 0x20 && pageNumber < 0x24) {
				result[0] |= 0x40;
			} else if (pageNumber >= 0x24 && pageNumber < 0x28) {
				result[0] |= 0x80;
			} else if (pageNumber == 0x29) {
				result[1] |= 0x10;
			} else if (pageNumber == 0x2A) {
				result[1] |= 0x20;
			} else if (pageNumber == 0x2B) {
				result[1] |= 0x40;
			} else {
				result[1] |= 0x80;
			}
			// Only page 0x28 is written. The cache changes only after the write returns.
			writeConfigPage(0x28, Arrays.copyOfRange(result, 0, 4));
            pageLockConfig = result;
		}
	}

	/**
	 * Checks if the pages from 0x10 to 0x2F are block-locked on a particular
	 * page number.<br>
	 * For pages 0x03 to 0x0F it reads the block-locking bits of page 0x02 that
	 * blockStaticLocking of the superclass Ultralight sets.
	 * 
	 * @param pageNumber
	 *            the page number of the block to be checked for lock.
	 * @return true if page is locked or false if page is not locked.
	 */
	@Override
	public boolean isBlockOfPageLocked(int pageNumber) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Is Block Of Page Locked Parameter: PageNo: " + pageNumber);
		if (!isValidWritePage(pageNumber) || pageNumber < 2) {
			throw new UsageException("Invalid Page Number");
		} else if (pageNumber < 0x10) {
			return super.isBlockStaticLocked(pageNumber);
		} else if (pageNumber > 0x2F) {
			throw new UsageException("Invalid Page Number");
		} else {
			byte[] result = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte) 0x28));
			result = Arrays.copyOfRange(result, 0, 3);

			// Block bits: 0x01 covers 0x10-0x1B and 0x10 covers 0x1C-0x27. In byte 1, the low
			// nibble has one bit per configuration page, as in lockBlockOfPage.
			if (pageNumber >= 0x10 && pageNumber < 0x1C) {
				if ((result[0] & 0x01) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber >= 0x1C && pageNumber < 0x28) {
				if ((result[0] & 0x10) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber == 0x29) {
				if ((result[1] & 0x01) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber == 0x2A) {
				if ((result[1] & 0x02) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else if (pageNumber == 0x2B) {
				if ((result[1] & 0x04) != 0x00) {
					return true;
				} else {
					return false;
				}
			} else {// Remaining configuration pages
				if ((result[1] & 0x08) != 0x00) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

	/**
	 * Locks the pages from 0x10 to 0x2F by write-locking the complete block
	 * associated with a particular page number.<br>
	 * For pages 0x03 to 0x0F it uses blockStaticLocking of the superclass
	 * Ultralight.
	 * 
	 * @param pageNumber
	 *            the page number of the block to be Locked.
	 */
	@Override
	public void lockBlockOfPage(int pageNumber) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Lock Block Parameter pageNumber: " + pageNumber);
		if (!isValidWritePage(pageNumber) || pageNumber < 2) {
			throw new UsageException("Invalid Page Number");
		} else if (pageNumber < 0x10) {
			super.blockStaticLocking(pageNumber);
			return;
		} else if (pageNumber > 0x2F) {
			throw new UsageException("Invalid Page Number");
		} else {
			// Same bit mapping as isBlockOfPageLocked, OR-ed onto the bytes read from the card.
			byte[] result = customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0x30,(byte) 0x28));
			result = Arrays.copyOfRange(result, 0, 3);

			if (pageNumber >= 0x10 && pageNumber < 0x1C) {
				result[0] |= 0x01;
			} else if (pageNumber >= 0x1C && pageNumber < 0x28) {
				result[0] |= 0x10;
			} else if (pageNumber == 0x29) {
				result[1] |= 0x01;
			} else if (pageNumber == 0x2A) {
				result[1] |= 0x02;
			} else if (pageNumber == 0x2B) {
				result[1] |= 0x04;
			} else {
				result[1] |= 0x08;
			}
			writeConfigPage(0x28, Arrays.copyOfRange(result, 0, 4));
            pageLockConfig = result;
		}
	}
	/**
	 * Programming the new 3DES key 
	 */
	@Override
	public void program3DESkey(byte[] newkey) {

		// Only a 16-byte key passes; any other length throws before anything is written.
		if (newkey.length != 16) {
			throw new UsageException("program3DESkey - wrong key length");
		}

		byte[] page2C = new byte[4];
		byte[] page2D = new byte[4];
		byte[] page2E = new byte[4];
		byte[] page2F = new byte[4];

		// Each 8-byte half is stored byte-reversed. For key 00 01 ... 0F: page 0x2C gets 07 06 05
		// 04, 0x2D gets 03 02 01 00, 0x2E gets 0F 0E 0D 0C, 0x2F gets 0B 0A 09 08.
		page2C[0] = newkey[7];
		page2C[1] = newkey[6];
		page2C[2] = newkey[5];
		page2C[3] = newkey[4];
		page2D[0] = newkey[3];
		page2D[1] = newkey[2];
		page2D[2] = newkey[1];
		page2D[3] = newkey[0];
		page2E[0] = newkey[15];
		page2E[1] = newkey[14];
		page2E[2] = newkey[13];
		page2E[3] = newkey[12];
		page2F[0] = newkey[11];
		page2F[1] = newkey[10];
		page2F[2] = newkey[9];
		page2F[3] = newkey[8];

		// These are four separate writes. If one throws, the earlier pages already hold new key
		// bytes and the later ones keep the old.
		writePage(44, page2C);
		writePage(45, page2D);
		writePage(46, page2E);
		writePage(47, page2F);
	}

	/*
	 * Sets the configuration bytes
	 * 
	 * @param pageNumber and configuration byte
	 */
	@Override
	public void configurationMemoryAccess(int pageNumber, byte conf) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","configMemoryAccess Parameter pageNumber: " + pageNumber + "conf: " + conf);
		// The cast keeps only the low 8 bits of pageNumber; the other three bytes of each page are
		// written as zero.
		byte[] pageAuth0 = new byte[] { (byte) pageNumber, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

		byte[] pageAuth1 = new byte[] { conf, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","configMemoryAccess: pageAuth0="+ CustomModules.getUtility().dumpBytesAscii(pageAuth0));
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","configMemoryAccess: pageAuth1="+ CustomModules.getUtility().dumpBytesAscii(pageAuth1));
		// Page 42 (0x2A) is written before page 43 (0x2B).
		writePage(42, pageAuth0);
		writePage(43, pageAuth1);
	}
	/**
	 * Reads the value from the default counter of Ultralight C
	 * @return integer value of the default read counter. 
	 */
	@Override
	public int counterRead() {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","READ DEFAULT COUNTER");
		// Page 0x29 bytes 0 and 1 hold a 16-bit counter, low byte first.
		byte[] bytesResult = Arrays.copyOfRange( customModules.getTransceive().apduExchange(CustomModules.getUtility().append( (byte) 0x30,
				(byte) 0x29)),0, 4);

		// Reordered to big-endian for getInt. Bytes 05 01 become 00 00 01 05, which is 261. The
		// result is always 0 to 65535.
		bytesResult[2] = bytesResult[1];
		bytesResult[3] = bytesResult[0];
		bytesResult[0] = 0x00;
		bytesResult[1] = 0x00;
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","CounterRead RESULT: " + CustomModules.getUtility().dumpBytes(bytesResult));
		return ByteBuffer.wrap(bytesResult).getInt();
	}
	/**
	 * Increases the value of the default counter by an 
	 * user defined value of type integer.
	 * @param counter value to be added to the default read counter NXP card.
	 */
	@Override
	public void counterIncrement(int counter) {
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","CounterIncrement Parameter Counter value: " + counter);
		if ((counter < 0) || (counter > 15)) {
			throw new UsageException("Value should be between 0 and 15 ");
		}
		// putInt is big-endian. Moving bytes 3 and 2 to the front puts the value low byte first;
		// for example, 10 becomes 0A 00 00 00.
		byte val[] = ByteBuffer.allocate(4).putInt(counter).array();
		val[0] = val[3];
		val[1] = val[2];
		val[2] = 0x00;
		val[3] = 0x00;
		// WRITE 0xA2 to page 0x29; the response is not checked.
		customModules.getTransceive().apduExchange(CustomModules.getUtility().append((byte) 0xA2, (byte) 0x29, val));
	}

	/*
	 * Method used to make the entire UL-C card read-only.
	 * This method makes the card read only by setting the lock and config bytes.
	 */
	@Override
	public void makeCardReadOnly() {

		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","Making Card Read Only :");

		/*
		 * Step 1. Set the lock and OTP bytes in the static lock & Capability Container
		 * bytes write access bytes (page 2 bytes 2&3). Bits 3 onwards from byte[2] are static
		 * bytes. First 3 bits of the field will change when data is read from lock bytes. 
		 * Therefore only update the static bytes.
		 */
		if (null == cachedConfigBytes) {
			// Page 2 is read only while cachedConfigBytes is null; later calls reuse the cache.
			cachedConfigBytes = this.readPage(0x02);  //read the config bytes
		}
		// The work is done on a copy, so the cache keeps the old bytes if writeConfigPage throws.
		byte[] conf = Arrays.copyOfRange(cachedConfigBytes, 0, cachedConfigBytes.length);

		// 0xf8 sets the upper five bits of byte 2 and leaves the lower three as they were.
		conf[2] |= 0xf8;	//Make all the lock bytes/bits set to static
		conf[3] |= 0xff;	//Make all the OTP bits permanently locked
		
		this.writeConfigPage(0x02, Arrays.copyOfRange(conf, 0, 4));
        cachedConfigBytes =conf;
		
		/*
		 * Step 2. Set the lock and reserved bytes in the UserMemory and
		 * Configuration pages bytes from page 0x10 to 0x2F. Write page 0x28,
		 * bytes 0 and 1.
		 */
        if (null == pageLockConfig)
        {
        	pageLockConfig = this.readPage(0x28);    //read the Lock bytes

        }
        byte[] pageLock = Arrays.copyOfRange(pageLockConfig, 0, pageLockConfig.length);
		
        // 0xee sets every page bit of byte 0 and 0xf0 every page bit of byte 1. The block bits
        // (0x01, 0x10 and 0x0f) stay as they were; lockBlockingOfAllDynamicPages sets those.
        pageLock[0] |= 0xee;
        pageLock[1] |= 0xf0;

		this.writeConfigPage(0x28, Arrays.copyOfRange(pageLock, 0, 4));
		pageLockConfig =pageLock;
		
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","write RESULT: SUCCESS " + true); 
		customModules.getLogger().log(ILogger.LogLevel.DEBUG,"Ultralight C","lockPage RESULT" + "SUCCESS"); 
	}

    @Override
    public void disableLockingAndConfiguration() {
        // If the first call throws, the dynamic pages are not touched.
        lockBlockingOfAllStaticPagesAndCCPage();
        lockBlockingOfAllDynamicPages();
    }

	/**
	 * Sets the block-locking bits of the user memory and configuration pages.
	 */
	@Override
	public void lockBlockingOfAllDynamicPages() {
		// Reads page 0x28 from the card each time rather than using pageLockConfig.
		byte[] result = this.readPage(0x28);
		
		byte[] pageLock = Arrays.copyOfRange(result, 0, result.length);

		// 0x11 and 0x0f are exactly the block bits that makeCardReadOnly leaves alone.
		pageLock[0] |= 0x11;
		pageLock[1] |= 0x0f;

		this.writeConfigPage(0x28, Arrays.copyOfRange(pageLock, 0, 4));
	}


}
