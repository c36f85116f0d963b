package com.ralvelor.nfclib.desfire;

public class EV3CMFCMappingFileSettings {
	
	private int fileNumber;
	private boolean secondaryApplicationIndicator;
	private boolean updateKeyAEnabled;
	private boolean updateAccessConditionsEnabled;
	private boolean updateKeyBEnabled;
	private boolean commandRestoreEnabled;
	private boolean mapDataBlocksEnabled;
	private boolean mapSectorTrailersEnabled;
	private byte fileOptionByte;
	private int restoreSourceFileNo;

	

	/**
     * Returns the file no of the file on which the setings are applied
     * @return fileNumber field, which encodes the file number on which the settings are applied
     */
    public int getFileNumber() {
		return fileNumber;
	}
	
    /**
     * Sets the file number on which the settings are applied
     * @param fileNumber -Identity of the MIFARE Classic mapping file on which the configurations needs to be stored
     */
	public void setFileNumber(int fileNumber) {
		this.fileNumber = fileNumber;
	}

	/**
	 * Returns the feature file option byte, which encodes in it the below features of the MIFARE Classic emulation
     * <li> i)Mapping of Sector Trailers</li>
	 * <li>ii)updateKeyA/KeyB</li>
	 * <li>iii)UpdateAccessConditions</li>
	 * <li> iv) Restore</li>
	 *
	 * @return fileOptionByte field
     */
	public byte getFileOptionByte() {
		return fileOptionByte;
	}

	 /**
     * The SecondaryApplicationIndicator is <code>true</code> if the emulation to be performed
     * for the target system that includes a secondary JCOP application which emulates MIFARE 
     * Classic the SecondaryApplicationIndicator should set to <code>true</code>, otherwise it is <code>false</code>.
     * @return The secondaryApplicationIndicator
     */
    public boolean isSecondaryApplicationIndicatorEnabled() {
		return secondaryApplicationIndicator;
	}

	
    /**
     * @param secondaryApplicationIndicator the secondaryApplicationIndicator to set
     */
	public void setSecondaryApplicationIndicator(boolean secondaryApplicationIndicator) {
		this.secondaryApplicationIndicator = secondaryApplicationIndicator;
	}

	/**
	 * Returns whether the MIFARE Classic command updatekeyA is enabled. 
	 * @return true if enabled, false if disabled
	 */
	public boolean isUpdateKeyAEnabled() {
		return updateKeyAEnabled;
	}
	/**
	 * Update Key A command can be enabled or disabled.
	 * @param enableUpdateKeyA true to enable, false to disable
	 */
	public void enableUpdateKeyA(boolean enableUpdateKeyA) {
		ParameterValidator.validateUpdateKeyA(mapDataBlocksEnabled);
		this.updateKeyAEnabled = enableUpdateKeyA;
		if(enableUpdateKeyA){
			this.fileOptionByte |= 0x20;
		}
	}
	
	/**
	 * Returns whether Update Key B command is enabled.
	 * @return true if enabled, false if disabled
	 */
	public boolean isUpdateKeyBEnabled() {
		return updateKeyBEnabled;
	}
	/**
	 * Update Key B command can be enabled or disabled.
	 * @param enableUpdateKeyB true to set, false to not
	 */
	public void enableUpdateKeyB(boolean enableUpdateKeyB) {
		ParameterValidator.validateUpdateKeyB(mapDataBlocksEnabled);
		this.updateKeyBEnabled = enableUpdateKeyB;
		if(enableUpdateKeyB){
			this.fileOptionByte |= 0x08;
		}
	}
	
	
	/**
	 * Returns whether Update Access Conditions command is enabled.
	 * @return true if enabled, false if disabled
	 */
	public boolean isUpdateAccessConditionsEnabled() {
		return updateAccessConditionsEnabled;
	}
	/**
	 * Update Access Conditions command can be enabled or disabled.
	 * @param enableUpdateAccessConditions true to set, false to not
	 */
	public void enableUpdateAccessConditions(boolean enableUpdateAccessConditions) {
		ParameterValidator.validateUpdateAccessConditions(mapDataBlocksEnabled);
		this.updateAccessConditionsEnabled = enableUpdateAccessConditions;
		if(enableUpdateAccessConditions){
			this.fileOptionByte |= 0x10;
		}
	}
	
	/**
	 * Returns whether Command Restore is enabled. 
	 * @return true if it is enabled, false if it is disabled
	 */
	public boolean isCommandRestoreEnabled() {
		return commandRestoreEnabled;
	}
	/**
	 * Command Restore command can be enabled or disabled.
	 * @param enableCommandRestore true to enable, false to disable
	 */
	public void enableCommandRestore(boolean enableCommandRestore) {
		this.commandRestoreEnabled = enableCommandRestore;
		if(enableCommandRestore)
			this.fileOptionByte |= 0x04;
	}
	
	/**
	 * Returns whether the map data blocks is enabled. 
	 * @return true if it is enabled, false if it is disabled
	 */
	public boolean isMapDataBlocksEnabled() {
		return mapDataBlocksEnabled;
	}

	/**
	 * Sets whether the map data blocks to enabled. 
	 * If we mapDataBlocks to true, then sector trailers would be set to false
	 * @param mapDataBlocks true to map the data blocks
	 */
	public void setMapDataBlocks(boolean mapDataBlocks) {
		this.mapDataBlocksEnabled = mapDataBlocks;
		if(mapDataBlocks){
			this.mapSectorTrailersEnabled = false;
			this.fileOptionByte &= ~0x01;
		}
	}

	/**
	 * Returns whether the sector trailers are mapped to sector trailers of MIFARE Classic.
	 * @return true if enabled, false if disabled
	 */
	public boolean isMapSectorTrailers() {
		return mapSectorTrailersEnabled;
	}

	/**
	 * This method sets the sector trailers of MIFARE Classic file to Sector trailers
	 * of the EV3 CM keys file.
	 * If enabled, mapping of data blocks is set to false.
	 * @param mapSectorTrailers true if enabled, false if disabled
	 */
	public void setMapSectorTrailers(boolean mapSectorTrailers) {
		this.mapSectorTrailersEnabled = mapSectorTrailers;
		if(mapSectorTrailers){
			this.mapDataBlocksEnabled = false;
			this.fileOptionByte |= 0x01;
		} else {
			this.fileOptionByte &= ~0x01;
		}
	}

	/**
	 * Returns the identity of the file from which backup should be restored.
	 * @return restoreSourceFileNo  identity of the file from which backup should be restored
	 */
	public int getRestoreSourceFileNo() {
		return restoreSourceFileNo;
	}
	/**
	 * Sets the identity of the file from which backup should be restored.
	 * 
	  * @param restoreSourceFileNo The restoreSourceFileNo to set. identity of the file from which backup should be restored
	 */
	public void setRestoreSourceFileNo(int restoreSourceFileNo) {
		ParameterValidator.validateRestoreSourceFileNo(this.commandRestoreEnabled);
		this.restoreSourceFileNo = restoreSourceFileNo;
	}

}
