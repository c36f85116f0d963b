/*
 * Wraps a PlusX and exposes IPlusX by forwarding the authentication, read, write, multi-block,
 * personalization and identification calls straight to it, returning its results and letting its
 * exceptions pass through unchanged. The value-block operations (readValue, both writeValue
 * overloads, increment, decrement, their transfer variants, transfer and restore) and changeKey
 * are not forwarded. Each of them throws an unchecked RuntimeException whose message comes from
 * the static strings table, so callers that catch only the declared checked exceptions will not
 * catch these. Passing a null PlusX to the constructor leads to a NullPointerException on the
 * first forwarded call.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.exceptions.PlusException;
import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;

class PlusXDelegate implements IPlusX{
	
	/**
	 * Package-private and not final, so code in the same package can swap the wrapped card after
	 * construction; every forwarding method reads this field at call time.
	 */
	PlusX delegate = null;

	PlusXDelegate(PlusX plusObject)
	{
		delegate = plusObject;
	}
	@Override
	public void authenticateSL3(boolean msFlag, int authMode, int keyType,
			byte keyNo, byte[] did, byte[] keyInfo) throws IOException,
			GeneralSecurityException, SmartCardException {
		delegate.authenticateSL3(msFlag, authMode, keyType, keyNo, did, keyInfo);
	}
	@Override
	public IReader getReader() {
		return delegate.getReader();
	}
	@Override
	public byte[] multiBlockRead(boolean secureMsg, boolean secureBit,
			boolean commitMode, int offset, int length) throws IOException,
			PlusException, GeneralSecurityException, SAMException {
		return delegate.multiBlockRead(secureMsg, secureBit, commitMode, offset, length);
	}
	@Override
	public void multiBlockWrite(boolean secureMsg, boolean secureBit,
			int startAddr, int totalBlocks, byte[] data) throws PlusException,
			IOException, GeneralSecurityException, SAMException {
		delegate.multiBlockWrite(secureMsg, secureBit, startAddr, totalBlocks, data);
	}
	@Override
	public void write(boolean secureMsg, boolean secureBit, int blockAddress,
			byte[] data) throws GeneralSecurityException, IOException,
			PlusException, SAMException {
		delegate.write(secureMsg, secureBit, blockAddress, data);
	}
	@Override
	public void writeValue(boolean secureMsg, boolean secureBit,
			int blockAddress, int value, byte keyNoForTransBlockAddr)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		// Rejected before the delegate is touched, so no card exchange happens for this overload.
		throw new RuntimeException(strings[1]);
	}
	@Override
	public void writeValue(boolean secureMsg, boolean secureBit,
			int blockAddress, ValueBlockInfo valueBlockInfo)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		// Each throwing method picks its message by a fixed index into strings, so reordering that
		// array changes which message each method reports.
		throw new RuntimeException(strings[2]);
	}
	@Override
	public ValueBlockInfo readValue(boolean secureMsg, boolean secureBit,
			boolean commitMode, int blockAddress) throws IOException,
			GeneralSecurityException, PlusException, SAMException {
		throw new RuntimeException(strings[4]);
	}
	@Override
	public void changeKey(boolean secureMsg, int pcdCapMode, int pcdCapKey,
			byte keys, byte[] keyData) throws GeneralSecurityException,
			IOException, SmartCardException {
		// Also unchecked, even though the signature declares SmartCardException, so a catch of
		// SmartCardException will not see it.
		throw new RuntimeException(strings[3]);
	}
	@Override
	public void increment(boolean secureMsg, int commitMode, int sourceBlockNo)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		throw new RuntimeException(strings[7]);
	}
	@Override
	public void decrement(boolean secureMsg, int commitMode, int sourceBlockNo)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		throw new RuntimeException(strings[8]);
	}
	@Override
	public void incrementTransfer(boolean secureMsg, int commitMode,
			int destBlockNo, int srcBlockNo) throws GeneralSecurityException,
			IOException, PlusException, SAMException {
		// Parameter order here is destination then source, the reverse of decrementTransfer below.
		throw new RuntimeException(strings[0]);
	}
	@Override
	public void decrementTransfer(boolean secureMsg, int commitMode,
			int sourceBlockNo, int destBlockNo) throws GeneralSecurityException,
			IOException, PlusException, SAMException {
		// Parameter order here is source then destination, the reverse of incrementTransfer above.
		throw new RuntimeException(strings[6]);
	}
	@Override
	public void transfer(boolean secureMsg, int commitMode)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		throw new RuntimeException(strings[9]);
		
	}
	@Override
	public void restore(boolean secureMsg, int commitMode)
			throws GeneralSecurityException, IOException, PlusException,
			SAMException {
		throw new RuntimeException(strings[5]);
		
	}
	@Override
	public byte[] read(boolean secureMsg, boolean secureBit,
			boolean commitMode, int blockAddress) throws IOException,
			GeneralSecurityException, PlusException, SAMException {
		return delegate.read(secureMsg, secureBit, commitMode, blockAddress);
	}
	@Override
	public void resetAuth() throws IOException, PlusException {
		delegate.resetAuth();
	}
	@Override
	public boolean doOriginalityCheck() throws SmartCardException {
		return delegate.doOriginalityCheck();
	}
	@Override
	public String getTagName() {
		return delegate.getTagName();
	}
	@Override
	public byte[] getUID() throws PlusException, SAMException, IOException,
			GeneralSecurityException {
		return delegate.getUID();
	}
	@Override
	public IPlusS.CardDetails getCardDetails() {
		return delegate.getCardDetails();
	}
	@Override
	public boolean isCardPlusX() {
		return delegate.isCardPlusX();
	}
	@Override
	public int sectorNumberToBlockNumberForAESKeys(byte keyNo)
			throws SmartCardException {
		return delegate.sectorNumberToBlockNumberForAESKeys(keyNo);
	}
	@Override
	public boolean writePerso(int fileNo, byte[] data) throws IOException,
			PlusException {
		return delegate.writePerso(fileNo, data);
	}
	@Override
	public void commitPerso() throws IOException, PlusException {
		delegate.commitPerso();
	}
	@Override
	public boolean isCardPlus() {
		// PlusX.isCardPlus sends an empty APDU and may call resetAuth, so this call has card-side
		// effects and clears authentication on success.
		return delegate.isCardPlus();
	}
	@Override
	public byte[] getManufacturerData() throws SmartCardException {
		return delegate.getManufacturerData();
	}

	// XOR-decodes an obfuscated string literal
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// Each character is XORed with one of five keys chosen by index modulo 5; for example
		// index 7 gives 7 % 5 = 2 and key 95, and the cycle restarts every five characters.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 48;
					break;
				case 2:
					key = 95;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 74;
					break;
			}
			// XOR is its own inverse, so applying the same key cycle again restores the input.
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled canonical instance, so equal results share one object.
		return new String(chars).intern();
	}

	/**
	 * Built once at class initialization; the ten entries, indexes 0 to 9, are each used by
	 * exactly one throwing method.
	 */
	private static final String[] strings = {
		    	decode(""),	
		    	decode(""),	
		    	decode(""),	
		    	decode(""),	
				decode(""),	
				decode(""),	
				decode(""),	
				decode(""),	
				decode(""),	
				decode("")
				
	};
	
}
