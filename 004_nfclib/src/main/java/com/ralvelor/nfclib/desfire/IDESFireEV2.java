/*
 * Extends the DESFire EV1 contract with EV2-level operations: an EV2 authentication, key-set
 * management, extended application creation, delegated application creation with MAC and key
 * helpers, secondary-application switching and version queries. Every EV1 method remains
 * available, so an IDESFireEV2 reference can be passed anywhere an IDESFireEV1 is expected.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.DESFireException;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Because this extends IDESFireEV1, an implementation must also supply every EV1 method, including
 * the EV1 authenticate and the three-argument formatApplicationKeySettingTwo.
 */
public interface IDESFireEV2 extends IDESFireEV1 {

	public void authenticateEV2(boolean isFirstTime, int readWriteAcess, byte keyNo, int keyType, byte[] key, byte keyVersion,
			byte[] keyVerPcdPan16bytes) throws IOException, GeneralSecurityException, SmartCardException;

	/**
	 * Redeclares the EV1 format with the same signature and exceptions, so callers see no change
	 * in what it may throw.
	 */
	@Override
	public void format() throws IOException, DESFireException;

	/**
	 * Overloads the EV1 changeFileSettings by adding sdmOptions and an sdmAccessRights array;
	 * without a modifier it is still public, as all interface methods are.
	 */
	void changeFileSettings(int fileNo, DESFireEV1.CommunicationType commOpt, int readRight, int writeRight, int readWriteRight, int changeAccessRight,
			byte sdmOptions, byte[] sdmAccessRights) throws IOException, DESFireException;

	/**
	 * Unlike most methods here, this declares no checked exceptions, so a failure cannot reach
	 * callers as an IOException.
	 */
	public void deSelectApp();

	public void ev2ChangeKey(int keyNo, int dualKeyNo, int dualMode, byte authKey, int kdfRefNo, byte kdfInputNo, DESFireEV1.KeyType keySetType,
			byte newKeyNo, byte newKeyVer, byte[] newKey) throws IOException, GeneralSecurityException, SmartCardException;

	public byte[] getKeySetVersion(byte keySet, byte keyVer, boolean isKeyVer) throws IOException, DESFireException;

	/**
	 * Overloads the EV1 three-argument form by taking a second boolean, so the argument count
	 * decides which version a call binds to.
	 */
	public byte formatApplicationKeySettingTwo(byte KS3, byte KS4, boolean createDelKS3SameKeyAccess, boolean listDirKS3SameKeyAccess);

	public void initializeKeySet(byte keySetNo, DESFireEV1.KeyType keyType) throws DESFireException, IOException;

	public void finalizeKeySet(byte keyNo, byte keyVer) throws DESFireException, IOException;

	public void rollKeySet(byte keyNo) throws DESFireException, IOException;

	public void createApplication(int selectedAppID, byte KS1, byte KS2, byte maxKeySet, byte keySetNo, byte diversificationType, byte ksVer)
			throws IOException, DESFireException;

	public void createApplication(int newAppId, byte ks1, byte ks2, byte maxKeySet, byte keySetNo, byte diversificationReq, byte ksInfoVer,
			boolean retkek, boolean multKeyKek) throws IOException, DESFireException;

	/**
	 * Adds keySetKekList and kekVerList to the overload above it; it is implicitly public despite
	 * the missing modifier.
	 */
	void createApplication(int newAppId, byte ks1, byte ks2, byte maxKeySet, byte keySetNo, byte diversificationReq, byte ksInfoVer,
			boolean retkek, boolean multKeyKek, byte[] keySetKekList, byte[] kekVerList) throws IOException,
			DESFireException;

	public void createApplication(byte[] newAppIdArr, byte ks1, byte ks2, byte keySetNo, byte kekNo, byte diversificationReq, byte ksInfoVer,
			byte[] isoFileId, String appName) throws IOException, DESFireException;

	public void createDAMApplication(byte[] applicationId, byte ks1, byte ks2, DESFireEV1.KeyType kekType, byte[] keyKekValues,
			byte diversificationReq, byte[] diversificationInput, byte kekNo, byte enablePkFlag, byte keySetNo, byte diversificationType,
			boolean retkek, boolean multKeyKek, byte[] getSetKekList, String appName, byte[] isoFileId, byte[] nonce)
			throws IOException, DESFireException, GeneralSecurityException;

	/**
	 * Mirrors the createDAMApplication overload above, but adds kseKey and maxkeyset, takes
	 * diversificationInput as a single byte instead of an array, and has no nonce.
	 */
	public byte[] generateDAMMAC(byte ks1, byte ks2, byte[] kseKey, byte[] appId, byte maxkeyset, byte[] keyKek, byte diversificationReq,
			byte diversificationInput, DESFireEV1.KeyType kekKeyType, byte kekNo, byte enableDisableFlag, byte keySetNo,
			byte diverisifcationType, boolean retKek, boolean mulKeySupport, byte[] kekList, String name, byte[] isoFileId)
			throws GeneralSecurityException, SmartCardException;

	public void createDAMApplication(byte[] applicationId, byte ks1, byte ks2, byte[] keyKekValues, byte diversificationReq,
			byte[] diversificationInput, byte kekNo, byte enablePkFlag, byte keySetNo, byte diversificationType, boolean retkek,
			boolean multKeyKek, byte[] getSetKekList, byte[] appName, byte[] isoFileId, byte[] nonce) throws IOException, DESFireException,
			GeneralSecurityException;

	/**
	 * Counterpart of the byte-array-name createDAMApplication: the name and ISO file id arrive as
	 * byte arrays and no KEK key type is passed.
	 */
	public byte[] generateDAMMAC(byte ks1, byte ks2, byte[] kseKey, byte[] appId, byte maxkeyset, byte[] keyKek, byte diversificationReq,
			byte diversificationInput, byte kekNo, byte enableDisableFlag, byte keySetNo, byte diverisifcationType, boolean retKek,
			boolean mulKeySupport, byte[] kekList, byte[] stringName, byte[] isoFlieId) throws GeneralSecurityException, SmartCardException;

	public void createDAMApplication(byte[] applicationId, byte ks1, byte ks2, DESFireEV1.KeyType kekType, byte[] keyKekValues,
			byte diversificationReq, byte[] diversificationInput, byte[] kekList, String appName, byte[] keyVerList, byte[] nonce)
			throws IOException, DESFireException, GeneralSecurityException;

	public byte[] generateDAMMAC(byte ks1, byte ks2, byte[] kseKey, byte[] appId, byte maxkeyset, byte[] keyKek, byte diversificationReq,
			byte diversificationInput, DESFireEV1.KeyType kekKeyType, byte[] kekList, String stringName, byte[] keyVerList)
			throws GeneralSecurityException, SmartCardException;

	public DESFireEV2.DelegatedInfo getDelegatedInfo(short listReq) throws DESFireException, IOException;

	public void selectApplication(int appID, int dfName) throws IOException, DESFireException;

	/**
	 * Both secondary-application switches take no arguments and report their outcome only through
	 * the returned boolean, since neither declares a checked exception.
	 */
	public boolean activateSecondaryApplication();

	boolean deActivateSecondaryApplication();

	/**
	 * Throws SmartCardException but not IOException, unlike the card commands around it.
	 */
	public byte[] generateDAMEncKey(byte selectedKeyset, byte keyNo, byte keyVer, byte keyType) throws SmartCardException;

	public String getLibraryVersion();

	public boolean isCardDESFireEV2();
}
