/*
 * Wraps one Android MifareClassic handle, plus the NfcA view of the same tag, behind IMFClassic.
 * Most block, value and sector methods log their arguments and pass straight to the platform,
 * turning IOException into NxpNfcLibException. readBlock and writeBlock also send a tag-operation
 * event to AnalyticsTracker. Platform I/O needs the handle connected, which the MFClassicReader
 * from getReader() provides over the same handle. personalizedUid temporarily swaps the connection
 * to NfcA, and getCardDetails combines the SAK-based name, the size-based delivery type and the
 * reader's protocol details.
 */
package com.ralvelor.nfclib.classic;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;

/**
 * The {@link IMFClassic} interface provides both utility
 * functions like providing type and size information, as well as
 * providing access to MIFARE Classic memory sectors.
 * <p>
 * {@link IMFClassic} tags support key authentication per sector. No authentication is required to
 * access UID or manufacturing information.
 * <p>
 * All MIFARE Classic specific I/O operations are synchronous and will block. Do not call them from
 * the main application thread.
 * 
 */
public class MFClassic implements IMFClassic {

    /**
     * The handles and UID of this object's own tag.
     */
    protected MifareClassic mfClassic = null;
    /**
     * UID of the tag, read once at construction and returned by getUID.
     */
    protected byte[] id = null;
    /**
     * NfcA view of the same tag, used for ATQA, SAK, the SAK-based name and the raw command in
     * personalizedUid.
     */
    protected NfcA nfcaTech = null;

    /**
     * Set only as a side effect of getTagName; both stay 0 until it has run.
     */
    int tagType, size;
    /**
     * Offset from a sector's first block used by setAuthConfig. For example, sector 1 starts at
     * block 4, so the write goes to 4 + 3 = block 7. The 16-block sectors (from 32) end at 15.
     */
    private int trailerBlock = 3;
    private byte sectorCount;
    private boolean authenticated = false;
    private byte[]  keyBuffer = null;
    private byte accessByte = 0x00;
    private byte defaultKey[] = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
	private MFClassicReader reader = null;

    /**
     * classic must be non-null, since its sector count is read here.
     */
    public MFClassic(final MifareClassic classic) {
    	mfClassic = classic;
    	id = classic.getTag().getId();
    	nfcaTech = NfcA.get(classic.getTag());
    	sectorCount = (byte) mfClassic.getSectorCount();
    	// The reader shares this same MifareClassic instance, so connecting or closing through
    	// getReader() changes the handle that every I/O method here uses.
    	reader = new MFClassicReader(classic);
        
    }
    
    /**
     * Requires both NfcA and MifareClassic on the tag.
     */
    public static boolean isClassic(Tag TagHandler)  {

        // A null tag is reported as not Classic rather than thrown, unlike get.
        if (TagHandler == null) {
            return false;
        }
        NfcA nfcaTech = NfcA.get(TagHandler);
        if(nfcaTech==null)
        	return false;

        if(MifareClassic.get(TagHandler) == null) {
            return false;
        }

        return true;

    }

