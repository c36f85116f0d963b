package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;

import java.io.IOException;

/**
 * 
 * Represents the NXP ICODE family of contactless ICs.
 *
 */
public interface IICode extends IICodeBase {

	/**
	 * This method follows the <i>Inventory command</i> processing.  
	 * <p>
	 * @param flags flags byte
	 * @param afi afi byte
	 * @param maskLength length of the mask bytes
	 * @param mask mask byte array
	 * @return UID of the tag
	 * @throws IOException This exception takes care of all the
	 *                     IO related exceptions, such as, socket connection failure, invalid response length received etc 
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public byte[] inventory(byte flags,byte afi, byte maskLength, byte[] mask) throws IOException, SmartCardException;
	
	/**
	 * This method follows the <i>Stay Quiet</i> processing. 
	 * 
	 * @param flags flags byte
	 * @throws IOException This exception takes care of all the
         *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
         *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void stayQuiet(byte flags) throws IOException, SmartCardException;
	
	/**
	 * This method follows the <i>Lock Block Command</i> processing. 
	 * The VICC reports whether the Lock Block Command has been successful.
	 * <p>
	 * @param blockNumber block number
	 * @param flags flags byte
	 * @return the response of the tag
	 * @throws IOException This exception takes care of all the
         *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
         *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public byte[] lockBlock(byte blockNumber,byte flags) throws IOException, SmartCardException;
	
	
	/**
	 * This method follows the <i>Select command</i> processing.
	 * After receiving the command, the VICC enters the <i>selected state</i>.
	 * <p>
	 * @param flags flags byte
	 * @throws IOException This exception takes care of all the
         *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
         *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void select(byte flags) throws IOException, SmartCardException;
	
	/**
	 * Send <i>Reset to Ready</i> command.
	 * 
	 * @param flags flags byte
	 * @throws IOException This exception takes care of all the
         *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
         *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */	 			 
	public void resetToReady(byte flags) throws IOException, SmartCardException;
	
	
	/**
	 * Write AFI value.
	 * <p>
	 * The Write AFI command changes the AFI value if the corresponding security state is not set to locked.
	 * <p>
	 * @param flags flags byte
	 * @param afi afi value to be written
	 * @throws IOException This exception takes care of all the
	 *  		               IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void writeAfi(byte flags, byte afi) throws IOException, SmartCardException;
	
	/**
	 * Lock AFI value.
	 * <p>
	 * The <i>Lock AFI</i> command changes the AFI security state from an unlocked state to the corresponding locked state.
	 * <p>
	 * @param flags flags byte
	 * @throws IOException This exception takes care of all the
         *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
         *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void lockAfi(byte flags) throws IOException, SmartCardException;
	
	/**
	 * This method sets the DSFID value.
	 * <p>
	 * The <i>Write DSFID</i> command changes the DSFID  value if the corresponding security state is not locked.
	 * <p>
	 * @param flags flags byte
	 * @param dsfid dsfid value to be written
	 * @throws IOException This exception takes care of all the
	 *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void writeDsfid(byte flags,byte dsfid) throws IOException, SmartCardException;
	
	/**
	 * Lock DSFID if DSFID is not locked.
	 * <p>
	 * The <i> Lock DSFID</i> command changes the DSFID security state from an unlocked state to the corresponding locked state.
	 * <p>
	 * @param flags flags byte
	 * @throws IOException This exception takes care of all the
         *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
         *                            protocol layer related exceptions, such as, error in protocol , invalid length or checksum error etc
	 */	
	public void lockDsfid(byte flags) throws IOException, SmartCardException;
	
	/**
	 * Checks if tag is present in the RF field.
	 * @return true if card is in the RF field, else false.
	 * @throws SmartCardException it takes care of all the protocol layer related exceptions, such as, error in protocol , invalid length or checksum error etc
	 */
	public boolean isPresent() throws SmartCardException;

	/**
	 * Returns the block size of the tag.
	 *
	 * @return the block size
	 */
	public int getBlocksize();

	/**
	 * Returns the number of blocks of the tag.
	 * <p>
	 * @return the number of blocks
	 */
	public int getNumBlocks();
	
	/**
	 * This method sets the EAS bit.
	 * <p>
	 * The <i>Set EAS</i> command changes the EAS state from reset state to set state if the EAS security state is not locked.
	 * <p>
	 * @param flags flags byte
	 * @throws IOException This exception takes care of all the
	 *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void setEas(byte flags) throws IOException, SmartCardException;

	/**
	 * This method resets the EAS bit.
	 * <p>
	 * The <i> Reset EAS</i> command changes the EAS state from set state to reset state if the EAS security state is not locked.
	 * <p>
	 * @throws IOException This exception takes care of all the
	 *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void resetEas() throws IOException, SmartCardException;

	/**
	 * This method locks the EAS.
	 * <p>
	 * The <i>Lock EAS</i> command changes the EAS security state from unlocked state to locked state.
	 * <p>
	 * @throws IOException This exception takes care of all the
         *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
         *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void lockEas() throws IOException, SmartCardException;

	/**
	 * This method detects an EAS alarm.
	 * <p>
	 * @return The <i>EAS alarm</i> response.
	 * @throws IOException This exception takes care of all the
	 *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public byte[] easAlarm() throws IOException, SmartCardException;

	/**
	 * This method formats the tag as Type5Tag, which will allow you to store the NDEF message in Type5 tag compatible format.
	 * <p>
	 * @throws IOException This exception takes care of all the
         *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
         *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void formatT5T() throws IOException, SmartCardException;

	/**
	 *
	 * This method is used to check whether the targeted tag is a Type 5 tag or not.
	 * @return true if the targeted tag is a Type  5 tag else returns false.
	 * @throws IOException This exception takes care of all the
	 *  		               IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public boolean isT5T() throws IOException, SmartCardException;

	/**
	 * This method stores the {@link INdefMessage} in the Type5Tag.
	 * <p>
	 * @param message NDEF message which is to be stored in the Type5Tag.
	 * @throws IOException This exception takes care of all the
	 *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions, such as, error in protocol , invalid length or checksum error etc
	 */
	public boolean writeNDEF(INdefMessage message) throws IOException, SmartCardException;

	/**
	 * This method reads the NdefMessage present in the Type5Tag.
	 * <p>
	 * @return INdefMessage, which is present in the Type5Tag.
	 * @throws IOException This exception takes care of all the
	 *  		               IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions, such as, error in protocol , invalid length or checksum error etc
	 * @throws FormatException if the NDEF message cannot be read.
	 */
	public INdefMessage readNDEF() throws IOException, SmartCardException,FormatException;

	/**
	 * This method clears the content of the Type5Tag.
	 * <p>
	 * @throws IOException This exception takes care of all the
	 *                     IO related exceptions, such as, socket connection failure, invalid response length received etc
	 * @throws SmartCardException This exception takes care of all the
	 *                            protocol layer related exceptions,such as, error in protocol , invalid length or checksum error etc
	 */
	public void clear() throws IOException, SmartCardException;	
}
