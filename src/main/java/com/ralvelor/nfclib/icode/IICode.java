package com.ralvelor.nfclib.icode;

/**
 * The IICode Interface defines the methods required to interact with ICode
 * chip based cards, apart from what is defined in other interfaces in the inheritance hierarchy.
 */

public interface IICode extends IICodeBase
{

    /**
     * ISO 15693 Inventory command.
     * <p>
     * Does not retrieve any other response parameters besides the
     * DSFID. Its primary use is to perform an Anti-collision loop in
     * order to determine the tags in the RF field of the reader.
     * </p>
     *
     * @param flags request flags
     * @param afi   application family identifier value
     * @param maskLength   mask value length
     * @param mask  mask value
     * @return card response
     */
	byte[] inventory(byte flags, byte afi, byte maskLength, byte[] mask);

    /**
     * ISO 15693 stay quiet command
     * <p>
     * This command needs to be executed in 'Addressed' flag state.
     * When received, it switches the tag into quiet state so it
     * will not respond to any more commands until it is next
     * reset.
     * </p>
     *
     * @param flags request flags
     */
    void stayQuiet(byte flags);

    /**
     * ISO 15693 Lock Block command
     * <p>
     * VICC lock its block so that it is no longer possible to
     * change the content of specific Blocks.
     * </p>
     *
     * @param flags request flags
     * @param blockNumber   block number
     * @return card response
     */
    byte[] lockBlock(byte flags, byte blockNumber);

    /**
     * ISO 15693 Select command
     * <p>
     * Permit an addressed vicc tag to process all commands into Selected mode.
     * </p>
     *
     * @param flags request flags
     */
    void select(byte flags);

    /**
     * ISO 15693 Reset to ready command
     *
     * @param flags request flags
     */
    void resetToReady(byte flags);

    /**
     * ISO 15693 Write AFI command
     *
     * @param flags request flags
     * @param afi   AFI value
     */
    void writeAFI(byte flags, byte afi);

    /**
     * ISO 15693 Lock AFI command
     *
     * @param flags request flags
     */
    void lockAFI(byte flags);

    /**
     * ISO 15693 Write DSFID command
     *
     * @param flags request flags
     * @param dsfid DSFID value
     */
    void writeDSFID(byte flags, byte dsfid);

    /**
     * ISO 15693 Lock DSF ID command
     *
     * @param flags request flags
     */
    void lockDSFID(byte flags);

    /**
     * Get Block size.
     *
     * @return block size
     */
    int getBlocksize();

    /**
     * Get no. of blocks
     *
     * @return No. of blocks
     */
    int getNumBlocks();

    /**
     * ISO 15693 Set EAS command
     *
     * @param flags flags
     */
    void setEAS(byte flags);

    /**
     * ISO 15693 Reset EAS command
     *
     */
    void resetEAS();

    /**
     * ISO 15693 Lock EAS command
     *
     */
    void lockEAS();

    /**
     * ISO 15693 EAS Alarm command
     *
     * @return card response
     */
    byte[] easAlarm();

    /**
     * End the current session and clean up the related resources.
     */
    void clear();
}
