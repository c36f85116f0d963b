/*
 * Holds the access rules for an application's keys and converts them to and from a two-byte form.
 * The byte-array constructor decodes a received pair, toByteArray encodes the current fields, and
 * the nested Builder fills a fresh instance through the package-private setters. The first byte
 * packs four flag bits in its low nibble and the key-change access right in its high nibble. The
 * second byte packs the key count in its low nibble, with key-type and ISO identifier bits above
 * it. Decoding reads only the key count from the second byte, so key type and ISO flag come from
 * the Builder or the setters.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;

/**
 * This class contains different properties of applications key Settings.
 */
public class EV1ApplicationKeySettings extends EV1KeySettings {
    /**
     * Encoded as bit 0x01 of the first byte.
     */
    private boolean appMasterKeyChangeable;
    /**
     * Stored inverted: true means bit 0x02 of the first byte is clear.
     */
    private boolean authenticationRequiredForFileConfigurationData;
    /**
     * Stored inverted: true means bit 0x04 of the first byte is clear.
     */
    private boolean authenticationRequiredForFileManagment;
    /**
     * Encoded as bit 0x08 of the first byte.
     */
    private boolean  appKeySettingsChangeable;
    /**
     * Held as the high nibble of the first byte; toByteArray ORs it into the flags unmasked, so
     * any low bits set here would also set flag bits.
     */
    private byte appKeyChangeAccessRight;
    /**
     * Low nibble of the second byte; the Builder limits it to 0 through 14.
     */
    private int maxNumberOfApplicationKeys;
    /**
     * Encoded as bit 0x20 of the second byte; the byte-array constructor always sets it false.
     */
    private boolean isoFileIdentifierPresent;
    /**
     * Selects the top bits of the second byte in toByteArray; UNKNOWN adds none.
     */
    private KeyType keyTypeOfApplicationKeys = KeyType.UNKNOWN;

    public boolean isAppMasterKeyChangeable() {
        return appMasterKeyChangeable;
    }

