/*
 * Holds bit values for SAM command parameter bytes and words: key-update selectors, key-entry
 * settings, extended settings, authentication and key-change options, dump options and PKI
 * settings. Most entries are single-bit masks that combine with OR without overlap. A few are
 * multi-bit codes or zero values that add nothing when ORed in. The class keeps no state, and
 * SamUtils extends it to reach the constants unqualified.
 */
package com.ralvelor.nfclib.keystore.hardware;

class SamConstants {

    /**
     * The constructor is empty and protected, so a subclass such as SamUtils can extend the class.
     */
    protected SamConstants() {
    }

    /**
     * Each selector takes one bit of a byte, from 0x80 down to 0x01; updating versions A, B and C
     * together gives 0x80|0x40|0x20 = 0xE0. As a byte, 0x80 is -128, so mask it with 0xFF when
     * widening it to int.
     */
    public static final byte SAM_PROMAS_PARAM_UPDATE_KEY_VA = (byte) 0x80;
    public static final byte SAM_PROMAS_PARAM_UPDATE_KEY_VB = (byte) 0x40;
    public static final byte SAM_PROMAS_PARAM_UPDATE_KEY_VC = (byte) 0x20;

    public static final byte SAM_PROMAS_PARAM_UPDATE_DF_AID_KEYNO = (byte) 0x10;

    public static final byte SAM_PROMAS_PARAM_UPDATE_CEK = (byte) 0x08;
    public static final byte SAM_PROMAS_PARAM_UPDATE_KUC = (byte) 0x04;
    public static final byte SAM_PROMAS_PARAM_UPDATE_SET = (byte) 0x02;

    public static final byte SAM_PROMAS_PARAM_SEND_KEY_VERSIONS_SEPERATELY = (byte) 0x01;

    /**
     * These flags fill the high byte of a 16-bit settings word, and the type code and
     * ALLOW_DUMP_SESSION_KEY sit in the low byte. Because short is signed, 0x8000 is stored as
     * -32768 and sign-extends when promoted, so mask it with 0xFFFF to read it unsigned.
     */
    public static final short SAM_SET_PARAM_DISABLE_GENERATE_MAC = (short) 0x8000;
    public static final short SAM_SET_PARAM_DISABLE_VERIFY_MAC = (short) 0x4000;
    public static final short SAM_SET_PARAM_DISABLE_ENCRYPTION = (short) 0x2000;
    public static final short SAM_SET_PARAM_DISABLE_DECRYPTION = (short) 0x1000;
    public static final short SAM_SET_PARAM_DISABLE_CHANGE_KEY_PICC = (short) 0x0800;

    public static final short SAM_SET_PARAM_ENABLE_KEY_AS_LOCK_KEY = (short) 0x0400;
    public static final short SAM_SET_PARAM_DISABLE_KEY_ENTRY = (short) 0x0200;
    public static final short SAM_SET_PARAM_ENABLE_HOST_AUTH_KEY = (short) 0x0100;

    /**
     * The type values are multiples of 8 in bits 3 to 5, so they form one three-bit code rather
     * than separate flags. ORing two of them gives a third, e.g. 0x08|0x20 = 0x28, so only one
     * belongs in a word. Example word: 0x2000|0x20|0x01 = 0x2021.
     */
    public static final short SAM_SET_PARAM_TYPE_TDEA_STANDARD_32BIT_CRC_8BYTE_MAC = (byte) 0x30;
    public static final short SAM_SET_PARAM_TYPE_AES192_STANDARD = (byte) 0x28;
    public static final short SAM_SET_PARAM_TYPE_AES128_STANDARD = (byte) 0x20;
    public static final short SAM_SET_PARAM_TYPE_3TDEA_STANDARD = (byte) 0x18;
    public static final short SAM_SET_PARAM_TYPE_MIFARE = (byte) 0x10;
    public static final short SAM_SET_PARAM_TYPE_TDEA_STANDARD = (byte) 0x08;
    public static final short SAM_SET_PARAM_TYPE_TDEA_NATIVE_DESFIRE = (byte) 0x00;

    public static final short SAM_SET_PARAM_ALLOW_DUMP_SESSION_KEY = (byte) 0x01;

    /* extended paramters bits for SAM_EXTSET_PARAM_<xxx> */

