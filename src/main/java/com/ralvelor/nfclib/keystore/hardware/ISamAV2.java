package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.exceptions.SAMException;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Commands of a SAM AV2 key store. Parameters named p1 or p2 carry the P1/P2 values of a command,
 * as the flag helper comments below describe.
 */
public interface ISamAV2 {
    /**
     * Read and write share the same values: 0x0 for the command part and 0x04 for the response
     * part. The value alone does not tell which operation it belongs to.
     */
    public static final byte SAM_AV2_COMBINED_READ_MFP_COMMAND = 0x0;
    public static final byte SAM_AV2_COMBINED_READ_MFP_RESPONSE = 0x04;
    public static final byte SAM_AV2_COMBINED_WRITE_MFP_COMMAND = 0x0;
    public static final byte SAM_AV2_COMBINED_WRITE_MFP_RESPONSE = 0x04;
    public static final byte SAM_AV2_COMBINED_READ_MFP_COMMAND_RESPONSE = 0x08;
    /**
     * Single-bit values 0x01 and 0x08 that do not overlap, so both can be set in one parameter
     * byte.
     */
    public static final byte SAM_AV2_AUTHENTICATE_MFP_AUTH_FIRST = 0x01;
    public static final byte SAM_AV2_AUTHENTICATE_MFP_SL3_KDF = 0x08;


	/**
	 * NO_DIVERSIFY is 0x0, the absence of both option bits 0x01 and 0x08.
	 */
	public static final byte SAM_AV1_AUTH_PARAM_NO_DIVERSIFY = 0x0;
	public static final byte SAM_AV1_AUTH_PARAM_DIVERSIFY = 0x01;
	public static final byte SAM_AV1_AUTH_PARAM_DIVERSIFY_USING_ONE_ENCRYPTION_ROUND = (byte) 0x08;

	/*  extset_param config param */
	public static final byte SAM_EXTSET_PARAM_PICC_CLASS = (byte) 0x01;
	/**
	 * OFFLINE_CRYPTO_CLASS (0x04) and PICC_CLASS (0x01) are separate bits and can be set together.
	 */
	public static final byte SAM_EXTSET_PARAM_OFFLINE_CRYPTO_CLASS = (byte) 0x04;

	/**
	 * Each key-compilation option occupies its own bit, from 0x01 through 0x20. Any subset can be
	 * combined into one byte without collision.
	 */
	public static final byte SAM_PICC_KEY_COMP_CURRENT_KEY_DIVERSIFY = 0x04;
	public static final byte SAM_PICC_KEY_COMP_CURRENT_KEY_ONE_ENCRYPTION_ROUND = (byte) 0x10;
	public static final byte SAM_PICC_KEY_COMP_NEW_KEY_DIVERSIFY = 0x02;
	public static final byte SAM_PICC_KEY_COMP_METHOD_KEY_IS_INVOLVE = 0x01;

	public static final byte SAM_PICC_KEY_COMP_NEW_KEY_ONE_ENCRYPTION_ROUND = (byte) 0x08;
	public static final byte SAM_PICC_KEY_COMP_DIVERSIFY_USING_AV2_MODE_KEY_DIV_METHOD = (byte) 0x20;

	/* SET_PARAM command param */
	public static final byte SAM_SET_PARAM_KEEP_INIT_VECTOR = 0x04;
	/**
	 * SET_PARAM options 0x01, 0x04 and 0x20 are distinct bits and can be combined in one flag
	 * value.
	 */
	public static final byte SAM_SET_PARAM_ALLOW_DUMP_SESSION_KEY = 0x01;
	public static final byte SAM_SET_PARAM_TYPE_AES128_STANDARD = (byte) 0x20;

	/* Method to get the setFlag for p1 value of set_param command */
	public byte[] getSetFlag(short... flags);

