/*
 * Adapts a DESFireEV1 to the IDESFireEV1 interface while exposing only some of its commands.
 * Supported calls, such as application selection, one createApplication form, file creation, plain
 * data reads and writes, key changes, authentication, the ISO commands and the NDEF operations,
 * pass their arguments unchanged to the wrapped object and return its result. Every other method
 * throws a RuntimeException whose message comes from a static table built once when the class
 * loads. The only instance state is the wrapped object set in the constructor, so any session
 * state, such as the selected application, can only live in that DESFireEV1.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * Wraps a DESFireEV1, forwarding the supported commands to it and rejecting
 * all others with a RuntimeException.
 */
class DESFireEV1Delegate implements IDESFireEV1 {
	/**
	 * Target of every forwarded call. It is never checked for null, so a null passed to the
	 * constructor shows up as a NullPointerException on the first forwarded method rather than at
	 * construction.
	 */
	DESFireEV1 delegate = null;

	/**
	 * Stores the reference as given. Two wrappers built on the same DESFireEV1 therefore act on
	 * one shared card session.
	 */
	DESFireEV1Delegate(DESFireEV1 delegate) {
		this.delegate = delegate;
	}

	/**
	 * Unsupported commands throw an unchecked RuntimeException that is not among the declared
	 * IOException or DESFireException, so callers catching only those will not catch it. Each
	 * method reads its own index from strings.
	 */
	@Override
	public void createApplication(byte[] aid, byte keySettings1,
			byte keySettings2) throws IOException, DESFireException {
		throw new RuntimeException(
				strings[20]);

	}

	@Override
	public void createApplication(int aid, byte keySettings1,
			byte keySettings2) throws IOException, DESFireException {
		throw new RuntimeException(
				strings[10]);

	}