    public static final byte SAM_EXTSET_PARAM_DIVERSIFICATION_RESTRICTION = (byte) 0x10;
    /**
     * HOST_CLASS is 0x00, so a byte without OFFLINE_CHANGE_CLASS (0x02) set reads as the host
     * class.
     */
    public static final byte SAM_EXTSET_PARAM_ALLOW_DUMP_SECRET_KEY = (byte) 0x08;
    public static final byte SAM_EXTSET_PARAM_OFFLINE_CHANGE_CLASS = (byte) 0x02;
    public static final byte SAM_EXTSET_PARAM_HOST_CLASS = (byte) 0x00;

    /**
     * NO_DIVERSIFY is 0 and DIVERSIFY is bit 0; the remaining options are single bits that combine
     * with it, e.g. DIVERSIFY | DIVERSIFY_USING_ONE_ENCRYPTION_ROUND = 0x09.
     */
    public static final byte SAM_AV1_AUTH_PARAM_NO_DIVERSIFY = (byte) 0x00;
    public static final byte SAM_AV1_AUTH_PARAM_DIVERSIFY = (byte) 0x01;
    public static final byte SAM_AV1_AUTH_PARAM_USE_LOGICAL_CHANNEL_FOR_CMAC_CALCULATION = (byte) 0x02;
    public static final byte SAM_AV1_AUTH_PARAM_USE_SECRET_KEY_FOR_CRYPTO = (byte) 0x04;
    public static final byte SAM_AV1_AUTH_PARAM_DIVERSIFY_USING_ONE_ENCRYPTION_ROUND = (byte) 0x08;
    public static final byte SAM_AV1_AUTH_PARAM_DIVERSIFY_USING_SAM_AV2_DIVERSIFICATION = (byte) 0x10;
    /* definition for AUTHENTICATE_PICC_AV1 */

    public static final byte SAM_PICC_AUTH_PARAM_NO_DIVERSIFY = (byte) 0x00;
    public static final byte SAM_PICC_AUTH_PARAM_DIVERSIFY = (byte) 0x01;

    public static final byte SAM_PICC_AUTH_PARAM_KEY_SELECTION_BY_DESFIRE_KEY_NUMBER = (byte) 0x02;

    public static final byte SAM_PICC_AUTH_PARAM_DIVERSIFY_USING_ONE_ENCRYPTION_ROUND = (byte) 0x08;
    public static final byte SAM_PICC_AUTH_PARAM_DIVERSIFY_USING_SAM_AV2_DIVERSIFICATION = (byte) 0x10;

    /* definition for CHANGE_KEY_PICC_AV1 and CHANGE_KEY_PICC_AV2 */
    public static final byte SAM_PICC_KEY_COMP_METHOD_KEY_IS_INVOLVE = (byte) 0x01;
    /**
     * Each composition option is a single bit from 0x01 to 0x20; diversifying both keys with one
     * encryption round each is 0x02|0x04|0x08|0x10 = 0x1E.
     */
    public static final byte SAM_PICC_KEY_COMP_NEW_KEY_DIVERSIFY = (byte) 0x02;
    public static final byte SAM_PICC_KEY_COMP_CURRENT_KEY_DIVERSIFY = (byte) 0x04;
    public static final byte SAM_PICC_KEY_COMP_NEW_KEY_ONE_ENCRYPTION_ROUND = (byte) 0x08;
    public static final byte SAM_PICC_KEY_COMP_CURRENT_KEY_ONE_ENCRYPTION_ROUND = (byte) 0x10;
    public static final byte SAM_PICC_KEY_COMP_DIVERSIFY_USING_AV2_MODE_KEY_DIV_METHOD = (byte) 0x20;

    /* definition for PICC_CREATE_AV1 and PICC_CREATE_AV2 DisableCryptoSettings*/

    public static final short SAM_DISABLE_CRYPTO_DISABLE_GENERATE_MAC = (byte) 0x00;
    public static final short SAM_DISABLE_CRYPTO_DISABLE_VERIFY_MAC = (byte) 0x00;
    public static final short SAM_DISABLE_CRYPTO_DISABLE_ENCRYPTION = (byte) 0x00;
    public static final short SAM_DISABLE_CRYPTO_DISABLE_DECRYPTION = (byte) 0x00;
    public static final short SAM_DISABLE_CRYPTO_DISABLE_PICC_CHANGE = (byte) 0x00;