    /**
     * Returns null when the library's activity is not registered or the tag lacks NfcA or
     * MifareClassic, and throws NullPointerException for a null tag.
     */
    public static IMFClassic get(Tag TagHandler)  {
        if(TagHandler == null)
            throw new NullPointerException();

        if(!NxpNfcLib.getInstance().isActivityRegistered())
        	return null;

        NfcA nfcaTech = NfcA.get(TagHandler);
        if(nfcaTech==null)
        	return null;

        MifareClassic mfClassic = MifareClassic.get(TagHandler);

        if(mfClassic == null){
        	return null;
        }
        IMFClassic classicObj=new MFClassic(mfClassic);
    	try {
    		// The new object is returned with its handle closed, so it must be connected again
    		// through getReader before I/O; a failure to close is only printed.
    		mfClassic.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return classicObj;
    }

	/**
	 * API to get Card/Tag Type
	 * @return Card Type
	 */
	@Override
	public CardType getType(){
		// The log shows the platform's type, but this class always reports MIFAREClassic.
		NxpLogUtils.d("MFClassic", "getType PARAMETERS: Type:"+mfClassic.getType());
		return CardType.MIFAREClassic;
    }

	/**
	 * Get the total memory size of the tag in bytes.
	 * @return size of the tag memory
	 */
	@Override
	public final int getTotalMemory() {
		NxpLogUtils.d("MFClassic", "getSize PARAMETERS: Size:"+mfClassic.getSize());
            return mfClassic.getSize();
        }


    @Override
	public final String getDeliveryType() {
        
        final int size = getTotalMemory();
         
        String info = "UNKNOWN";
        
        // Sizes outside the four constants keep "UNKNOWN", while SIZE_2K maps to an empty string.
        switch (size) {
                case MifareClassic.SIZE_MINI:
                    info = "MF1S20";
                    break;
                case MifareClassic.SIZE_1K:
                    info = "MF1S50";
                    break;
                case MifareClassic.SIZE_2K:
                    info = "";
                    break;
                case MifareClassic.SIZE_4K:
                    info = "MF1S70";
                    break;
        }
        return info;
    }

    /**
    *
    * API to check NXP Classic Card
    */
    @Override
    public boolean isNXP() {
        // The first byte of the UID is the manufacturer byte. For NXP, this byte is 0x04
        byte[] uid = mfClassic.getTag().getId();

        if(uid == null) {
            return false;
        }

        // A UID of seven or more bytes is judged by its first byte alone; lengths of 5 or 6 fall
        // through to the final false.
        if(uid.length >= 7) {
            if ((uid[0] & 0x000000FF) == 0x04)
                return true;
            else
                return false;
        } else if(uid.length == 4) {
            // Masking with 0xFF turns each signed byte into 0..255, so byte -8 becomes 0xF8.
            int b0 = uid[0] & 0x000000FF;
            int b1 = uid[1] & 0x000000FF;
            int b2 = uid[2] & 0x000000FF;
            int b3 = uid[3] & 0x000000FF;

            // Valid NXP CLASSIC IDs (NUIDs) are the ones where b0 =
            // 01111 An NUID can conflict with a valid random ID for which
            // b0 = 1000 1000 with a probability of 1/256 and if b0 = 0000
            // 1000 then b1 = 1111 0000 will surely a conflict will occur

            switch (b0 & 0x0F) {
                // The decision follows the low nibble of b0: nine values are accepted outright,
                // 0x0F, 0x08 and 0x03 need further checks, and every other value is rejected.
                case 0x00:
                case 0x02:
                case 0x04:
                case 0x06:
                case 0x0A:
                case 0x0B:
                case 0x0C:
                case 0x0D:
                case 0x0E:
                    return true;
                case 0x0F:
                    // Bit 4 of b0 separates the cases: 0x2F is accepted and 0x1F is rejected.
                    if ((b0 & 0x10) != 0) {
                        return false;
                    } else {
                        return true;
                    }
                case 0x08:
                    // Uses the high nibble of b0: 0x68 gives 6 and is accepted, 0x88 gives 8 and
                    // is rejected.
                    int bit56 = ((b0 & 0xF0) >> 4);
                    if (bit56 == 0x06 || bit56 == 0x07 || bit56 >= 0x0A
                            && bit56 <= 0x0F) {
                        return true;
                    } else {
                        return false;
                    }
                case 0x03:
                    // Traced for b0 = 0x03: b3 of 0x40 or more passes, and b3 up to 0x0F fails.
                    // Values 0x10..0x1F fail at the inner check. 0x20..0x3F pass unless the UID is
                    // exactly 03 00 00 20.
                    if (b3 > 0x3F) {
                        return true;
                    } else if (b3 > 0x0F && !(b3 == 0x10 && b2 == 0x00 && b1 == 0x00 && b0 == 0x03)) {
                        if (b3 > 0x1F && !(b3 == 0x20 && b2 == 0x00 && b1 == 0x00 && b0 == 0x03)) {
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

   @Override
    public int getSectorCount() {
       NxpLogUtils.d("MFClassic", "getSectorCount : "+mfClassic.getSectorCount());
	   return mfClassic.getSectorCount();

    }

    @Override
    public int getBlockCount() {
       NxpLogUtils.d("MFClassic", "getBlockCount : "+mfClassic.getBlockCount());
    	return mfClassic.getBlockCount();
	}

    @Override
    public int getBlockCountInSector(int idx) {
       NxpLogUtils.d("MFClassic", "getBlockCountInSector PARAMETERS: sectorIndex :"+String.valueOf(idx));
	   return mfClassic.getBlockCountInSector(idx);
    }

	@Override
	public int blockToSector(int index) {
       NxpLogUtils.d("MFClassic", "blockToSector PARAMETERS: blockIndex:"+ String.valueOf(index));
	   return mfClassic.blockToSector(index);
	}

	@Override
	public int sectorToBlock(int index) {
       NxpLogUtils.d("MFClassic", " sectorToBlock  PARAMETERS: sectorIndex:"+String.valueOf(index));
	   return mfClassic.sectorToBlock(index);
	}

    @Override
	public void authenticateSectorWithKeyA(int idx,byte[] key) {
       // The key is masked in the log.
       NxpLogUtils.d("MFClassic", "authenticateSectorWithKeyA "+" PARAMETERS: sectorIndex:" + idx + "  Key:"+ "[hidden]");
    	boolean flag = false;
		try {
			// Any exception from the platform, runtime ones included, is printed and rethrown as
			// SecurityException, the same type a plain false result produces.
			flag = mfClassic.authenticateSectorWithKeyA(idx,key);
		} catch (Exception e) {
			e.printStackTrace();
			throw new com.ralvelor.nfclib.exceptions.SecurityException("Authentication Failed");
		}
    	if(flag==true)
           NxpLogUtils.d("MFClassic","VERIFICATION: " +String.valueOf(flag));
    	else
    		throw new com.ralvelor.nfclib.exceptions.SecurityException("Authentication Failed");
	}

    @Override
    public void authenticateSectorWithKeyB(int idx ,byte[] key) {
       NxpLogUtils.d("MFClassic", " authenticateSectorWithKeyB "+" PARAMETERS: sectorIndex:" + idx + "  Key:"+ "[hidden]");
    	boolean flag = false;
		try {
			// Only IOException is converted here; other exceptions from the platform call
			// propagate unchanged, while a false result still becomes SecurityException.
			flag = mfClassic.authenticateSectorWithKeyB(idx,key);
		} catch (IOException e) {
			throw new com.ralvelor.nfclib.exceptions.SecurityException("Authentication Failed");
		}
    	if(flag==true)
           NxpLogUtils.d("MFClassic","VERIFICATION: " +String.valueOf(flag));
    	else
    		throw new com.ralvelor.nfclib.exceptions.SecurityException("Authentication Failed");

    }

    @Override
	public byte[] readBlock(int idx) {
       NxpLogUtils.d("MFClassic", "readBlock  PARAMETERS: blockIndex:"+String.valueOf(idx));
       // getType is not final, so a subclass reporting another CardType picks a different event
       // label; in this class the Classic branch is taken. The event is sent before the read, even
       // if the read then fails.
       if(getType()== CardType.MIFAREClassic){
    	   AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Classic");
       }else if(getType()== CardType.MIFAREClassicEV1){
    	   AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Classic EV1");
       }else
    		   if(getType()== CardType.PlusSL1){
     			   AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Read block!@#$%^&*!@#$%^&*Plus SL1");
       		   }
    		  
		try {
			return mfClassic.readBlock(idx);
		} catch (IOException e) {
			// Wrapping the checked IOException lets callers catch a single NxpNfcLibException
			// type.
			throw new NxpNfcLibException(e);
		}
	}

    @Override
	public void writeBlock(int idx, byte[] data) {
       // A sector trailer holds both keys, so its data is not written to the log.
       boolean trailer = idx < 128 ? (idx & 0x03) == 0x03 : (idx & 0x0F) == 0x0F;
       // Below block 128, trailers are every fourth block (3, 7, 11 and so on); from 128, every
       // sixteenth ending in 0x0F (143, 159 and so on). For block 7, 7 & 3 = 3, so its data is
       // hidden.
       NxpLogUtils.d("MFClassic", "writeBlock PARAMETERS: blockIndex:"+idx+"  data:"+ (trailer ? "[hidden]" : Utilities.dumpBytes(data)));
       if(getType()== CardType.MIFAREClassic){
    	   AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*Classic");
       }else if(getType()== CardType.MIFAREClassicEV1){
    	   AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*Classic EV1");
       }else
    		   if(getType()== CardType.PlusSL1){
    			   AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write block!@#$%^&*!@#$%^&*Plus SL1");
    		   }
    	
		try {
			// The data length is not checked here; the array goes to the platform as given.
			mfClassic.writeBlock(idx,data);
		} catch (IOException e) {
			throw new NxpNfcLibException(e);
		}
	}

    @Override
	public void increment(int idx,int val) {
       NxpLogUtils.d("MFClassic", "increment PARAMETERS: blockIndex:"+idx+"  value:"+val);
    	try {
			mfClassic.increment(idx,val);
		} catch (IOException e) {
			throw new NxpNfcLibException(e);
		}

	}

    @Override
	public void decrement(int idx,int val) {
       NxpLogUtils.d("MFClassic", "decrement PARAMETERS: blockIndex:" + idx + "  value:" + val);
    	try {
    		mfClassic.decrement(idx,val);
		} catch (IOException e) {
			throw new NxpNfcLibException(e);
		}

	}

    @Override
	public void transfer(int idx) {
        NxpLogUtils.i("MFClassic" , "transfer PARAMETERS: blockIndex:"+String.valueOf(idx));
    	try {
    		// Commits whatever increment, decrement or restore left in the tag's transfer buffer,
    		// so it has to follow them.
    		mfClassic.transfer(idx);
		} catch (IOException e) {
			throw new NxpNfcLibException(e);
		}

	}

    @Override
	public void restore(int idx) {
       NxpLogUtils.d("MFClassic", "restore PARAMETERS: blockIndex:"+String.valueOf(idx));
    	try {
    		mfClassic.restore(idx);
		} catch (IOException e) {
			throw new NxpNfcLibException(e);
		}

	}

    @Override
	public byte[] transceive(byte[] cmd) {
       NxpLogUtils.d("MFClassic" , "transceive PARAMETERS: transceive:"+Utilities.dumpBytes(cmd));
		try {
			return mfClassic.transceive(cmd);
		} catch (IOException e) {
			throw new NxpNfcLibException(e);
		}
	}

    @Override
	public int getMaxTransceiveLength() {
       NxpLogUtils.d("MFClassic","getMaxTransceiveLength PARAMETERS: transceiveLength:"+mfClassic.getMaxTransceiveLength());
    	return mfClassic.getMaxTransceiveLength();
    }

    @Override
	public void setAuthConfig(int idx,byte[] key,byte[] keyAccessByte,byte[] keyB) {
    	// Null arguments are rejected before anything is logged or written.
    	if(key==null || keyAccessByte== null || keyB== null)
    		throw new IllegalArgumentException();
       NxpLogUtils.d("MFClassic", "setAuthKeyConfig PARAMETERS: sectorIndex :"+ idx + "keyA :" +"[hidden]"+"accessByte :"+Utilities.dumpBytes(keyAccessByte)+"keyB :"+"[hidden]");
    	// Sectors 0..31 have four blocks and later sectors sixteen, so the trailer offset is 3 or
    	// 15. Sector 5 gives 20 + 3 = 23, and sector 33 on a 4K tag gives 144 + 15 = 159.
    	int dataBlock = sectorToBlock(idx)+(idx > 31 ? 15 : trailerBlock);
    	byte mad[] = {0x69};
    	// The block data is key A, the access bytes, the single fixed byte in mad, then key B. A
    	// 6-byte key A, 3 access bytes and a 6-byte key B make 16 bytes; lengths are not checked.
    	byte data[] = Utilities.append(key,keyAccessByte,mad,keyB);
       NxpLogUtils.d("MFClassic", "blockToSector PARAMETERS: data block :"+ "[hidden]");
        // Going through writeBlock hides the trailer in its log and also sends a write event to
        // AnalyticsTracker.
        writeBlock(dataBlock,data);
    }

	public String getTagName(){
		String tagName;
		// Name, tagType and size come from the SAK alone.
		switch (nfcaTech.getSak()) {
		// The SAK is compared as a number, so an unlisted value such as 0x20 throws
		// NxpNfcLibException instead of returning a name.
		case 0x01:
		case 0x08:
		case 0x88:
			tagName = "MIFARE Classic 1K";
			tagType = 0;
			size = 1024;
			break;
		case 0x09:
			tagName = "MIFARE Classic Mini";
			tagType = 0;
			size = 320;
			break;
		case 0x10:
			tagName = "MIFARE Plus 2K";
			tagType = 1;
			size = 2048;
			break;
        case 0x11:
			tagName = "MIFARE Plus 4K";
			tagType = 1;
			size = 4096;
			break;
		case 0x18:
		case 0x38:
			tagName = "MIFARE Classic 4K";
			tagType = 0;
			size = 4096;
			break;
		case 0x28:
			tagName = "MIFARE Classic 1K";
			tagType = 0;
			size = 1024;
			break;
		case 0x98:
		case 0xB8:
			tagName = "MIFARE PRO 4K";
			tagType = 2;
			size = 4096;
			break;
		default:
			throw new NxpNfcLibException("Tag incorrectly enumerated as MIFARE Classic, SAK = " + nfcaTech.getSak());
		}
		NxpLogUtils.d("MFClassic","Type : "+tagType);
		NxpLogUtils.d("MFClassic", "Size : " +size);
        return tagName;
	}

	@Override
	public void personalizedUid (byte data) {

		// Only the caller's single byte follows the fixed command byte.
		byte[] someCommand = {(byte) 0x40, data};

	   NxpLogUtils.d("MFClassic","UID (Send to card) : " + Utilities.dumpBytes(someCommand));
		// Disconnect MIFARE Classic operation handle for this tag
		try {
			// Android lets only one technology of a tag be connected at a time, so the
			// MifareClassic handle is closed before NfcA connects.
			mfClassic.close();
			// The inner finally closes NfcA and reconnects MifareClassic even when the transceive
			// fails. An IOException from any of these steps becomes NxpNfcLibException.
			try {
			//connect NFC-A
		    nfcaTech.connect();
			if (nfcaTech.isConnected()) {
				// Send command to the card...
				byte[] response = nfcaTech.transceive(someCommand);
               // The response is only logged; nothing is checked or returned.
               NxpLogUtils.d("MFClassic","Recv from card : " + Utilities.dumpBytes(response));
			} else
               NxpLogUtils.d("MFClassic","transcieve error!!!");
			} finally {
			// Close the connection to card with NFC-A
			nfcaTech.close();
			//Reconnect the MIFARE-Classic
			mfClassic.connect();
			}
		} catch (IOException e) {
			throw new NxpNfcLibException(e);
		}
	}

	@Override
	public byte[] getUID() {
       NxpLogUtils.d("MFClassic", "Uid : " +Utilities.dumpBytes(id));
		return id;
	}

    @Override
    public byte[] getATQA() {
        return nfcaTech.getAtqa();
    }

    @Override
    public short getSAK() {
        return nfcaTech.getSak();
    }

    @Override
    public byte[] getManufacturerData() {
        byte[] response;
        // read manufacturer data
        response = readBlock(0);
        return response;
    }

    @Override
	public CardDetails getCardDetails() {
		 CardDetails carDetails = new CardDetails();
		try {
			// If getTagName throws for an unknown SAK, the catch below skips all later steps.
			// Every remaining field then keeps its default, such as vendorID -1 and totalMemory
			// -1.
			carDetails.cardName = getTagName();
			carDetails.deliveryType = getDeliveryType();
			final ProtocolDetails protocolDetails = getReader()
					.getProtocolDetails();
			if (protocolDetails != null) {
				carDetails.uid = protocolDetails.uid;
				carDetails.maxTranscieveLength = protocolDetails.maxTransceiveLength;
			}
			final int size = getTotalMemory();

			// Only the four platform size constants are copied; any other size leaves totalMemory
			// at -1.
			switch (size) {
			case MifareClassic.SIZE_MINI:
				carDetails.totalMemory = MifareClassic.SIZE_MINI;
				break;
			case MifareClassic.SIZE_1K:
				carDetails.totalMemory = MifareClassic.SIZE_1K;
				break;
			case MifareClassic.SIZE_2K:
				carDetails.totalMemory = MifareClassic.SIZE_2K;
				break;
			case MifareClassic.SIZE_4K:
				carDetails.totalMemory = MifareClassic.SIZE_4K;
				break;
			}
			carDetails.vendorID = 4; // NXP manufacturer code
		} catch (RuntimeException re) {
			// Errors are logged, and a partly filled object is returned instead of an exception.
			NxpLogUtils.e("MFClassic", re.getMessage(), re);
		}

		return carDetails;
	}

	@Override
	public IReader getReader() {
		return reader;
	}

	/**
	 * UID starting with 'F' is refer as FNUID as per Mifare Manual
	 */
	@Override
	public boolean isFNUID(byte[] uid) {
		// Only the low nibble of the first byte counts, so 0x0F, 0x1F and 0xFF all match; an empty
		// array throws ArrayIndexOutOfBoundsException.
		if (0x0F == (0x0F & uid[0])) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * UID starting with '08' is refer as RANDOMUID as per Mifare Manual
	 */
	@Override
	public boolean isRandomUID(byte[] uid) {
		// The whole first byte must equal 0x08, so 0x88 and 0x18 do not match.
		if (0x08 == (uid[0])) {
			return true;
		}else{
			return false;
		}
	}

	@Override
	public byte[] getManufacturerUID(){
		/*
		 * First 7 bytes from the manufacturer block
		 */
		byte[] mUID = new byte[7];
		// Copies the first 7 bytes of block 0 whatever the UID length, so it carries readBlock's
		// authentication need and its analytics event.
		System.arraycopy(getManufacturerData(), 0, mUID, 0, 7);
		return  mUID;
	}
}
