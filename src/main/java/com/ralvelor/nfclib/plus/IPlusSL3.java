package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.IKeyData;

public interface IPlusSL3 extends IPlus {

	/**
	 * This type specifies the read mode to be used 
	 * for reading the data from card.
	 * 
	 *
	 */
	public enum ReadMode{
		/*
		* Data received over-the-air is encrypted; 
		* response MAC is verified, command MAC is verified
		*/
		Encrypted_ResponseMACed_CommandMACed,
		/**
		* Data received over-the-air is encrypted; 
		* response MAC is verified, command MAC is not verified
		*/
		Encrypted_ResponseMACed_CommandNonMACed,
		/**
		* Data received over-the-air is encrypted; 
		* response MAC is not verified, command MAC is verified
		*/
		Encrypted_ResponseNonMACed_CommandMACed,
		/**
		* Data received over-the-air is encrypted; 
		* response MAC is not verified, command MAC is not verified
		*/
		Encrypted_ResponseNonMACed_CommandNonMACed,	
		
		/**
		 * Data received over-the-air is plain; 
		* Response MAC is verified, CMD MAC is verified
		 */
		Plain_ResponseMACed_CommandMACed,
		/**
		 * Data received over-the-air is plain; 
		* Response MAC is verified, CMD MAC is not verified
		 */
		Plain_ResponseMACed_CommandNonMACed,
		/**
		 * Data received over-the-air is plain; 
		* Response MAC is not verified, CMD MAC is not verified
		 */
		Plain_ResponseNonMACed_CommandNonMACed,
		/**
		 * Data received over-the-air is plain; 
		* Response MAC is not verified, CMD MAC is verified
		 */
		Plain_ResponseNonMACed_CommandMACed;
	}
			
	/**
	 * This type specifies the write mode to be used 
	 * for writing the data to the card.
	 *
	 */
	public enum WriteMode{
		/**
		 * Data sent over-the-air is encrypted;
		 * Response is MACed
		 */
		Encrypted_ResponseMACed,
		/**
		 * Data sent over-the-air is encrypted;
		 * Response is not MACed
		 */
		Encrypted_ResponseNonMACed,
		
		/**
		 * Data sent over-the-air is plain;
		 * Response is MACed
		 */
		Plain_ResponseMACed,
		
		/**
		 * Data sent over-the-air is plain;
		 * Response is not MACed
		 */
		Plain_ResponseNonMACed
	}
	
	/**
	 * This method performs mutual authentication with 
	 * card and sets the secure channel between device and card.
	 * @param blockNumber block number
	 * @param keyData AES Key information 
	 * @param IV initial vector
	 */
	public void authenticateFirst(int blockNumber, IKeyData keyData, byte[] IV);

	/**
	 * This method performs a following authentication with 
	 * card and sets the secure channel between device and card.
	 * @param blockNumber block number
	 * @param keyData Key information
	 */
	public void authenticateNonFirst(int blockNumber, IKeyData keyData);
	
	
	/**
	 * Performs multiple block read operation.
	 * 
	 * @param readMode @see {@link ReadMode}
	 * @param address starting block address
	 * @param numOfBlocksToRead number of blocks to read
	 * @return response from card containing data
	 */
	public byte[] multiBlockRead(ReadMode readMode, int address, int numOfBlocksToRead);
	
	/**
	 * Writes actual block data to card
	 * @param writeMode @see {@link WriteMode}
	 * @param address is block address
	 * @param arrData contains data to be written to card
	 */
	public void write(WriteMode writeMode, int address, byte[] arrData);

	/**
	 * This command is used to write multiple data blocks with different communication modes.
	 * 
	 * @param writeMode @see {@link WriteMode}
	 * @param address is block address
	 * @param numOfBlocksToWrite number of blocks to write
	 * @param data contains data to be written to card
	 */
	public void multiBlockWrite(WriteMode writeMode, int address, int numOfBlocksToWrite, byte[] data);
	

	/**
	 * This command changes the keys. 
	 * @param changeKey1 change key using secure channel or not.
	 * @param blockNumber block number
	 * @param key The new Key
	 */
	public void changeKey(boolean changeKey1, int blockNumber, byte[] key);
	
	
	/**
	 * Increments Value Block value with given value
	 * @param plainSecurity security channel to be used with plus card
	 * @param blockNumber block number
	 * @param value value to increment
	 */
	public void increment(boolean plainSecurity, int blockNumber, int value);
	
	/**
	 * This function is used to decrement the value of the given value block address.
	 * @param plainSecurity security channel to be used with plus card
	 * @param blockNumber block number
	 * @param value value to decrement
	 */
	public void decrement(boolean plainSecurity, int blockNumber, int value);
	
	
	/**
	 *This method increments the value block and copies incremented block to destination
	 *block as per given the addresses.
	 * @param plainSecurity security channel to be used with plus card
	 * @param blockNumber block number for value block
	 * @param incValue increment value for value block
	 * @param destBlockNumber destination block
	 */
	public void incrementTransfer(boolean plainSecurity, int blockNumber, int incValue, int destBlockNumber);
	
	/**
	 * This function is used to transfer the value block data to the given block.
	 * @param plainSecurity security channel to be used with plus card
	 * @param blockNumber block address
	 */
	public void transfer(boolean plainSecurity, int blockNumber);

	/**
	 * This function is used to restore the value block data of the given block.
	 * @param plainSecurity security channel to be used with plus card
	 * @param blockNumber block address
	 */
	public void restore(boolean plainSecurity, int blockNumber);

	/**
	 * This method decrements the value block and copies decremented block to destination block.
	 * @param plainSecurity security channel to be used with plus card
	 * @param decrementBlockNumber block number
	 * @param decrementValue value to decrement
	 * @param destBlockNumber destination block
	 */
	public void decrementTransfer(boolean plainSecurity, int decrementBlockNumber, int decrementValue, int destBlockNumber);
	
	/**
	 * Reads single block of data from card from given address.
	 * @param readMode @see {@link ReadMode}
	 * @param address is block address
	 * @return respective block data
	 */
	public byte[] read(ReadMode readMode, int address);

	public void resetAuth();
	
	
	/**
	 * This is a helper function for access condition. This function is used for getting 
	 * the block address for key from the sector address. 
	 * @param sectorNumber sector number
	 * @return block number of the key
	 */
	public int sectorNumberToBlockNumberForAESKeys(byte sectorNumber);
	

	/**
	 * Writes value to given block number.
	 * @param writeMode @see {@link WriteMode}
	 * @param address is block address
	 * @param value value to write
	 * @param address1 address byte of the value block
	 */
	public void writeValue(WriteMode writeMode, int address, int value, byte address1);
	
	/**
	 * Writes an complete 16 bytes value structure, 4 bytes value followed by it's logical
	 * invert, followed by 4 bytes value and 1 byte address appended four times.
	 * @param writeMode @see {@link WriteMode}
	 * @param address block address
	 * @param valueBlockInfo value block data
	 */
	public void writeValue(WriteMode writeMode, int address, ValueBlockInfo valueBlockInfo); 
	
	/**
	 * Reads given block value from card.
	 * @param readMode @see {@link ReadMode}
	 * @param address block address
	 * @return value block data
	 */
	public ValueBlockInfo readValue(ReadMode readMode, int address); 
}