    /* definition of bParamChangeKucEntry */
    public static final byte SAM_PARAM_CHANGE_KUCENTRY_PLAIN = (byte) 0x01;

    public static final byte SAM_EXCHANGE_DEFAULT = (byte) 0x00; // !< commands should set the receive and transmit frame chaining automatically
    public static final byte SAM_EXCHANGE_TXCHAINING = (byte) 0x01; // !< apply transmit frame chaining
    public static final byte SAM_EXCHANGE_RXCHAINING = (byte) 0x02; // !< apply receive frame chaining


    public static final byte SAM_UPDATE_LIMIT_MASK = (byte) 0x80;
    public static final byte SAM_UPDATE_KEYNO_CKUC_MASK = (byte) 0x40;
    public static final byte SAM_UPDATE_KEY_VCKUC_MASK = (byte) 0x20;

    public static final byte SAM_AV2_DUMP_SESSION_SET_DUMP_ENCIPHERED = (byte) 0x01;

    public static final byte SAM_AV1_DUMP_SESSION_SET_DUMP_ENCIPHERED = (byte) 0x01;
    /**
     * Logical channel n is encoded as n shifted left by one into bits 1 and 2, which leaves bit 0
     * for DUMP_ENCIPHERED; an enciphered dump on channel 3 is 0x06|0x01 = 0x07.
     */
    public static final byte SAM_AV1_DUMP_SESSION_SET_LOGICAL_CHANNEL_0 = (byte) 0x00;
    public static final byte SAM_AV1_DUMP_SESSION_SET_LOGICAL_CHANNEL_1 = (byte) 0x02;
    public static final byte SAM_AV1_DUMP_SESSION_SET_LOGICAL_CHANNEL_2 = (byte) 0x04;
    public static final byte SAM_AV1_DUMP_SESSION_SET_LOGICAL_CHANNEL_3 = (byte) 0x06;


    public static final byte SAM_AV2_DUMP_SECRET_SET_DUMP_ENCIPHERED = (byte) 0x01;
    public static final byte SAM_AV2_DUMP_SECRET_SET_DIVERSIFY = (byte) 0x02;

    /**
     * DEFAULT and KEY_ENTRY are both 0x00, so only SETTINGS_ONLY changes the parameter byte.
     */
    public static final byte SAM_AV2_PKI_IMPORT_KEY_DEFAULT = (byte) 0x00;
    public static final byte SAM_AV2_PKI_IMPORT_KEY_SETTINGS_ONLY = (byte) 0x01;
    public static final byte SAM_AV2_PKI_IMPORT_KEY_KEY_ENTRY = (byte) 0x00;

    /* extended settings parameter definition for KeyEntryPKISettings in COMMIT_TRANSACTION_AV2 */

    public static final short SAM_AV2_PKI_SET_INCLUDE_PRIVATE_KEY = (byte) 0x01;
    /**
     * Each PKI setting takes one bit from 0x01 to 0x40; they are declared short but cast from
     * byte, and since none reaches 0x80 each widens to the same positive value.
     */
    public static final short SAM_AV2_PKI_SET_ALLOW_PRIVATE_KEY_EXPORT = (byte) 0x02;
    public static final short SAM_AV2_PKI_SET_DISABLE_KEY_ENTRY = (byte) 0x04;
    public static final short SAM_AV2_PKI_SET_DISABLE_ENCRYPTION_HANDLING = (byte) 0x08;
    public static final short SAM_AV2_PKI_SET_DISABLE_SIGNATURE_HANDLING = (byte) 0x10;
    public static final short SAM_AV2_PKI_SET_ENABLE_UPDATE_KEY_ENTRIES = (byte) 0x20;
    public static final short SAM_AV2_PKI_SET_CRT_REPRESENTATION = (byte) 0x40;

    public static final byte SAM_AV2_COMBINED_READ_MFP_COMMAND = (byte) 0x00;
    public static final byte SAM_AV2_COMBINED_WRITE_MFP_COMMAND = (byte) 0x00;

    public static final byte SAM_AV2_AUTHENTICATE_MFP_MF_ENCIPHERED = (byte) 0x02;
    public static final byte SAM_AV2_AUTHENTICATE_MFP_NO_KDF = (byte) 0x00;




}
