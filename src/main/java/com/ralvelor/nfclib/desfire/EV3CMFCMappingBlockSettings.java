package com.ralvelor.nfclib.desfire;

public class EV3CMFCMappingBlockSettings {
	
	private boolean restrictMFCUpdateOperations;
	private boolean updateMFCKeyA;
    private boolean updateMFCAccessConditions;
    private boolean updateMFCKeyB;
    private boolean mapMIFAREClassicBlock;
    private int blockNumber;
    private byte blockOption;





    /**
     * Returns the block option which encodes in it the below features of the MIFARE Classic emulation
     * i)restrictMFCUpdateOperations
     * 
     * ii)updateMFCKeyA 
     * iii)updateMFCAAccessConditions
     *  iv)updateMFCKeyB
     *   v)mapMIFAREClassicBlock
     *   
     * @return the value of blockOption
     */
    public byte getBlockOption() {
        return blockOption;
    }

    /**
     * Returnes the block number where the settings will be applied.
     *  @return the value of blockNumber
     */
    public int getBlockNumber() {
        return blockNumber;
    }
    
    /**
     * Sets the block number where the settings will be applied.
     * @param blockNumber The blockNumber to set.
     */
    public void setBlockNumber(int blockNumber) {
    		ParameterValidator.validateBlockNumber(blockNumber);
        this.blockNumber = blockNumber;
    }

    /**
     * Sets whether the restrict operation to reload and store on 
     * the memory blocks mapped to the MIFARE Classic file is allowed.
     * @param enableSetting  flag to enble or disable
     */
    public void setRestrictMFCUpdateOperations(boolean enableSetting) {
		this.restrictMFCUpdateOperations = enableSetting;
		if(enableSetting){
			this.blockOption |= 0x10;
		}
	}

    /**
     * Sets whether the restrict operation to update the key A of the 
     * MIFARE Classic keys fil is allowed
     * @param enableSetting flag to enble or disable
     */
	public void setUpdateMFCKeyA(boolean enableSetting) {
		this.updateMFCKeyA = enableSetting;
		if(enableSetting){
			this.blockOption |= 0x08;
		}
	}

	 /**
     * Sets whether the restrict operation to update the AccessConditions of the 
     * MIFARE Classic keys fil is allowed
     * @param enableSetting flag to enble or disable
     */
	public void setUpdateMFCAccessConditions(boolean enableSetting) {
		this.updateMFCAccessConditions = enableSetting;
		if(enableSetting){
			this.blockOption |= 0x04;
		}
	}

	 /**
     * Sets whether the restrict operation to update the key B of the 
     * MIFARE Classic keys fil is allowed
     * @param enableSetting flag to enble or disable
     */
	public void setUpdateMFCKeyB(boolean enableSetting) {
		this.updateMFCKeyB = enableSetting;
		if(enableSetting){
			this.blockOption |= 0x02;
		}
	}

	 /**
     * Sets whether MIFARE Classic block should be mapped to 
     * <br>
     * EV3 sector block
     * 
     * @param enableSetting flag to enble or disable
     */
	public void setMapMIFAREClassicBlock(boolean enableSetting) {
		this.mapMIFAREClassicBlock = enableSetting;
		if(enableSetting){
			this.blockOption |= 0x01;
		}
	}


	/**
	 * Returns whether restrict operation to reload and store on 
     * the memory blocks mapped to the MIFARE Classic file is allowed.
	 * @return true if enabled
	 */
	public boolean isRestrictMFCUpdateOperations() {
		return restrictMFCUpdateOperations;
	}

	/**
	 * Returns whether the update key A operation is allowed.
	 * @return true if enabled
	 */
	public boolean isUpdateMFCKeyA() {
		return updateMFCKeyA;
	}

	/**
	 * Returns whether the update Access conditions operation is allowed.
	 * @return true if enabled
	 */
	public boolean isUpdateMFCAccessConditions() {
		return updateMFCAccessConditions;
	}

	/**
	 * Returns whether the update key B  operation is allowed.
	 * @return true if enabled
	 */
	public boolean isUpdateMFCKeyB() {
		return updateMFCKeyB;
	}

	/**
	 * Returns whether the MIFARE Classic block is mapped to the 
	 * <br>
	 * EV3 sector block
	 * @return true if enabled
	 */
	public boolean isMapMIFAREClassicBlock() {
		return mapMIFAREClassicBlock;
	}

}
