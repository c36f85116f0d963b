/*
 * Presents a MIFARE Plus EV1 card in SL1 through IPlusEV1SL1 by pairing a MIFARE Classic object
 * with a PlusEV1SL3Impl core. Classic-style calls are forwarded through classic(), which throws
 * NotSupportedException when no Classic object was supplied. These cover geometry, key A/B
 * authentication, block and value operations, UID, ATQA and SAK. Plus-specific calls go to the
 * core that each constructor builds from the same CustomModules. These are the SL3 switch,
 * per-sector key changes, version, layer-4 control and originality checks. getType, getPlusType
 * and getReader never touch the Classic object, so they work either way.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Map;

final class PlusEV1SL1Wrapper implements IPlusEV1SL1 {

	/**
	 * getSL3SectorHelper hands out this same instance, so work done through the helper and through
	 * this wrapper acts on one object.
	 */
	private final PlusEV1SL3Impl core;
	/**
	 * Stays null with the one-argument constructor; every Classic-forwarded method then fails in
	 * classic().
	 */
	private IMFClassic classic=null;
	
	public PlusEV1SL1Wrapper(CustomModules customModules, IMFClassic classic) {
		this.classic = classic;
		core = new PlusEV1SL3Impl(customModules);
	}
	
	/**
	 * A wrapper built this way supports only the methods that go to core or return fixed values.
	 */
	public PlusEV1SL1Wrapper(CustomModules customModules) {
		core = new PlusEV1SL3Impl(customModules);
	}

	/**
	 * The MIFARE Classic object that the SL1 calls go to; a wrapper built without one does not
	 * support them.
	 */
	private IMFClassic classic() {
		if (classic == null) {
			throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusEV1SL1 in PlusSL1Factory");
		}
		return classic;
	}
	
	@Override
	public final int getSectorCount() {
		return classic().getSectorCount();
	}

	@Override
	public final int getBlockCount() {
		return classic().getBlockCount();
	}

	@Override
	public final int getBlockCountInSector(int sector) {
		return classic().getBlockCountInSector(sector);
	}

	@Override
	public final int blockToSector(int block) {
		return classic().blockToSector(block);
	}

	@Override
	public final int sectorToBlock(int sector) {
		return classic().sectorToBlock(sector);
	}

	@Override
	public final void authenticateSectorWithKeyA(int sector,
			byte[] key) {
		classic().authenticateSectorWithKeyA(sector, key);
	}

	@Override
	public final void authenticateSectorWithKeyB(int sector,
			byte[] key) {
		classic().authenticateSectorWithKeyB(sector, key);
	}
	
	@Override
	public final byte[] readBlock(int address) {
		return classic().readBlock(address);
	}

	@Override
	public final void writeBlock(int address, byte[] data) {
		classic().writeBlock(address, data);		
	}
	
	@Override
	public final void increment(int address, int value) {
		classic().increment(address, value);		
	}
	
	@Override
	public final void decrement(int address, int value) {
		classic().decrement(address, value);		
	}

	@Override
	public final void transfer(int address) {
		classic().transfer(address);
	}
	
	@Override
	public final void restore(int address) {
		classic().restore(address);
	}
	
	/**
	 * Goes to the Classic object, not to the core.
	 */
	@Override
	public final byte[] transceive(byte[] command) {
		return classic().transceive(command);
	}
	
	@Override
	public final int getMaxTransceiveLength() {
		return classic().getMaxTransceiveLength();
	}
	
	@Override
	public final void setAuthConfig(int sector,
			byte[] keyA,byte[] keyB, byte[] accessInfo) {
		classic().setAuthConfig(sector, keyA, keyB, accessInfo);		
	}
	
	@Override
	public final void personalizedUid(byte address) {
		classic().personalizedUid(address);
	}
	
	@Override
	public final String getDeliveryType() {
		return classic().getDeliveryType();
	}
	
	/**
	 * Fixed value; the card is not queried.
	 */
	@Override
	public final CardType getType() {
		return CardType.PlusEV1SL1;
	}
	
	@Override
	public final int getTotalMemory(){
		return classic().getTotalMemory();
	}
	
	@Override
	public final byte[] getUID() {
		return classic().getUID();
	}
	
	@Override
	public final byte[] getManufacturerUID() {
		return classic().getManufacturerUID();
	}

	@Override
	public final boolean isNXP() {
		return classic().isNXP();
	}	
	
	@Override
	public final byte[] getATQA() {
		return classic().getATQA();
	}

	@Override
	public final short getSAK() {
		return classic().getSAK();
	}
	
	@Override
	public final byte[] getManufacturerData(){
		return classic().getManufacturerData();
	}

	@Override
	public final IMFClassic.CardDetails getCardDetails() {
		return classic().getCardDetails();
	}
	
	@Override
	public final IReader getReader() {
		// Taken from the core, so it works without a Classic object.
		return core.getReader();
	}
	
	@Override
	public final boolean isFNUID(byte[] uid) {
		return classic().isFNUID(uid);
	}

	@Override
	public final boolean isRandomUID(byte[] uid) {
		return classic().isRandomUID(uid);
	}

	@Override
	public final void switchToSL3(IKeyData mifareKeyData) {
		core.switchToSL3(mifareKeyData);
	}

	@Override
	public final IPlus.SubType getPlusType() {
		// Always UNKNOWN; no command is sent.
		return IPlus.SubType.UNKNOWN;
	}

	/**
	 * The result comes only from authenticate returning normally; the method then returns true,
	 * otherwise whatever authenticate throws propagates, so false is never returned.
	 */
	@Override
	public final boolean doOriginalityCheck(IKeyData keyData) {
		
		if(keyData == null){
			throw new UsageException("Invalid sl1CardAuthenticationKey Object");
		}

		int sl1IsoCommandCode = 0x9004;
		core.authenticate(true, keyData, sl1IsoCommandCode, new byte[0]);
		return true;
	}

	@Override
	public final void sectorSwitchToSL3(IKeyData mifareKeyData, Map<Integer,IKeyData> switchingSectors) {
		// The whole map goes to the core in one call; the overload below changes a single sector,
		// and the interface asks callers to loop over it for more than one.
		core.changeKeysByMap(mifareKeyData, switchingSectors);
	}

	@Override
	public final void sectorSwitchToSL3(IKeyData mifareKeyData, int index, IKeyData data) {
		core.changeKeyForBlock(mifareKeyData, index, data);
	}
	

	@Override
	public final void sectorSwitchToSL1SL3Mix(IKeyData mifareKeyData, Map<Integer,IKeyData> switchingSectors) {
		// The mix-mode variants take the same arguments as the SL3 ones but call the core's
		// "Final" methods.
		core.changeKeysByMapFinal(mifareKeyData, switchingSectors);
	}

	@Override
	public final void sectorSwitchToSL1SL3Mix(IKeyData mifareKeyData, int index, IKeyData data) {
		core.changeKeyForBlockFinal(mifareKeyData, index, data);
	}

	@Override
	public final byte[] getVersion() {
		return core.getVersion();
	}

	@Override
	public final void enableLayer4Activation() {

		byte[] response = null;

		// Sends the empty frame straight through core.modules rather than through
		// core.exchangeEmpty. A null or empty reply throws, and otherwise success needs the first
		// byte to equal ackIso4Code (0x90).
		if ((response = core.modules.getTransceive().apduExchange(new byte[] {})) == null || response.length == 0) {
			throw new PICCException("Incomplete response received");
		}
		if (response[0] != PlusEV1SL3Impl.ackIso4Code) {
			throw new PICCException("Response : "
					+ PlusEV1SL3Impl.statusMessages.get(response[0]));
		}
		
	}

	@Override
	public final void disableLayer4Activation() {

		byte[] response = null;
		// Same empty exchange and 0x90 check as enableLayer4Activation.
		if ((response = core.modules.getTransceive().apduExchange(new byte[] {})) == null
				|| response.length == 0) {
			throw new PICCException("Incomplete response received");
		}
		if (response[0] != PlusEV1SL3Impl.ackIso4Code) {
			throw new PICCException("Response : "
					+ PlusEV1SL3Impl.statusMessages.get(response[0]));
		}
	}

	@Override
	public final byte[] activateLayer4() {
		// Returns the raw reply with no status check, unlike the two methods above.
		return core.exchangeEmpty();
	}

	@Override
	public final IPlusEV1SL3 getSL3SectorHelper() {
		return core;
	}

	@Override
	public final boolean doOriginalityCheck() {
		// This overload takes no key and delegates entirely to the core, unlike the keyed one that
		// authenticates.
		return core.doOriginalityCheck();
	}
}
