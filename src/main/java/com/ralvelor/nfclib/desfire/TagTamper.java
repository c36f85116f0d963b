package com.ralvelor.nfclib.desfire;

/**
 *        Class that holds the Tamper status details of the Tag
 *        Access or modification of these instances is blocked.
 */
public final class TagTamper {

    /*
     *  Enum representing Tamper statuses.
     */
    public enum Status {

        OPEN,

        CLOSE,

        INCORRECT

    };

    private final Status permanentStatus;
    private final Status currentStatus;

    // Status bytes are the ASCII characters 'O' (open), 'C' (close) and 'I' (incorrect)
    protected TagTamper(byte[] tagTamperStatus){
        // Only bytes 0 and 1 are read. A shorter array throws ArrayIndexOutOfBoundsException, and
        // extra bytes are ignored.
        switch(tagTamperStatus[0]){

            case 79:
                permanentStatus = Status.OPEN;
                break;
            case 67:
                permanentStatus = Status.CLOSE;
                break;
            // Any byte other than 'O' or 'C' maps to INCORRECT, so INCORRECT also covers
            // unrecognized values.
            case 73:
            default:
                permanentStatus = Status.INCORRECT;
        }
        // Byte 1 is decoded the same way into the current status.
        switch(tagTamperStatus[1]){

            case 79:
                currentStatus = Status.OPEN;
                break;
            case 67:
                currentStatus = Status.CLOSE;
                break;
            case 73:
            default:
                currentStatus = Status.INCORRECT;
        }
    }
    /**
     *  Returns Tamper status which indicates permanent condition of the Tamper loop.
     * @return Status   Enum indicating Tamper condition
     */
    public final Status getPermanentStatus() {
        return permanentStatus;
    }

    /**
     * Returns Tamper status which indicates current condition of the Tamper loop.
     * @return Status   Enum indicating Tamper condition
     */
    public final Status getCurrentStatus() {
        return currentStatus;
    }
}
