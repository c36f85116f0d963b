/*
 * Decodes and encodes the low four bits of a PICC key-settings byte as four booleans. The byte
 * constructor reads the bits into the fields through the package-private setters, toByteArray
 * packs them back into a one-byte array, and Builder fills a new instance through the same
 * setters. Two bits are inverted: a set 0x04 or 0x02 bit makes the matching authentication flag
 * false. Each setter's name differs from the field it assigns, so its effect is given by that
 * field.
 */
package com.ralvelor.nfclib.desfire;

public class EV1PICCKeySettings extends EV1KeySettings {
	
	private boolean piccMasterKeyChangeable;

	private boolean authenticationRequiredForDirectoryConfigurationData;
	
	private boolean authenticationRequiredForApplicationManagement;
	
	private boolean piccKeySettingsChangeable;
	
	public boolean isAuthenticationRequiredForApplicationManagement() {
		return authenticationRequiredForApplicationManagement;
	}

	/**
	 * Despite its name, stores the application-management authentication flag, which toByteArray
	 * encodes as a cleared 0x04 bit.
	 */
	void setPiccMasterKeyChangeable2(boolean authenticationRequiredForApplicationManagement) {
		this.authenticationRequiredForApplicationManagement = authenticationRequiredForApplicationManagement;
	}

	public boolean isPiccKeySettingsChangeable() {
		return piccKeySettingsChangeable;
	}

	void setPiccKeySettingsChangeable2(boolean piccKeySettingsChangeable) {
		this.piccKeySettingsChangeable = piccKeySettingsChangeable;
	}

	public boolean isAuthenticationRequiredForDirectoryConfigurationData() {
		return authenticationRequiredForDirectoryConfigurationData;
	}

	void setAuthenticationRequiredForDirectoryConfigurationData2(boolean authenticationRequiredForDirectoryConfigurationData) {
		this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
	}

	public boolean isPiccMasterKeyChangeable() {
		return piccMasterKeyChangeable;
	}

	/**
	 * Despite its name, stores the master-key-changeable flag, encoded as bit 0x01.
	 */
	void setAuthenticationRequiredForApplicationManagement2(boolean piccMasterKeyChangeable) {
		this.piccMasterKeyChangeable = piccMasterKeyChangeable;
	}
	
	/**
	 * Leaves all four flags false; Builder.build then assigns each one.
	 */
	protected EV1PICCKeySettings() { }
	
	/**
	 * Example: 0x0B sets key settings changeable and master key changeable, marks application
	 * management as requiring authentication and directory data as not, and toByteArray returns
	 * 0x0B again.
	 */
	public EV1PICCKeySettings(byte val) {
		 // Only the low nibble is read, so 0xFB decodes the same as 0x0B.
		 byte temp = (byte) (0x0F & val);
            if ((temp & 0x08) == 0x08) {
                setPiccKeySettingsChangeable2(true);
            } else {
                setPiccKeySettingsChangeable2(false);
            }
            if ((temp & 0x01) == 0x01) {
                setAuthenticationRequiredForApplicationManagement2(true);
            } else {
                setAuthenticationRequiredForApplicationManagement2(false);
            }
            // a set bit means no authentication is required
            if ((temp & 0x04) == 0x04) {
                setPiccMasterKeyChangeable2(false);
            } else {
                setPiccMasterKeyChangeable2(true);
            }
            if ((temp & 0x02) == 0x02)
                setAuthenticationRequiredForDirectoryConfigurationData2(false);
            else
                setAuthenticationRequiredForDirectoryConfigurationData2(true);
		
	}

	
	/**
	 * Bits not tied to a flag stay zero, so the single byte never exceeds 0x0F.
	 */
	@Override
	public byte[] toByteArray() {
		byte val = 0;
			if(isPiccKeySettingsChangeable())val |= 0x08;

			if(isPiccMasterKeyChangeable())val |= 0x01;

			if(!isAuthenticationRequiredForApplicationManagement())val |= 0x04;

			if(!isAuthenticationRequiredForDirectoryConfigurationData())val |= 0x02;
		
		byte[] temp = new byte[1];
		temp[0] = val;
		return temp;
		
	}
	
	public static class Builder {
		
		/**
		 * All four flags default to true, which build and toByteArray encode as 0x09.
		 */
		protected boolean piccMasterKeyChangeable = true;
				
		protected boolean authenticationRequiredForDirectoryConfigurationData = true;
		
		protected boolean authenticationRequiredForApplicationManagement = true;
		
		protected boolean piccKeySettingsChangeable = true;
		
		public Builder setPiccMasterKeyChangeable(
				boolean piccMasterKeyChangeable) {
			this.piccMasterKeyChangeable = piccMasterKeyChangeable;
			return this;
		}

		public Builder setAuthenticationRequiredForDirectoryConfigurationData(
				boolean authenticationRequiredForDirectoryConfigurationData) {
			this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
			return this;
		}

		public Builder setPiccKeySettingsChangeable(
				boolean piccKeySettingsChangeable) {
			this.piccKeySettingsChangeable = piccKeySettingsChangeable;
			return this;
		}

		public Builder setAuthenticationRequiredForApplicationManagement(
				boolean authenticationRequiredForApplicationManagement) {
			this.authenticationRequiredForApplicationManagement = authenticationRequiredForApplicationManagement;
			return this;
		}

		public EV1PICCKeySettings build() {
			
			// Each builder field reaches the setter that assigns the same-named field, whatever
			// that setter is called.
			EV1PICCKeySettings pcc = new EV1PICCKeySettings();
			pcc.setPiccMasterKeyChangeable2(authenticationRequiredForApplicationManagement);
			pcc.setAuthenticationRequiredForDirectoryConfigurationData2(
					authenticationRequiredForDirectoryConfigurationData);
			pcc.setPiccKeySettingsChangeable2(piccKeySettingsChangeable);
			pcc.setAuthenticationRequiredForApplicationManagement2(piccMasterKeyChangeable);
			return pcc;
		}

	}
}
