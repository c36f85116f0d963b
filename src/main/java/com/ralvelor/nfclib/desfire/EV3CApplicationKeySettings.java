/*
 * Models the EV3C form of an application's key settings, adding a MIFARE Classic application-level
 * support flag to the inherited settings. Instances come from parseSettings, which decodes a
 * settings byte array into a fresh object, or from the nested Builder, whose build copies every
 * collected value onto a fresh object through package-private setters. toByteArray does the
 * reverse: it starts from the inherited EV2 encoding and appends a capabilities byte, and then key
 * set data, only when the matching flags are set. Builder range checks throw UsageException with
 * messages prepared once in a static initializer.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

public class EV3CApplicationKeySettings extends EV3ApplicationKeySettings {


    /**
     * Package-private empty instance that parseSettings and Builder.build fill in field by field.
     */
    EV3CApplicationKeySettings()
    {
        super();
    }

    public EV3CApplicationKeySettings(byte[] appKeySettingsArray)
    {
        super(appKeySettingsArray);
    }

    /**
     * Passes every raw byte unchanged to the superclass constructor, which decides how they are
     * decoded.
     */
    public EV3CApplicationKeySettings(byte applicationKeySettingsByte, byte isoFileIdentifierByte,byte maxKeysByte,byte keyTypeByte,byte keyVersionBytes,byte rollKeysSetAccessByte, byte capabilitiesByte)
    {
        super(applicationKeySettingsByte, isoFileIdentifierByte,maxKeysByte,keyTypeByte, keyVersionBytes,rollKeysSetAccessByte, capabilitiesByte);
    }

    public boolean isMifareClassicAppLevelSupportEnabled() {
        return mifareClassicAppLevelSupport;
    }

    /**
     * Package-private so that only code in this package, such as Builder.build, can switch the
     * flag after construction.
     */
    void setMifareClassicAppLevelSupport2(boolean mifareClassicAppLevelSupport) {
        this.mifareClassicAppLevelSupport = mifareClassicAppLevelSupport;
    }

    /**
     * Needs at least two bytes, or the array access throws ArrayIndexOutOfBoundsException; bytes
     * from index 2 to 5 are optional and each one is read only when the array reaches it. For
     * example, a first byte of 0x2B has a low nibble of 1011: settings changeable, master key
     * changeable, no authentication for file configuration data, authentication for file
     * management, and a key change access right of 2.
     */
    static EV3CApplicationKeySettings parseSettings(byte[] appKeySettingsArray) {
        EV3CApplicationKeySettings appKeySettings = new EV3CApplicationKeySettings();
        byte applicationKeySettingsByte = appKeySettingsArray[0];
        // Only the low nibble holds the flag bits; the high nibble is read separately below as the
        // key change access right.
        applicationKeySettingsByte = (byte) (applicationKeySettingsByte & 0x0f);
        if ((applicationKeySettingsByte&0x08) == 0x08) {
            appKeySettings.setAppKeySettingsChangeable(true);
        } else {
            appKeySettings.setAppKeySettingsChangeable(false);
        }
        if ((applicationKeySettingsByte&0x01) == 0x01) {
            appKeySettings.setAppMasterKeyChangeable(true);
        } else {
            appKeySettings.setAppMasterKeyChangeable(false);
        }
        // Inverted sense: a set bit means authentication is not required.
        if ((applicationKeySettingsByte&0x02) == 0x02) {
            appKeySettings.setAuthenticationRequiredForFileConfigurationData(false);
        } else {
            appKeySettings.setAuthenticationRequiredForFileConfigurationData(true);
        }
        if ((applicationKeySettingsByte&0x04) == 0x04) {
            appKeySettings.setAuthenticationRequiredForFileManagement(false);
        } else {
            appKeySettings.setAuthenticationRequiredForFileManagement(true);
        }
        // Shifts the high nibble down, so 0xE0 gives 14; the final mask drops the bits that sign
        // extension of a negative byte would add.
        appKeySettings.appKeyChangeAccessRight = (byte) (((appKeySettingsArray[0] & 0xf0) >> 4) & 0x0f);
        // The low nibble of the second byte is the key count, and the same byte is also passed to
        // parseKeyType.
        appKeySettings.setMaxNumberOfApplicationKeys(appKeySettingsArray[1] & 0x0f);
        appKeySettings.setKeyTypeOfApplicationKeys(parseKeyType(appKeySettingsArray[1]));
        appKeySettings.setIsoFileIdentifierPresent(false);
        if(appKeySettingsArray.length >= 3)
            appKeySettings.setActiveKeySetVersion(appKeySettingsArray[2]);

        if(appKeySettingsArray.length >= 4)
        {
            // A fourth byte is taken to mean that key sets are present, so the flag is set
            // together with the count.
            appKeySettings.setApplicationKeySets(true);
            appKeySettings.setNumberOfKeySets(appKeySettingsArray[3]);
        }
        if(appKeySettingsArray.length >= 5)
        {	
            appKeySettings.setMaxKeySize(appKeySettingsArray[4]);
        }
        if(appKeySettingsArray.length >= 6)
            appKeySettings.setRollKeysetAccessRight((byte) (appKeySettingsArray[5] & 0x07));
        return appKeySettings;

    }

    @Override
    public byte[] toByteArray() {
        // The second byte of the inherited encoding gets bit 0x10 whenever any capability flag is
        // set, marking that a capabilities byte follows.
        byte[] ret = super.toByteArrayEV2();
        boolean capabilitiesPresent = false;
        boolean keySetDataPresent = false;
        if (this.applicationCapabilityDataSet || this.applicationVCKeysSet || this.applicationKeySetsSet
                || this.appDeletionWithAppMasterKey || this.mifareClassicAppLevelSupport) {
            ret[1] |= (byte)0x10;
            capabilitiesPresent = true;
        }

        // Built on every call, but appended only when key sets are enabled. For example, active
        // version 1, three sets, maximum size 16 and roll right 0 give the bytes 01 03 10 00.
        byte[] applicationCapabilityData = new byte[] {(byte) activeKeySetVersion,(byte)numberOfKeySets,(byte)maxKeySize,rollKeysetAccessRight};

        // Bit layout: 0x10 app deletion with the master key, 0x08 MIFARE Classic support, 0x04
        // capability data, 0x02 VC keys, 0x01 key sets. With only key sets enabled, the byte is
        // 0x01.
        byte capabilitiesByte = 0x00;
        if (this.appDeletionWithAppMasterKey) {
            capabilitiesByte |= (byte)0x10;
        }
        if (this.mifareClassicAppLevelSupport) {
            capabilitiesByte |= (byte)0x08;
        }
        if (this.applicationCapabilityDataSet) {
            capabilitiesByte |= (byte)0x04;
        }
        if (this.applicationVCKeysSet) {
            capabilitiesByte |= (byte)0x02;
        }
        if (this.applicationKeySetsSet) {
            capabilitiesByte |= (byte)0x01;
            keySetDataPresent = true;
        }
        // With no flag set, the output is exactly the EV2 encoding with nothing appended.
        if (!capabilitiesPresent) {
            return ret;
        }
        // The key set data only follows the capabilities byte when key sets are enabled
        if (keySetDataPresent) {
            return CustomModules.getUtility().append(new byte[][]{ret, {capabilitiesByte}, applicationCapabilityData});
        }
        return CustomModules.getUtility().append(new byte[][]{ret, {capabilitiesByte}});
    }

    /**
     * Read by toByteArray and written by setMifareClassicAppLevelSupport2; parseSettings never
     * writes it, so parsed settings leave it false.
     */
    protected boolean mifareClassicAppLevelSupport;

    /**
     * Collects values through chained setters and produces an EV3CApplicationKeySettings only in
     * build; validation happens in the setters, so build itself throws nothing.
     */
    public static class Builder extends EV1ApplicationKeySettings.Builder
    {
        /**
         * The inherited overrides only narrow the return type to this Builder, so a chain can
         * continue into the EV3C setters below.
         */
        @Override
        public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable) {
            super.setAppMasterKeyChangeable(appMasterKeyChangeable);
            return this;
        }

        @Override
        public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequired) {
            super.setAuthenticationRequiredForDirectoryConfigurationData(authenticationRequired);
            return this;
        }

        @Override
        public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable) {
            super.setAppKeySettingsChangeable(appKeySettingsChangeable);
            return this;
        }

        @Override
        public Builder setAuthenticationRequiredForFileManagement(boolean authenticationRequired) {
            super.setAuthenticationRequiredForFileManagement(authenticationRequired);
            return this;
        }

        @Override
        public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight) {
            super.setAppKeyChangeAccessRight(appKeyChangeAccessRight);
            return this;
        }

        @Override
        public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys) {
            super.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            return this;
        }

        @Override
        public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent) {
            super.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            return this;
        }

        @Override
        public Builder setKeyTypeOfApplicationKeys(KeyType keyType) {
            super.setKeyTypeOfApplicationKeys(keyType);
            return this;
        }

        public Builder setApplicationCapabilityData(boolean applicationCapabilityData) {
            this.applicationCapabilityData = applicationCapabilityData;
            return this;
        }

        public Builder setApplicationVCKeys(boolean applicationVCKeys) {
            this.applicationVCKeys = applicationVCKeys;
            return this;
        }

        public Builder setApplicationKeySets(boolean applicationKeySets) {
            this.applicationKeySets = applicationKeySets;
            return this;
        }

        public Builder setActiveKeySetVersion(int activeKeySetVersion) {
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }


        /**
         * Sets the active keyset version, same as setActiveKeySetVersion.
         */

        public Builder setApplicationKeySetVersion(int activeKeySetVersion) {
            this.activeKeySetVersion = activeKeySetVersion;
            return this;
        }

        /**
         * The number of keysets of the application. It must be between 2 and 16.
         */

        public Builder setNumberOfKeySets(int numberOfKeySets) {
            // The bounds are inclusive: 2 and 16 pass, while 1 or 17 throws and leaves the earlier
            // value, default 2, in place.
            if(numberOfKeySets < 2 || numberOfKeySets > 16) {
                throw new UsageException(errorMessages[0]);
            }
            this.numberOfKeySets = numberOfKeySets;
            return this;
        }

        /**
         * The maximum size of an application key in bytes for the application which is restricted to a maximum value of 24.
         */
        
        public Builder setMaxKeySize(int maxKeySize) {
            // Only the upper bound is tested here: 24 is stored, and 25 throws with the second
            // message.
            if(maxKeySize > 24) {
                throw new UsageException(errorMessages[1]);
            }
            this.maxKeySize = maxKeySize;
            return this;
        }

        public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
            this.rollKeysetAccessRight = rollKeysetAccessRight;
            return this;
        }

        /**
         * Set it to true if Application capability data supported in the application.
         */
        private boolean applicationCapabilityData = false;
        /**
         * Set it to true if the application has VC keys.
         */
        private boolean applicationVCKeys = false;
        /**
         * Set it to true if application has keysets configuration support.
         */
        private boolean applicationKeySets = false;

        /**
         * The keyset version in the PICC that is active in the PICC in case of multiple application keysets.
         */
        private int activeKeySetVersion = 0;
        /**
         * The number of keysets of the application.
         */
        private int numberOfKeySets = 2;
        /**
         * The maximum size of an application key in bytes for the application.
         */
        private int maxKeySize = 24;

        /**
         * Access Rights to roll the keyset of the application.
         */
        private byte rollKeysetAccessRight = 0x00;

        /**
         * Both flags default to false and are copied by build onto the settings object, where
         * toByteArray turns them into capability bits 0x10 and 0x08.
         */
        private boolean appDeletionWithAppMasterKey = false, mifareClassicAppLevelSupport = false;
        private static final String[] errorMessages;

        // Decodes the error messages
        static {
            final String[] encoded = {"", ""};
            errorMessages = new String[encoded.length];
            for (int index = 0; index < encoded.length; index++) {
                final char[] chars = encoded[index].toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 58;
                            break;
                        case 1:
                            key = 84;
                            break;
                        case 2:
                            key = 76;
                            break;
                        case 3:
                            key = 119;
                            break;
                        default:
                            key = 48;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                errorMessages[index] = new String(chars).intern();
            }
        }

        public Builder setMifareClassicAppLevelSupport(boolean mifareClassicAppLevelSupport) {
            this.mifareClassicAppLevelSupport = mifareClassicAppLevelSupport;
            return this;
        }

        public Builder setAppDeletionWithAppMasterKey(boolean appDeletionWithAppMasterKey) {
            this.appDeletionWithAppMasterKey = appDeletionWithAppMasterKey;
            return this;
        }

        /**
         * Returns a new object on each call, so one builder can produce several independent
         * settings objects.
         */
        @Override
        public EV3CApplicationKeySettings build()
        {
            EV3CApplicationKeySettings appKeySettings = new EV3CApplicationKeySettings();
            appKeySettings.setApplicationVCKeys(applicationVCKeys);
            appKeySettings.setApplicationKeySets(applicationKeySets);
            appKeySettings.setApplicationCapabilityData(applicationCapabilityData);
            appKeySettings.setActiveKeySetVersion(activeKeySetVersion);
            appKeySettings.setNumberOfKeySets(numberOfKeySets);
            appKeySettings.setMaxKeySize(maxKeySize);
            appKeySettings.setRollKeysetAccessRight(rollKeysetAccessRight);

            // The builder's directory configuration flag is stored as the settings' file
            // configuration data flag.
            appKeySettings.setAuthenticationRequiredForFileConfigurationData(authenticationRequiredForDirectoryConfigurationData);
            appKeySettings.setAuthenticationRequiredForFileManagement(authenticationRequiredForFileManagement);
            appKeySettings.setAppKeySettingsChangeable(appKeySettingsChangeable);
            appKeySettings.setAppMasterKeyChangeable(appMasterKeyChangeable);
            appKeySettings.setAppKeyChangeAccessRight(appKeyChangeAccessRight);                        
            appKeySettings.setMaxNumberOfApplicationKeys(maxNumberOfApplicationKeys);
            appKeySettings.setIsoFileIdentifierPresent(isoFileIdentifierPresent);
            appKeySettings.setKeyTypeOfApplicationKeys(keyTypeOfApplicationKeys);

            // These two flags have no public setter on the settings class, so they go through the
            // package-private setters.
            appKeySettings.setAppDeletionWithAppMasterKey2(appDeletionWithAppMasterKey);
            appKeySettings.setMifareClassicAppLevelSupport2(mifareClassicAppLevelSupport);

            return appKeySettings;
        }
    }
}
