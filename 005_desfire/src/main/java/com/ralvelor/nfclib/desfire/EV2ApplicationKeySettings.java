/*
 * Extends the application key settings with an optional third byte of three flags, plus four
 * key-set parameters when key sets are enabled. The five-argument constructor decodes the first
 * two bytes through the parent and then reads the third byte. toByteArray appends the extra byte
 * and parameters to the parent's encoding. The nested Builder fills a fresh instance through
 * setters, including private ones that Java lets the nested class reach.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

public class EV2ApplicationKeySettings extends EV1ApplicationKeySettings{
    /**
     * Bit 4 of the third byte.
     */
    private boolean applicationCapabilityDataSet;
    /**
     * Bit 2 of the third byte.
     */
    private boolean applicationVCKeysSet;
    /**
     * Bit 1 of the third byte; it also controls whether the four key-set fields below are decoded
     * and encoded.
     */
    private boolean applicationKeySetsSet;
    /**
     * This field and the three after it stay 0 unless decoded with key sets enabled or set by the
     * Builder.
     */
    private int applicationKeySetVersion;
    private int numberOfKeySets;
    private int maxKeySize;
    private byte rollKeysetAccessRight;

    public boolean isApplicationCapabilityDataSet() {
        return applicationCapabilityDataSet;
    }

    void setApplicationCapabilityDataSet(boolean applicationCapabilityDataSet) {
        this.applicationCapabilityDataSet = applicationCapabilityDataSet;
    }

    public boolean isApplicationVCKeysSet() {
        return applicationVCKeysSet;
    }

    void setApplicationVCKeysSet(boolean applicationVCKeysSet) {
        this.applicationVCKeysSet = applicationVCKeysSet;
    }

    public boolean isApplicationKeySetsSet() {
        return applicationKeySetsSet;
    }

    void setApplicationKeySetsSet(boolean applicationKeySetsSet) {
        this.applicationKeySetsSet = applicationKeySetsSet;
    }

    public int getApplicationKeySetVersion() {
        return applicationKeySetVersion;
    }

    /**
     * Private setters are used only by the nested Builder.
     */
    private void setApplicationKeySetVersion(int applicationKeySetVersion) {
        this.applicationKeySetVersion = applicationKeySetVersion;
    }

    public int getNumberOfKeySets() {
        return numberOfKeySets;
    }

    private void setNumberOfKeySets(int numberOfKeySets) {
        this.numberOfKeySets = numberOfKeySets;
    }

    public int getMaxKeySize() {
        return maxKeySize;
    }

    private void setMaxKeySize(int maxKeySize) {
        this.maxKeySize = maxKeySize;
    }

    public byte getRollKeysetAccessRight() {
        return rollKeysetAccessRight;
    }

    private void setRollKeysetAccessRight(byte rollKeysetAccessRight) {
        this.rollKeysetAccessRight = rollKeysetAccessRight;
    }

    /**
     * A two-byte input leaves all three flags false. The four trailing arguments are stored only
     * when bit 1 of the third byte is set and are ignored otherwise. Example: a third byte of 0x05
     * sets capability data and key sets and copies the four arguments.
     */
    public EV2ApplicationKeySettings(byte[] keySettings, byte applicationKeySetVersion, byte numberOfKeySets, byte maxKeySize, byte rollKeysetAccessRight) {
        super(keySettings);
        int applicationSettings = 0;
        if(keySettings.length>2) {
            // Widened to int; sign extension does not affect the low three bits tested below.
            applicationSettings = keySettings[2];
        }
        if((applicationSettings & 4)==4){
            applicationCapabilityDataSet = true;
        }
        if((applicationSettings & 2)==2){
            applicationVCKeysSet = true;
        }
        if((applicationSettings & 1)==1){
            applicationKeySetsSet = true;
            this.applicationKeySetVersion = applicationKeySetVersion;
            this.numberOfKeySets = numberOfKeySets;
            this.maxKeySize = maxKeySize;
            this.rollKeysetAccessRight = rollKeysetAccessRight;
        }
    }

    /**
     * Decodes only the parent's two bytes, so all EV2 flags stay false and the key-set fields stay
     * zero.
     */
    public EV2ApplicationKeySettings(byte[] keySettings) {
        super(keySettings);
    }

    /**
     * Used only by the Builder, which sets every field itself.
     */
    private EV2ApplicationKeySettings(){

    }

    /**
     * Output is the parent's two bytes plus the settings byte, and with key sets four more bytes:
     * three or seven bytes in total.
     */
    @Override
    public byte[] toByteArray() {
        byte[] byteArray = super.toByteArray();
        byte applicationSettings = 0;
        // Bit 0x10 of the second byte marks that at least one EV2 flag is set. With no flag it
        // stays clear, though a zero settings byte is still appended.
        if(isApplicationCapabilityDataSet() || isApplicationVCKeysSet() || isApplicationKeySetsSet()){
            byteArray[1] |= 0x10;
        }

        // The int fields are truncated to their low eight bits by the casts.
        byte[] applicationSettingsArray = new byte[] {(byte)applicationKeySetVersion, (byte)numberOfKeySets, (byte)maxKeySize, rollKeysetAccessRight};
        if(isApplicationCapabilityDataSet()){
            applicationSettings |= 4;
        }
        if(isApplicationVCKeysSet()){
            applicationSettings |= 2;
        }
        // Example: capability data and key sets, with version 1, 2 sets, size 16 and roll right
        // 0x00, set bit 0x10 in the second byte. They then pass settings byte 0x05 followed by
        // {0x01, 0x02, 0x10, 0x00} to append, in that order.
        if(isApplicationKeySetsSet()){
            applicationSettings |= 1;
            byteArray = CustomModules.getUtility().append(byteArray,new byte[]{applicationSettings},applicationSettingsArray);
            return byteArray;
        }

        byteArray = CustomModules.getUtility().append(byteArray,new byte[]{applicationSettings});
        return byteArray;
    }

    /**
     * Adds the EV2 fields to the parent builder's defaults; every new field defaults to false or
     * zero.
     */
    public static class Builder extends EV1ApplicationKeySettings.Builder {
        private boolean applicationCapabilityData;
        private boolean applicationVCKeys;
        private boolean applicationKeySets;
        private int applicationKeySetVersion;
        private int numberOfKeySets;
        private int maxKeySize;
        private byte rollKeysetAccessRight;

        public Builder() {
            super();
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

        public Builder setApplicationKeySetVersion(int applicationKeySetVersion) {
            this.applicationKeySetVersion = applicationKeySetVersion;
            return this;
        }

        public Builder setNumberOfKeySets(int numberOfKeySets) {
            this.numberOfKeySets = numberOfKeySets;
            return this;
        }

        public Builder setMaxKeySize(int maxKeySize) {
            this.maxKeySize = maxKeySize;
            return this;
        }

        public Builder setRollKeysetAccessRight(byte rollKeysetAccessRight) {
            this.rollKeysetAccessRight = rollKeysetAccessRight;
            return this;
        }

        @Override
        public EV2ApplicationKeySettings build(){
            EV2ApplicationKeySettings applicationKeySettings = new EV2ApplicationKeySettings();
            applicationKeySettings.setApplicationVCKeysSet(this.applicationVCKeys);
            applicationKeySettings.setApplicationKeySetsSet(this.applicationKeySets);
            applicationKeySettings.setApplicationCapabilityDataSet(this.applicationCapabilityData);
            applicationKeySettings.setApplicationKeySetVersion(this.applicationKeySetVersion);
            applicationKeySettings.setNumberOfKeySets(this.numberOfKeySets);
            applicationKeySettings.setMaxKeySize(this.maxKeySize);
            applicationKeySettings.setRollKeysetAccessRight(this.rollKeysetAccessRight);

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
    }
}
