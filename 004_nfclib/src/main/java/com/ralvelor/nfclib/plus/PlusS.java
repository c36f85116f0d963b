package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.sysinterfaces.ILogger;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 *
 * MIFARE Plus S business functions are defined in this class
 *
 */
public class PlusS extends PlusBase implements IPlusS  {

    private static final String[] messages;

    // string table decoded at class load
    static {
        String[] decoded = new String[3];
        String[] target = decoded;
        int slot = 0;
        String encoded = "";
        int step = -1;
        while (true) {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 67;
                        break;
                    case 1:
                        key = 59;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 12;
                        break;
                    default:
                        key = 34;
                        break;
                }
                chars[pos] = (char) (ch ^ key);
            }
            String plain = new String(chars).intern();
            switch (currentStep) {
                case 0:
                    target[slot] = plain;
                    target = decoded;
                    slot = 2;
                    encoded = "";
                    step = 1;
                    continue;
                case 1:
                    target[slot] = plain;
                    messages = decoded;
                    break;
                default:
                    target[slot] = plain;
                    target = decoded;
                    slot = 1;
                    encoded = "";
                    step = 0;
                    continue;
            }
            break;
        }
    }

    // constructor
    PlusS(CustomModules modules, ProtocolDetails details) {
        super(modules, details);
    }

    /**
     * Changes the key stored at the specified key index with the new key.
     * @param sectorNo 		sector number for which the key has to be changed
     * @param keyIndex 		key index for the key
     * @param newKeyVersion version of the new key
     * @param newKeyData 	the new key to be stored in card
     * @throws IOException
     * @throws SmartCardException 
     */
    @Override
    public void changeKey(int sectorNo, int keyIndex, byte newKeyVersion, byte[] newKeyData)
    		throws GeneralSecurityException, IOException, SmartCardException {
    	super.changeKey(true, sectorNo, keyIndex, newKeyVersion, newKeyData);
    }

	/**
	 * reads the data of the specified block no.
 	 * @param blockNo
	 * @throws IOException
	 */
	@Override
    public byte[] read(int blockNo) throws IOException, GeneralSecurityException, PlusException, SAMException {
		return super.read(false, true, true, blockNo);
    }

	/**
	 * reads the block contents starting from startBlockNo of blockCount number of blocks from card into byte array.
 	 * @param startBlockNo
	 * @param blockCount
	 * @throws IOException
	 */
	@Override
    public byte[] multiBlockRead(int startBlockNo, int blockCount) throws IOException, PlusException, GeneralSecurityException, SAMException {
        return super.multiBlockRead(false, true, true, startBlockNo, blockCount);
    }

    /**
     * write contents of Byte array to the card.
     *
	 * @param blockNo
	 * @param blockData
	 * @throws IOException
     */
	@Override
    public void write(int blockNo, byte[] blockData) throws GeneralSecurityException, IOException, PlusException, SAMException {
        super.write(false, true, blockNo, blockData);
    }

    /**
	 * @param startBlockNo
	 * @param blockCount
	 * @param blockData
	 * @throws IOException
	 */
	@Override
    public void multiBlockWrite(int startBlockNo, int blockCount, byte[] blockData) throws PlusException, IOException, GeneralSecurityException, SAMException {
		super.multiBlockWrite(false, true, startBlockNo, blockCount, blockData);
    }

    /**
	 * @return true if the card is MIFARE Plus S.
	 */
	@Override
    public boolean isCardPlusS() {
    	try {
    		resetAuth();
		} catch (PlusException e) {
			customModules.getInternalLogger().log(
					ILogger.LogLevel.DEBUG, messages[2], e.getMessage(), e);
		} catch (IOException e) {
			customModules.getInternalLogger().log(
					ILogger.LogLevel.DEBUG, messages[1], e.getMessage(), e);
		}

    	byte[] cmdApdu = {(byte) 0xF0};
    	byte[] response = null;

    	try {
    		response = this.customModules.getTransceive().apduExchange(cmdApdu);
    	} catch (IOException e) {
    		customModules.getInternalLogger().log(ILogger.LogLevel.DEBUG, messages[0], e.getMessage(), e);
    	}

    	if(response != null && response.length > 0) {
    		int byteInResponse = response[0];
    		return byteInResponse == 0xB;
    	}
        return false;
    }
}
