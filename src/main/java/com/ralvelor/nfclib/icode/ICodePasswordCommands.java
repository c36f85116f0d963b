package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * <b>This interface provides the Icode Password Commands</b>
 * 
 */
interface ICodePasswordCommands extends ICodeSecurity
{

	/**
	 * <b>This Command loads the password value to the corresponding privacy
	 * password registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be set
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void setPasswordEasAfi(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command loads the password value to the corresponding privacy
	 * password registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be set
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void setPasswordDestroy(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command loads the password value to the corresponding privacy
	 * password registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be set
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void setPasswordPrivacy(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command writes the password to the corresponding privacy password
	 * registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be written
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void writePasswordEasAfi(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command writes the password to the corresponding privacy password
	 * registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be written
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void writePasswordDestroy(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This Command writes the password to the corresponding privacy password
	 * registers</b>
	 * 
	 * @param newPasswd
	 *            The new password received from the user application that
	 *            should be written
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void writePasswordPrivacy(byte[] newPasswd) throws IOException, SmartCardException;

	/**
	 * <b>This is used to permanently lock the Eas Afi Password. </b>
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void lockPasswordEasAfi() throws IOException, SmartCardException;

	/**
	 * <b>This is used to permanently lock the Destroy Password. </b>
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void lockPasswordDestroy() throws IOException, SmartCardException;

	/**
	 * <b>This is used to permanently lock the privacy Password. </b>
	 * 
	 * @throws SmartCardException
	 * @throws IOException
	 */
	void lockPasswordPrivacy() throws IOException, SmartCardException;

	/**
	 * <b>Write EAS ID mode is an optional mode. It can be disabled by
	 * permanently locking the AFI/EAS password. When the password is disabled,
	 * the EAS ID is permanently locked.</b>
	 * <p>
	 * When this mode is set, the reader transmits a request command, which is
	 * recognized by both the Slix and Slix-S RF interface but processed only by
	 * the Slix-S. The data in this request command is stored in the EAS ID
	 * register of the Slix-S. A subsequent EAS response command, which is read
	 * from the Slix-S RF interface, contains the data from the EAS ID register.
	 * <p>
	 * The request flag of the Slix/Slix-S is coded for the Addressed scenario.
	 * The UID field is required. When writing EAS ID mode is programmed, the
	 * option flag and the get multiple block security status flag are not
	 * checked. The EAS ID value can be written only if the EAS/AFI password
	 * mode is enabled and not permanently locked. If EAS/AFI password mode is
	 * enabled, the 32-bit EAS/Afi password has to be transmitted in this
	 * command.
	 * 
	 * @param data
	 *            The 2 byte ID data to be written.
	 * @return response
	 * @throws IOException
	 * @throws SmartCardException
	 */
	byte[] writeEasId(byte[] data) throws IOException, SmartCardException;

	/********************* EAS Alarm Commands ********************************/

	/**
	 * The easAlarm command asks all Slix/Slix-S in the field for active EAS
	 * alarm signals.All Slix/Slix-S which detect an active EAS signal respond to
	 * the easAlarm command: they generate
	 * an easAlarm response and send their UID (48bits) in the response. When
	 * easAlarmInventory is started, this command should be used only the first
	 * time.After that, use easAlarmNextSlot in order to obtain all the UIDs
	 * from all Slix/Slix-S with active EAS alarm signals.
	 * @param flags
	 *            16 bit mask for Uids matching.
	 * @param alengthTx
	 *            The length of mask.
	 * @param ar1all
	 *            The data that corresponding to mask .
	 * @return response
	 * @throws IOException
	 * @throws SmartCardException
	 */
	byte[] easAlarm(byte flags, byte alengthTx, byte[] ar1all) throws IOException, SmartCardException;

	/**
	 * InventoryPageRead
	 * 
	 * The inventory read command returns the contents of a scanned page within
	 * the memory without changing the tag state machine. In other words, use
	 * this command instead of the read page command to read out tags in
	 * environments where more than one tag is present.
	 * <p>
	 * Successful execution of this command can only guarantee that the tag's
	 * state quiet remains unchanged.
	 * <p>
	 * Different from the read page command the inventory read command is
	 * basically an inventory command and therefore accepts the full set of
	 * additional flags and options.
	 * </p>
	 * The number of pages read with this command depends on the selected
	 * addressing mode.
	 * <p>
	 * <b>Addressed:</b>
	 * <li>In the addressed mode, the command SHALL always include the 64-bit
	 * UID. The Slix-S responds with its error flag non set, if the Slix option
	 * is set, the number of pages actually read and the data from the number of
	 * pages read.</li>
	 * <li>In the case of an error the Slix-S responds with its error flag set.
	 * <p>
	 * <b>Non-Addressed:</b>
	 * <li>The command may include the request flag and the optional address
	 * flag.</li>
	 * <li>When the request flag is set, all tags with the correct AFI enabled
	 * respond with their number of pages actually read and the data from them.
	 * </li>
	 * <li>When the optional address flag is set, the command may include the
	 * 64-bit UID and one Slix-S responds with its number of pages actually read
	 * and the data from the page read</li>
	 * 
	 * @param flags
	 *            Flags which specify the inventory options and mode.
	 * @param afi
	 *            The optional 8 bit afi to be specified used in case request
	 *            flag is set.
	 * @param maskLength
	 *            The requested mask length
	 * @param maskValue
	 *            The data that corresponding to mask .
	 * @return inventory and its uid
	 * @throws IOException
	 * @throws SmartCardException
	 */
	byte[] inventoryPageRead(byte numPages, byte startPage, byte flags, byte afi, byte maskLength, byte[] maskValue)
			throws IOException, SmartCardException;

	/**
	 * FastInventoryPageRead
	 * <p>
	 * The inventory read command returns the contents of a scanned page within
	 * the memory without changing the tag state machine. In other words, use
	 * this command instead of the read page command to read out tags in
	 * environments where more than one tag is present.
	 * <p>
	 * Successful execution of this command can only guarantee that the tag's
	 * state quiet remains unchanged.
	 * <p>
	 * Different from the read page command the inventory read command is
	 * basically an inventory command and therefore accepts the full set of
	 * additional flags and options.
	 * </p>
	 * The number of pages read with this command depends on the selected
	 * addressing mode.
	 * <p>
	 * <b>Addressed:</b>
	 * <li>In the addressed mode, the command SHALL always include the 64-bit
	 * UID. The Slix-S responds with its error flag non set, if the Slix option
	 * is set, the number of pages actually read and the data from the number of
	 * pages read.</li>
	 * <li>In the case of an error the Slix-S responds with its error flag set.
	 * <p>
	 * <b>Non-Addressed:</b>
	 * <li>The command may include the request flag and the optional address
	 * flag.</li>
	 * <li>When the request flag is set, all tags with the correct AFI enabled
	 * respond with their number of pages actually read and the data from them.
	 * </li>
	 * <li>When the optional address flag is set, the command may include the
	 * 64-bit UID and one Slix-S responds with its number of pages actually read
	 * and the data from the page read</li>
	 * 
	 * @param flags
	 *            Flags which specify the inventory options and mode.
	 * @param afi
	 *            The optional 8 bit afi to be specified used in case request
	 *            flag is set.
	 * @param maskLength
	 *            The requested mask length
	 * @param maskValue
	 *            The data that corresponding to mask .
	 * @return inventory and its uid
	 * @throws IOException
	 * @throws SmartCardException
	 */
	byte[] fastinventoryPageRead(byte numPages, byte startPage, byte flags, byte afi, byte maskLength, byte[] maskValue)
			throws IOException, SmartCardException;
}
