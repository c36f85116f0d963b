/*
 * Reads from a record file: buildCommand encodes the record number, offset and length, and
 * handleResponse checks the status, keeps the data and strips padding when the response mode is
 * Encrypted. If either reject code equals 0x0E, no authentication is needed and both directions
 * are Plain; otherwise commMode applies.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

final class ReadRecordCommand extends MfpCommand {
    private final int recordNumber;
    private final int offset;
    private final MFPCard.CommunicationMode commMode;
    private final int length;
    private final byte rejectCodeB;
    private final byte rejectCodeA;
	private final ILogger logger;
	private byte[] recordData = null;

    ReadRecordCommand(int recordNumber, int offset, int length, MFPCard.CommunicationMode commMode,
	    byte rejectCodeA, byte rejectCodeB) {
        this.recordNumber = recordNumber;
        this.offset = offset;
        this.length = length;
        this.commMode = commMode;
        this.rejectCodeA = rejectCodeA;
        this.rejectCodeB = rejectCodeB;
        logger = DesfireLoggerHolder.getInstance().getLogger();
    }

    @Override
    public final ApduCommand buildCommand() {
		ApduCommand cmd = new ApduCommand((byte) 0x90,
				(byte) 0xAB, (byte) 0x00, (byte) 0x00);
		// The prefix is 7 bytes: the record number cut to its low byte, then offset and length as
		// three bytes each.
		byte[] data = new byte[] { (byte) recordNumber };
		byte[] offsetArr = CustomModules.getUtility().intToBytes(offset, 3);
		byte[] lengthArr = CustomModules.getUtility().intToBytes(length, 3);
		byte[] dData = CustomModules.getUtility().append(
				new byte[][] { data, offsetArr, lengthArr });
		cmd.setPrefixData(dData);
        return cmd;
    }

    @Override
    public final void handleResponse(ResponseAPDU resp) {
	final String myTAG = "MFPReadRecordCommand";
		logger.log(
					ILogger.LogLevel.DEBUG, myTAG, "Read Record Response APDU:"
							+ resp + "");
		ApduCommand2.checkResponse(resp.getStatusWord());
		this.recordData = resp.getData();
		// Encrypted records arrive with their padding (0x80, then zeros): cut it off
		if (recordData != null && getResponseCommunicationMode(true) == MFPCard.CommunicationMode.Encrypted) {
			// Example: A B 80 00 00 stops with end at 2 (the 0x80), and copyOf keeps A B, so the
			// marker is dropped along with the zeros.
			int end = recordData.length - 1;
			while (end > 0 && recordData[end] == (byte) 0x00) {
				end--;
			}
			this.recordData = Arrays.copyOf(recordData, end);
		}
        setCompleted(true);
    }

    @Override
    public final boolean requiresAuthentication() {
    	if((rejectCodeA != (byte) 0x0E) && (rejectCodeB != (byte) 0x0E)) {
    		return true;
    	}
    	return false;
    }

    @Override
    public final MFPCard.CommunicationMode getCommunicationMode(boolean isResponseEncrypted) {
        if ((rejectCodeA != (byte) 0x0E)
                && (rejectCodeB != (byte) 0x0E)) {
            return commMode;
        } else {
            return MFPCard.CommunicationMode.Plain;
        }

    }

    @Override
    public final MFPCard.CommunicationMode getResponseCommunicationMode(boolean isResponseEncrypted) {
        if ((rejectCodeA != (byte) 0x0E)
                && (rejectCodeB != (byte) 0x0E)) {
            return commMode;
        } else {
            return MFPCard.CommunicationMode.Plain;
        }

    }

    @Override
    public final Object getExtraData() {
        // Null until handleResponse has stored the card's data.
        return recordData;
    }

	}
