/*
 * Holds the card-level master key settings as four flags and converts them to and from their
 * one-byte form. The byte constructor decodes the low nibble, and toByteArray encodes the flags
 * back into one byte with the high nibble zero. The nested Builder fills a blank instance through
 * the final package-private setters.
 */
package com.ralvelor.nfclib.desfire;

/**
 * This class should be used to configure EV1 PICC key settings
 * You can create a copy of new instance of EV1PICCKeySettings object using Builder as below :<br>   
 *     <code>EV1PICCKeySettings piccKeySettings = new EV1PICCKeySettings.Builder().setPiccMasterKeyChangeable(true).build();</code>
 */
public class EV1PICCKeySettings extends EV1KeySettings
{
    private boolean piccMasterKeyChangeable;
    private boolean authenticationRequiredForDirectoryConfigurationData;
    private boolean authenticationRequiredForApplicationManagement;
    private boolean piccKeySettingsChangeable;
    
    public boolean isAuthenticationRequiredForApplicationManagement() {
        return this.authenticationRequiredForApplicationManagement;
    }

    /**
     * Package-private and final; Builder.build uses this and the other suffixed setters to fill a
     * blank instance.
     */
    final void setAuthenticationRequiredForApplicationManagement2(boolean authenticationRequiredForApplicationManagement) {
        this.authenticationRequiredForApplicationManagement = authenticationRequiredForApplicationManagement;
    }

    public boolean isPiccKeySettingsChangeable() {
        return this.piccKeySettingsChangeable;
    }

    final void setPiccKeySettingsChangeable2(boolean piccKeySettingsChangeable) {
        this.piccKeySettingsChangeable = piccKeySettingsChangeable;
    }

    public boolean isAuthenticationRequiredForDirectoryConfigurationData() {
        return this.authenticationRequiredForDirectoryConfigurationData;
    }

    final void setAuthenticationRequiredForDirectoryConfigurationData2(boolean authenticationRequiredForDirectoryConfigurationData) {
        this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
    }

    public boolean isPiccMasterKeyChangeable() {
        return this.piccMasterKeyChangeable;
    }

    final void setPiccMasterKeyChangeable2(boolean piccMasterKeyChangeable) {
        this.piccMasterKeyChangeable = piccMasterKeyChangeable;
    }

    /**
     * Leaves all four flags false, which toByteArray encodes as 0x06, since both authentication
     * bits are then set.
     */
    protected EV1PICCKeySettings() {
    }

    /**
     * The upper nibble is ignored: 0xF9 and 0x09 both decode to settings and master key
     * changeable, with authentication required for application management and for directory data.
     */
    public EV1PICCKeySettings(byte keySettings)
    {
        byte temp = (byte)(keySettings & 0x0F);

        if ((temp & 0x08) == 0x08) {
            this.piccKeySettingsChangeable = true;
        } else {
            this.piccKeySettingsChangeable = false;
        }

        if ((temp & 0x01) == 0x01) {
            this.piccMasterKeyChangeable = true;
        } else {
            this.piccMasterKeyChangeable = false;
        }

        // Bit 2 set means application management needs no authentication, so the flag is its
        // inverse; bit 1 works the same way for directory data.
        if ((temp & 0x04) == 0x04) {
            this.authenticationRequiredForApplicationManagement = false;
        } else {
            this.authenticationRequiredForApplicationManagement = true;
        }

        if ((temp & 0x02) == 0x02) {
            this.authenticationRequiredForDirectoryConfigurationData = false;
        } else {
            this.authenticationRequiredForDirectoryConfigurationData = true;
        }
    }

    @Override
    public byte[] toByteArray() {
        // Mirror of the constructor: bit 3 for settings changeable, bit 0 for master key
        // changeable, and bits 2 and 1 set only when authentication is not required.
        byte[] accessRights = new byte[1];
        byte temp = 0;
        if (isPiccKeySettingsChangeable()) {
            temp = 0x08;
        }

        if (isPiccMasterKeyChangeable()) {
            temp = (byte)(temp | (byte)0x01);
        }

        if (!isAuthenticationRequiredForApplicationManagement()) {
            temp = (byte)(temp | (byte)0x04);
        }

        if (!isAuthenticationRequiredForDirectoryConfigurationData()) {
            temp = (byte)(temp | (byte)0x02);
        }

        accessRights[0] = temp;
        return accessRights;
    }
    
    /**
     * Builder class for creating {@link EV1PICCKeySettings}.
     * 
     */
    public static class Builder {
        /**
         * All defaults are true, so an unmodified builder yields settings that encode as 0x09.
         */
        private boolean piccMasterKeyChangeable = true;
        private boolean authenticationRequiredForDirectoryConfigurationData = true;
        private boolean authenticationRequiredForApplicationManagement = true;
        private boolean piccKeySettingsChangeable = true;

        public Builder setPiccMasterKeyChangeable(boolean piccMasterKeyChangeable) {
            this.piccMasterKeyChangeable = piccMasterKeyChangeable;
            return this;
        }

        public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData) {
            this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
            return this;
        }

        public Builder setPiccKeySettingsChangeable(boolean piccKeySettingsChangeable) {
            this.piccKeySettingsChangeable = piccKeySettingsChangeable;
            return this;
        }

        public Builder setAuthenticationRequiredForApplicationManagement(boolean authenticationRequiredForApplicationManagement) {
            this.authenticationRequiredForApplicationManagement = authenticationRequiredForApplicationManagement;
            return this;
        }

        /**
         * Each call returns a new instance, filled through the final setters.
         */
        public EV1PICCKeySettings build() {
            EV1PICCKeySettings piccKeySettingObj = new EV1PICCKeySettings();
            piccKeySettingObj.setAuthenticationRequiredForApplicationManagement2(this.authenticationRequiredForApplicationManagement);
            piccKeySettingObj.setAuthenticationRequiredForDirectoryConfigurationData2(this.authenticationRequiredForDirectoryConfigurationData);
            piccKeySettingObj.setPiccKeySettingsChangeable2(this.piccKeySettingsChangeable);
            piccKeySettingObj.setPiccMasterKeyChangeable2(this.piccMasterKeyChangeable);
            return piccKeySettingObj;
        }
    }
}