	/* Method to initialize a entry in the key store. */
	public void changeKeyEntry(int keyNoToBeChanged, int keyVerToBeChanged,
			int authKeyNumber, byte keyType, byte[] key, byte cipherMode,
			byte divFlag, byte divMode, byte authKeyVer, byte[] diversInput,
			byte[] divLen, byte diversInputLen) throws GeneralSecurityException,
			SmartCardException;

	/* Method to execute kill authentication command. */
	public void killAuthentication(byte p1) throws SAMException;

	/* Method to execute encipherdata command. */
	public byte[] encipherData(byte p1, byte[] p2_data) throws SAMException;

	/* Method to execute decipherdata command. */
	public byte[] decipherData(byte[] p2, int le) throws SAMException;

	/* Method to execute isoauthenticatepiccpart1 command. */
	public byte[] isoAuthenticatePICCPart1(int p1KeyNo, int keyEntryNo,
			int p2KeyNo, byte[] rndA, byte[] data) throws SAMException;

	/* Method to execute isoauthenticatepiccpart2 command. */
	public void isoAuthenticatePICCPart2(byte[] authData) throws SAMException;

	/* Method to execute authenticatePICCPart1 command. */
	public byte[] authenticatePICCPart1(byte p1KeyNo, int keyEntryNo,
			int authKeyNo, byte[] rndA, byte[] data) throws SAMException;

	/* Method to execute authenticatePICCPart2 command. */
	public void authenticatePICCPart2(byte[] authData) throws SAMException;

	/* Method to execute generateMAC command. */
	public byte[] generateMac(byte p1, byte[] data) throws SAMException;

	/* Method to execute verifyMAC command. */
	public void verifyMac(byte p1, byte[] data) throws SAMException;

	/* Method to execute changekeyPICC command. */
	public byte[] changeKeyPICC(int p1CardKeyNo, int p2SAMKeyEntry,
			int p3CardKeyVersion, int p4SAMKeyVersion, int authKeyNo,
			int authKeyVersion, byte[] data) throws SAMException;

	/* Method to execute two APDU combined with combinedWrite command. */
	public byte[] combinedWriteMfPlus(byte p1, byte[] data)
			throws SAMException;

	/* Method to execute two APDU combined with combinedRead command. */
	public byte[] combinedReadMfPlus(byte p1, byte[] data) throws SAMException;

	/* Method to execute authenticateMfPlusPart2 command. */
	public void authenticateMfPlusPart2(byte[] data) throws SAMException;

	/* Method to execute changeKeyMfPlusPart1 command. */
	public byte[] changeKeyMfPlusPart1(byte p1KeyNo, int p2SAMKeyEntry, int authKeyNo, int authKeyVersion, byte[] data) throws SAMException;

	/* Method to execute changeKeyMfPlusPart2 command. */
	public void changeKeyMfPlusPart2(byte[] data) throws SAMException;

	/* Execute authenticateMfPlusPart1 command. */
	public byte[] authenticateMfPlusPart1(byte p1KeyNo, int p2SAMKeyEntry, int authKeyNo, byte[] randomData, byte[] data) throws SAMException, IOException;

	/* This command is to dump Session Key (Allow configured Auth key to dump or not) */
	byte[] dumpSessionKey(byte authKeyNo) throws SAMException, IOException;

	/*
	 * Method to get the extSetFlag for p1 value of extset_param command
	 */
	byte getExtSetFlag(byte... flags);

	/*
	 * Method to get the piccAuthModeflag for p1 value of authenticatePICC command
	 */
	byte getPiccAuthModeFlag(byte... flags);

	/*
	 * Method to get the piccKeyCompMethodflag for p1 value of changeKeyPICC command.
	 */
	byte getPiccKeyCompMethod(byte... p2KeyCompMethod);

	/*
	 * Method to get the piccKeyConfigflag for p2 value of changeKeyPICC command.
	 */
	byte getPiccKeyConfig(byte p2KeyConfig, boolean isType);
}