    /**
     * Setters are package-private, so code outside the package changes an instance only through
     * the Builder or the byte-array constructor.
     */
    void setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
        this.appMasterKeyChangeable = appMasterKeyChangeable;
    }

    public boolean isAuthenticationRequiredForFileConfigurationData() {
        return authenticationRequiredForFileConfigurationData;
    }

    void setAuthenticationRequiredForFileConfigurationData(
            boolean authenticationRequiredForFileConfigurationData) {
        this.authenticationRequiredForFileConfigurationData = authenticationRequiredForFileConfigurationData;
    }

    public boolean isAuthenticationRequiredForFileManagment() {
        return authenticationRequiredForFileManagment;
    }

    void setAuthenticationRequiredForFileManagment(
            boolean authenticationRequiredForFileManagment) {
        this.authenticationRequiredForFileManagment = authenticationRequiredForFileManagment;
    }

    public boolean isAppKeySettingsChangeable() {
        return appKeySettingsChangeable;
    }

    void setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
        this.appKeySettingsChangeable = appKeySettingsChangeable;
    }

    public byte getAppKeyChangeAccessRight() {
        return appKeyChangeAccessRight;
    }

    void setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
        this.appKeyChangeAccessRight = appKeyChangeAccessRight;
    }

    public int getMaxNumberOfApplicationKeys() {
        return maxNumberOfApplicationKeys;
    }

    void setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
        this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
    }

    public boolean isIsoFileIdentifierPresent() {
        return isoFileIdentifierPresent;
    }

    void setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
        this.isoFileIdentifierPresent = isoFileIdentifierPresent;
    }

    public KeyType getKeyTypeOfApplciationKeys() {
        return keyTypeOfApplicationKeys;
    }

    void setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys) {
        this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
    }

    /**
     * Constructs new application key settings object.
     */
    EV1ApplicationKeySettings() {

    }

    /**
     * Needs at least two bytes, or indexing throws ArrayIndexOutOfBoundsException. Example: {0x2B,
     * 0x05} has low nibble 0x0B. Settings and master key are changeable, file management needs
     * authentication (0x04 clear), configuration data does not (0x02 set), the access right is
     * 0x20 and there are five keys.
     */
    public EV1ApplicationKeySettings(byte[] keySettings){
        // Masking keeps only the low nibble, so the access right bits cannot affect the flag tests
        // below.
        byte keySettingsAccessRights = (byte) (0x0F & keySettings[0]);
        if((keySettingsAccessRights & 0x08)==0x08){
            setAppKeySettingsChangeable(true);
        }else{
            setAppKeySettingsChangeable(false);
        }
        
        if((keySettingsAccessRights & 0x01)==0x01){
            setAppMasterKeyChangeable(true);
        }else{
            setAppMasterKeyChangeable(false);
        }
        
        // The two authentication bits have inverted sense: a set bit means no authentication is
        // required.
        if((keySettingsAccessRights & 0x04)==0x04){
            setAuthenticationRequiredForFileManagment(false);
        }else{
            setAuthenticationRequiredForFileManagment(true);
        }
        
        if((keySettingsAccessRights & 0x02)==0x02){
            setAuthenticationRequiredForFileConfigurationData(false);
        }else{
            setAuthenticationRequiredForFileConfigurationData(true);
        }
        
        // Kept in place as the high nibble rather than shifted down, so toByteArray can OR it
        // straight back.
        setAppKeyChangeAccessRight((byte) (0xF0 & keySettings[0]));
        // Only the low four bits count the keys; a second byte of 0x85 yields 5, and its upper
        // bits are not decoded.
        setMaxNumberOfApplicationKeys((int) (keySettings[1] & 0x0F));
        // Key type and ISO flag are reset to defaults rather than read from the input.
        setKeyTypeOfApplicationKeys(KeyType.UNKNOWN);
        setIsoFileIdentifierPresent(false);
    }

    /**
     * Rebuilds the two bytes from the fields. With Builder defaults the result is {0x0F, 0x01}:
     * flags 0x08|0x01|0x04|0x02, access right 0x00, and one 2-key 3DES key without an ISO
     * identifier.
     */
    @Override
    public byte[] toByteArray() {
        byte keySettingsAccessRights = (byte)0x00;

        if(isAppKeySettingsChangeable()) {
            keySettingsAccessRights |= 0x08;
        }
        
        if(isAppMasterKeyChangeable()) {
            keySettingsAccessRights |= 0x01;
        }

        // The byte starts at zero, so the clearing branches only keep these bits at zero; a set
        // bit means no authentication.
        if(isAuthenticationRequiredForFileManagment()) {
            keySettingsAccessRights &= 0xFB;
        }else {
            keySettingsAccessRights |= 0x04;
        }
        
        if(isAuthenticationRequiredForFileConfigurationData()) {
            keySettingsAccessRights &= 0xFD;
        }else {
            keySettingsAccessRights |= 0x02;
        }
        
        byte maxKeys = 0x00;
        
        // A null key type makes this switch throw NullPointerException, and constants not listed
        // leave the top bits zero. Example: AES128 with an ISO identifier and five keys gives
        // 0x80|0x20|0x05 = 0xA5.
        switch(getKeyTypeOfApplciationKeys()) {
        case THREE_KEY_THREEDES:
        	maxKeys |= (byte) (0x40);
        	break;
        case THREEDES :
        case TWO_KEY_THREEDES:
        	maxKeys |= (byte) (0x00);
        	break;
        case AES128:
        	maxKeys |= (byte) (0x80);
        	break;
        case UNKNOWN:
        	maxKeys |= (byte) (0x00);
        	break;
        }
        
        if(isIsoFileIdentifierPresent()) {
            maxKeys |= (byte) (0x20);
        }
        
        // The count is ORed unshifted into the low nibble; values above 15 would spill into the
        // type and ISO bits, which the Builder's 0 to 14 check prevents.
        maxKeys=(byte) (maxKeys | getMaxNumberOfApplicationKeys());

        byte[] byteArray = new byte[2];
        // The access right's high nibble joins the flag nibble to form the first byte.
        byteArray[0] = (byte) (getAppKeyChangeAccessRight() | keySettingsAccessRights);
        byteArray[1] = maxKeys;
        return byteArray;
    }

    /**
     * Collects settings over the defaults and produces an instance via build; each setter returns
     * the builder for chaining. Fields are protected so the EV2 builder can read them.
     */
    public static class Builder {
        protected boolean appMasterKeyChangeable;
        protected boolean authenticationRequiredForDirectoryConfigurationData;
        protected boolean authenticationRequiredForApplicationManagment;
        protected boolean  appKeySettingsChangeable;
        protected byte appKeyChangeAccessRight;
        protected int maxNumberOfApplicationKeys;
        protected boolean isoFileIdentifierPresent;
        protected KeyType keyTypeOfApplicationKeys;

        /**
         * Defaults give a changeable master key and changeable settings, no authentication for
         * either operation, access right 0x00, one key of type TWO_KEY_THREEDES and no ISO
         * identifier.
         */
        public Builder() {
            //Set defaults
            this.appMasterKeyChangeable = true;
            this.authenticationRequiredForDirectoryConfigurationData = false;
            this.authenticationRequiredForApplicationManagment = false;
            this.appKeySettingsChangeable = true;
            this.appKeyChangeAccessRight = 0x00;
            this.maxNumberOfApplicationKeys = 1;
            this.isoFileIdentifierPresent = false;
            this.keyTypeOfApplicationKeys = KeyType.TWO_KEY_THREEDES;
        }

        public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
            this.appMasterKeyChangeable = appMasterKeyChangeable;
            return this;
        }

        public Builder setAuthenticationRequiredForDirectoryConfigurationData(
                boolean authenticationRequiredForDirectoryConfigurationData) {
            this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
            return this;
        }

        public Builder setAppKeySettingsChangealbe(boolean  appKeySettingsChangeable) {
            this.appKeySettingsChangeable = appKeySettingsChangeable;
            return this;
        }

        public Builder setAuthenticationRequiredForApplicationManagment(
                boolean authenticationRequiredForApplicationManagment) {
            this.authenticationRequiredForApplicationManagment = authenticationRequiredForApplicationManagment;
            return this;
        }

        public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
            this.appKeyChangeAccessRight = appKeyChangeAccessRight;
            return this;
        }

        public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
            // Rejects counts outside 0 to 14 with InvalidArgumentException, so the count always
            // fits the low nibble of the second byte.
            if((maxNumberOfApplicationKeys>14) || (maxNumberOfApplicationKeys < 0)) {
                throw new InvalidArgumentException(errorMessage);
            }
            this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
            return this;
        }

        public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
            this.isoFileIdentifierPresent = isoFileIdentifierPresent;
            return this;
        }

        public Builder setKeyTypeOfApplciationKeys(KeyType keyTypeOfApplicationKeys) {
            this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
            return this;
        }

        /**
         * Builder field names differ from the result's. Application management maps to file
         * management, and directory configuration data maps to file configuration data. Values are
         * copied unchecked, except the key count checked in its setter.
         */
        public EV1ApplicationKeySettings build() {
            EV1ApplicationKeySettings applicationKeySettings = new EV1ApplicationKeySettings();
            applicationKeySettings.setAuthenticationRequiredForFileManagment(this.authenticationRequiredForApplicationManagment);
            applicationKeySettings.setAuthenticationRequiredForFileConfigurationData(this.authenticationRequiredForDirectoryConfigurationData);
            applicationKeySettings.setAppKeySettingsChangeable(this.appKeySettingsChangeable);
            applicationKeySettings.setAppMasterKeyChangeable(this.appMasterKeyChangeable);
            applicationKeySettings.setAppKeyChangeAccessRight(this.appKeyChangeAccessRight);
            applicationKeySettings.setMaxNumberOfApplicationKeys(this.maxNumberOfApplicationKeys);
            applicationKeySettings.setIsoFileIdentifierPresent(this.isoFileIdentifierPresent);
            applicationKeySettings.setKeyTypeOfApplicationKeys(this.keyTypeOfApplicationKeys);
            return applicationKeySettings;
        }

        /**
         * Message for the key-count check, built once when the class initialises.
         */
        private static final String errorMessage;

        static {
            // XOR-obfuscated message text
            char[] chars = "".toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The XOR key for each character cycles through five values according to its
                // position modulo 5.
                switch (i % 5) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 103;
                        break;
                    case 2:
                        key = 60;
                        break;
                    case 3:
                        key = 48;
                        break;
                    default:
                        key = 17;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            // Interned so that equal message strings share one instance.
            errorMessage = new String(chars).intern();
        }
	}

}