	@Override
	public void createApplication(int aid, byte keySettings1,
			byte keySettings2, byte[] isoFileId, byte[] dfName) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[6]);

	}

	@Override
	public void createApplication(byte[] aid, byte keySettings,
			int numOfKeys, DESFireEV1.KeyType keyType, byte[] isoFileId, byte[] dfName)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[25]);

	}

	@Override
	public void createApplication(int aid, byte keySettings,
			int numOfKeys, DESFireEV1.KeyType keyType, byte[] isoFileId, byte[] dfName)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[5]);

	}

	@Override
	public void createApplication(int aid, byte keySettings,
			int numOfKeys, DESFireEV1.KeyType keyType, byte[] isoFileId)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[28]);

	}

	/**
	 * This is the only createApplication overload that is forwarded. Every other variant,
	 * including those taking ISO file IDs or a DF name, throws instead.
	 */
	@Override
	public void createApplication(int aid, byte keySettings,
			int numOfKeys, DESFireEV1.KeyType keyType) throws IOException, DESFireException {
		delegate.createApplication(aid, keySettings,
				numOfKeys, keyType);

	}

	@Override
	public void createApplication(int aid, byte keySettings,
			int numOfKeys, DESFireEV1.KeyType keyType, String dfName)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[12]);

	}

	@Override
	public void deleteApplication(int aid) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[37]);

	}

	@Override
	public void deleteApplication(byte[] aid) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[33]);

	}

	@Override
	public int[] getApplicationIDs() throws IOException, DESFireException {
		throw new RuntimeException(
				strings[16]);

	}

	/**
	 * Both selectApplication overloads forward. The wrapper keeps no copy of the selection, so the
	 * wrapped object alone tracks which application is current.
	 */
	@Override
	public void selectApplication(byte[] aid) throws IOException,
			DESFireException {
		delegate.selectApplication(aid);

	}

	@Override
	public void selectApplication(int aid) throws IOException,
			DESFireException {
		delegate.selectApplication(aid);

	}

	/**
	 * Forwarded as is. Any precondition, such as prior authentication, is enforced by the wrapped
	 * object or the card, not here.
	 */
	@Override
	public void format() throws IOException, DESFireException {
		delegate.format();

	}

	/**
	 * Returns the wrapped object's array directly, with no copy made by this class.
	 */
	@Override
	public byte[] getVersion() throws IOException, DESFireException {
		return delegate.getVersion();
	}

	@Override
	public int getFreeMem() throws IOException, DESFireException {

		return delegate.getFreeMem();
	}

	/**
	 * Configuration changes are not exposed through this wrapper.
	 */
	@Override
	public void setConfigurationByte(boolean formatDisabled, boolean randomIdEnabled)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[24]);

	}

	@Override
	public void setConfigurationDefaultKey(int keyNumber, byte keyVersion)
			throws IOException, SmartCardException {
		throw new RuntimeException(
				strings[9]);

	}

	/**
	 * Unsupported here, although getCardDetails further down is forwarded.
	 */
	@Override
	public byte[] getCardUID() throws IOException, DESFireException {
		throw new RuntimeException(
				strings[36]);

	}

	@Override
	public byte[] getFileIDs() throws IOException, DESFireException {
		throw new RuntimeException(
				strings[30]);

	}

	@Override
	public int[] getISOFileIDs() throws IOException, DESFireException {
		throw new RuntimeException(
				strings[32]);
	}

	@Override
	public void changeFileSettings(int fileNo, DESFireEV1.CommunicationType commType,
			int readAccess, int writeAccess, int readWriteAccess, int changeAccess,
			DESFireEV1.CommunicationType newCommType)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[14]);

	}

	@Override
	public void changeFileSettings(int fileNo, DESFireEV1.CommunicationType commType,
			int readAccess, int writeAccess, int readWriteAccess, int changeAccess) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[17]);

	}

	/**
	 * Both createFile overloads forward. deleteFile below throws, so files can be created through
	 * this wrapper but not removed through it.
	 */
	@Override
	public void createFile(int fileNo, DESFireFile.FileSettings settings)
			throws IOException, DESFireException {
		delegate.createFile(fileNo, settings);
	}

	@Override
	public void createFile(int fileNo, byte[] isoFileId, DESFireFile.FileSettings settings)
			throws IOException, DESFireException {
		delegate.createFile(fileNo, isoFileId, settings);

	}

	@Override
	public void deleteFile(int fileNo) throws IOException, DESFireException {
		throw new RuntimeException(
				strings[22]);

	}

	/**
	 * All three readData overloads forward with identical arguments. The communication type and
	 * expected length reach the wrapped object untouched.
	 */
	@Override
	public byte[] readData(int fileNo, int offset, int length)
			throws IOException, DESFireException {
		return delegate.readData(fileNo, offset, length);
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length,
			DESFireEV1.CommunicationType commType) throws IOException, DESFireException {
		return delegate.readData(fileNo, offset, length, commType);
	}

	@Override
	public byte[] readData(int fileNo, int offset, int length,
			DESFireEV1.CommunicationType commType, int expectedLength)
			throws IOException, DESFireException {
		return delegate.readData(fileNo, offset, length, commType, expectedLength);
	}

	/**
	 * Both writeData overloads forward. Offset and data are passed unchanged, with no bounds
	 * checks here.
	 */
	@Override
	public void writeData(int fileNo, int offset, byte[] data)
			throws IOException, DESFireException {
		delegate.writeData(fileNo, offset, data);

	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data,
			DESFireEV1.CommunicationType commType) throws IOException, DESFireException {
		delegate.writeData(fileNo, offset, data, commType);

	}

	/**
	 * getValue, credit, debit and limitedCredit all throw in every overload, so value files cannot
	 * be used through this wrapper.
	 */
	@Override
	public int getValue(int fileNo) throws IOException, DESFireException {
		throw new RuntimeException(
				strings[18]);
	}

	@Override
	public int getValue(int fileNo, DESFireEV1.CommunicationType commType)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[19]);

	}

	@Override
	public void credit(int fileNo, int value) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[29]);

	}

	@Override
	public void credit(int fileNo, int value, DESFireEV1.CommunicationType commType)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[11]);

	}

	@Override
	public void debit(int fileNo, int value, DESFireEV1.CommunicationType commType)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[3]);

	}

	@Override
	public void debit(int fileNo, int value) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[0]);

	}

	@Override
	public void limitedCredit(int fileNo, int value, DESFireEV1.CommunicationType commType)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[8]);

	}

	@Override
	public void limitedCredit(int fileNo, int value) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[13]);

	}

	/**
	 * DESFire record commands throw here. The ISO record commands isoReadRecords and
	 * isoAppendRecord further down are forwarded instead.
	 */
	@Override
	public void writeRecord(int fileNo, int offset, byte[] data,
			DESFireEV1.CommunicationType commType) throws IOException, DESFireException {
		throw new RuntimeException(
				strings[31]);

	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] data)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[15]);

	}

	@Override
	public byte[] readRecords(int fileNo, int offset, int count)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[23]);

	}

	@Override
	public byte[] readRecords(int fileNo, int offset, int count, int recordSize,
			DESFireEV1.CommunicationType commType, int expectedLength) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[7]);
	}

	@Override
	public void clearRecordFile(int fileNo) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[2]);

	}

	/**
	 * Both transaction commands throw, so commitTransaction and abortTransaction are unavailable
	 * through this type.
	 */
	@Override
	public void commitTransaction() throws IOException, DESFireException {
		throw new RuntimeException(
				strings[21]);

	}

	@Override
	public void abortTransaction() throws IOException, DESFireException {
		throw new RuntimeException(
				strings[34]);

	}

	/**
	 * Returns the settings object produced by the wrapped DESFireEV1.
	 */
	@Override
	public DESFireFile.FileSettings getFileSettings(int fileNo)
			throws IOException, DESFireException {
		return delegate.getFileSettings(fileNo);

	}

	@Override
	public ArrayList<DESFireEV1.DFName> getDFName() throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[35]);
	}

	/**
	 * These three key-setting formatters throw even though they declare no checked exceptions and
	 * perform no card I/O.
	 */
	@Override
	public byte formatApplicationKeySettingOne(byte changeKeyAccess, byte... settings) {
		throw new RuntimeException(
				strings[38]);
	}

	@Override
	public byte formatApplicationKeySettingTwo(byte numOfKeys, byte keyType,
			boolean isoFileIds) {
		throw new RuntimeException(
				strings[4]);
	}

	@Override
	public byte formatPiccKeySetting(byte... settings) {
		throw new RuntimeException(
				strings[39]);
	}

	/**
	 * Key settings can be changed through the wrapper, but getKeySettings below throws, so they
	 * cannot be read back through it.
	 */
	@Override
	public void changeKeySettings(byte keySettings) throws IOException,
			DESFireException {
		delegate.changeKeySettings(keySettings);
	}

	@Override
	public byte[] getKeySettings() throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[1]);
	}

	/**
	 * Forwards all nine arguments in the same order. GeneralSecurityException and
	 * SmartCardException from the wrapped object propagate unchanged.
	 */
	@Override
	public void changeKey(int cardKeyNumber, int oldKeyNumber, byte oldKeyVersion, int newKeyNumber,
			byte newKeyVersion, DESFireEV1.KeyType keyType, byte keyVersion, byte keySettings, byte[] newKey)
			throws IOException, GeneralSecurityException, SmartCardException {
		delegate.changeKey(cardKeyNumber, oldKeyNumber, oldKeyVersion, newKeyNumber, newKeyVersion, keyType, keyVersion,
				keySettings, newKey);
	}

	@Override
	public byte[] getKeyVersion(int keyNumber) throws IOException,
			DESFireException {
		throw new RuntimeException(
				strings[27]);
	}

	/**
	 * Forwarded in declared order. Any authentication state that results is held by the wrapped
	 * object, which getAuthStatus later reports.
	 */
	@Override
	public void authenticate(DESFireEV1.AuthType authType, int cardKeyNumber, byte cardKeyVersion,
			int keyNumber, byte keyVersion, byte[] key) throws IOException,
			GeneralSecurityException, SmartCardException {
		delegate.authenticate(authType, cardKeyNumber, cardKeyVersion, keyNumber, keyVersion, key);
	}

	@Override
	public void clearRecordFile(int fileNo, DESFireEV1.CommunicationType commType)
			throws IOException, DESFireException {
		throw new RuntimeException(
				strings[26]);
	}

	/**
	 * Returns the wrapped object's reader, so callers share the same reader instance.
	 */
	@Override
	public IReader getReader() {
		return delegate.getReader();
	}

	/** Messages of the exceptions thrown by the unsupported commands. */
	private static final String[] strings;
	/**
	 * Runs once at class initialisation, before any instance method can run, so the unsupported
	 * methods always find strings filled. Each loop pass transforms the current key, stores it at
	 * index, then advances index and state until all 40 slots are written.
	 */
	static
	{
		String[] decoded = new String[40];
		int index=0;
		// The state starts at -1 so that the first pass takes the default branch.
		int state=-1;
		String key="";
		decode:
		while(true)
		{
			// XORs each character with a mask chosen by its position modulo 5, so the five masks
			// repeat. For example, positions 0 and 5 both use 113, and position 7 uses 62 because
			// 7 % 5 is 2.
			char[] ach = key.toCharArray();
			int i=ach.length, j=0;
			while( i > j)
			{
				int mask;
				switch(j % 5)
				{
					case 0: mask=113; break;
					case 1: mask=41; break;
					case 2: mask=62; break;
					case 3: mask=78; break;
					default: mask=32; break;
				}
				ach[j] = (char)(ach[j] ^ mask);
				j++;
			}
			key = new String(ach);
			// Interning makes each stored message the canonical pooled String instance for its
			// contents.
			key = key.intern();
			// Acts as a linear state machine. State n stores into slot n+1 and moves to state n+1.
			// Trace: the default branch fills slot 0 and sets state 0, case 0 fills slot 1, and so
			// on, until case 38 fills slot 39. Each of the 40 slots is therefore written exactly
			// once.
			switch(state)
			{
				// Every branch resets key before the next pass, so the following slot is built
				// from a new value rather than from the one just stored.
				case 0: decoded[index] = key; index=2; key=""; state=1; break;
				case 1: decoded[index] = key; index=3; key=""; state=2; break;
				case 2: decoded[index] = key; index=4; key=""; state=3; break;
				case 3: decoded[index] = key; index=5; key=""; state=4; break;
				case 4: decoded[index] = key; index=6; key=""; state=5; break;
				case 5: decoded[index] = key; index=7; key=""; state=6; break;
				case 6: decoded[index] = key; index=8; key=""; state=7; break;
				case 7: decoded[index] = key; index=9; key=""; state=8; break;
				case 8: decoded[index] = key; index=10; key=""; state=9; break;
				case 9: decoded[index] = key; index=11; key=""; state=10; break;
				case 10: decoded[index] = key; index=12; key=""; state=11; break;
				case 11: decoded[index] = key; index=13; key=""; state=12; break;
				case 12: decoded[index] = key; index=14; key=""; state=13; break;
				case 13: decoded[index] = key; index=15; key=""; state=14; break;
				case 14: decoded[index] = key; index=16; key=""; state=15; break;
				case 15: decoded[index] = key; index=17; key=""; state=16; break;
				case 16: decoded[index] = key; index=18; key=""; state=17; break;
				case 17: decoded[index] = key; index=19; key=""; state=18; break;
				case 18: decoded[index] = key; index=20; key=""; state=19; break;
				case 19: decoded[index] = key; index=21; key=""; state=20; break;
				case 20: decoded[index] = key; index=22; key=""; state=21; break;
				case 21: decoded[index] = key; index=23; key=""; state=22; break;
				case 22: decoded[index] = key; index=24; key=""; state=23; break;
				case 23: decoded[index] = key; index=25; key=""; state=24; break;
				case 24: decoded[index] = key; index=26; key=""; state=25; break;
				case 25: decoded[index] = key; index=27; key=""; state=26; break;
				case 26: decoded[index] = key; index=28; key=""; state=27; break;
				case 27: decoded[index] = key; index=29; key=""; state=28; break;
				case 28: decoded[index] = key; index=30; key=""; state=29; break;
				case 29: decoded[index] = key; index=31; key=""; state=30; break;
				case 30: decoded[index] = key; index=32; key=""; state=31; break;
				case 31: decoded[index] = key; index=33; key=""; state=32; break;
				case 32: decoded[index] = key; index=34; key=""; state=33; break;
				case 33: decoded[index] = key; index=35; key=""; state=34; break;
				case 34: decoded[index] = key; index=36; key=""; state=35; break;
				case 35: decoded[index] = key; index=37; key=""; state=36; break;
				case 36: decoded[index] = key; index=38; key=""; state=37; break;
				case 37: decoded[index] = key; index=39; key=""; state=38; break;
				// The last slot, 39, ends the labelled loop. Without the labelled break the
				// while(true) would never exit.
				case 38: decoded[index] = key; break decode;
				// Reached only on the first pass, while state is still -1. It fills slot 0 and
				// moves to state 0.
				default: decoded[index] = key; index=1; key=""; state=0; break;
			}
		}
		// Publishes the finished array only after all 40 slots are set. Being a static final
		// assignment inside the initializer, it is visible to every thread that uses the class.
		strings = decoded;
	}

	/**
	 * The ISO 7816 commands below all forward directly. The current ISO file selection is kept by
	 * the wrapped object.
	 */
	@Override
	public byte[] isoReadBinary(int offset, int length) throws IOException,
			DESFireException {
		return delegate.isoReadBinary(offset, length);
	}

	@Override
	public byte[] isoReadBinary(byte[] fileId, int offset, int length)
			throws IOException, DESFireException {
		return delegate.isoReadBinary(fileId, offset, length);
	}

	@Override
	public void isoUpdateBinary(byte[] fileId, int offset, byte[] data)
			throws IOException, DESFireException {
		delegate.isoUpdateBinary(fileId, offset, data);
	}

	@Override
	public byte[] isoReadRecords(byte fileId, byte recordNumber, int count)
			throws IOException, DESFireException {
		return delegate.isoReadRecords(fileId, recordNumber, count);
	}

	@Override
	public void isoAppendRecord(byte fileId, byte recordNumber, byte[] data)
			throws IOException, DESFireException {
		delegate.isoAppendRecord(fileId, recordNumber, data);
	}

	@Override
	public void isoSelectFileEFunderDF(byte[] fileId) throws IOException,
			DESFireException {
		delegate.isoSelectFileEFunderDF(fileId);
	}

	/**
	 * Selects the master file on the wrapped object. This can change what later ISO reads and
	 * writes operate on.
	 */
	@Override
	public void isoSelectMasterFile() throws IOException, DESFireException {
		delegate.isoSelectMasterFile();
	}

	@Override
	public void isoSelectFile(byte[] fileId, byte selectMode) throws IOException,
			DESFireException {
		delegate.isoSelectFile(fileId, selectMode);
	}

	/**
	 * The argument order differs from authenticate: keyNumber and keyVersion come first here, and
	 * the card key number comes third.
	 */
	@Override
	public void isoAuthenticate(int keyNumber, byte keyVersion, int cardKeyNumber, DESFireEV1.KeyType keyType)
			throws IOException, SmartCardException {
		delegate.isoAuthenticate(keyNumber, keyVersion, cardKeyNumber, keyType);
	}

	/**
	 * The chosen command set is stored by the wrapped object, not by this class.
	 */
	@Override
	public void setCommandSet(DESFireEV1.CommandSet command) {
		delegate.setCommandSet(command);
	}

	/**
	 * Type, memory size and card details are all read from the wrapped object. getMemorySize and
	 * getCardDetails may fail with the card exceptions they declare.
	 */
	@Override
	public IDESFireConstants.Type getType() {
		return delegate.getType();
	}

	@Override
	public IDESFireConstants.MemSize getMemorySize() throws DESFireException, IOException {
		return delegate.getMemorySize();
	}

	@Override
	public DESFireEV1.CardDetails getCardDetails() throws SmartCardException {
		return delegate.getCardDetails();
	}

	/**
	 * NDEF writes forward. FormatException from message encoding propagates to the caller along
	 * with the card exceptions.
	 */
	@Override
	public void writeNDEF(INdefMessage message) throws IOException,
			SmartCardException, FormatException {
		delegate.writeNDEF(message);

	}

	@Override
	public INdefMessage readNDEF() throws IOException, DESFireException {
		return delegate.readNDEF();
	}

	/**
	 * Forwards the T4T formatting parameters in order. Note that piccKeySetting is an int while
	 * appKeySetting is a byte, matching the interface.
	 */
	@Override
	public void formatT4T(int numFiles, int size, byte appKeySetting,
			int piccKeySetting, byte appISOFileID) throws IOException,
			GeneralSecurityException, SmartCardException {
		delegate.formatT4T(numFiles, size, appKeySetting,
				piccKeySetting, appISOFileID);
	}

	/**
	 * The remaining query methods return the wrapped object's answers unchanged.
	 */
	@Override
	public boolean isT4T() {
		return delegate.isT4T();
	}

	@Override
	public String getTagName() {

		return delegate.getTagName();
	}

	@Override
	public boolean isCardDESFireEV1() {
		return delegate.isCardDESFireEV1();
	}

	/**
	 * Reports the authentication state held by the wrapped object, since the wrapper keeps none of
	 * its own.
	 */
	@Override
	public String getAuthStatus() {
		return delegate.getAuthStatus();
	}
}
