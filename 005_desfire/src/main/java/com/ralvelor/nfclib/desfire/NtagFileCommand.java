/*
 * Builds a command with CLA 0x90 and INS 0xF6 that carries a file number as its one data byte.
 * From the file's SDM access rights it decides whether authentication is needed and which
 * communication mode applies. A read nibble of 0xE alone makes the command plain and
 * unauthenticated; when the shared control flag is zero, a write nibble of 0xE does too.
 * handleResponse keeps the first five response bytes for returnResponse and marks execution over,
 * except when the control flag is set.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.cloud.CloudException;

import java.util.Arrays;

class NtagFileCommand extends AbstractDesfireCommand {

    private final MFPCard.CommunicationMode communicationMode;
    private final int keyNo;
    private final byte readRight;
    private final byte writeRight;
    private byte[] response;

    NtagFileCommand(int fileNo, NTAG424DNAFileSettings settings) {
        this.keyNo = fileNo;
        this.communicationMode = settings.getCommunicationMode();
        byte[] accessRights = settings.getSdmAccessRights();
        // Masking after the shift drops sign extension: accessRights {0x3E, 0xE0} gives readRight
        // 0x0E and writeRight 0x0E, so both values compare in the range 0 to 15.
        this.readRight = (byte) ((accessRights[1] >> 4) & 0x0F);
        this.writeRight = (byte) (accessRights[0] & 0x0F);
    }

    @Override
    public SecureApduCommand generateAPDU(MFPCard.APDUFormat format) {
        SecureApduCommand command = null;
        command = new SecureApduCommand((byte) 0x90, (byte) 0xF6, (byte) 0, (byte) 0);

        byte[] data = new byte[1];
        // Only the low eight bits of the file number are sent.
        data[0] = (byte) (keyNo);

        command.setData(data);
        return command;

    }

    @Override
    public boolean isAuthenticationRequired() {
        int flag = DESFireEV3File.EV3FileSettings.controlFlag;
        try {
            // Returns false in exactly the cases where both communication-mode methods return
            // Plain, which keeps the authentication and mode choices in step.
            if (this.readRight == 0xE) {
                return false;
            }
            // With the control flag set only the first access right is checked
            if (flag != 0) {
                return true;
            }
            if (this.writeRight != 0xE) {
                return true;
            }
        } catch (CloudException e) {
            throw e;
        }
        return false;

    }

    @Override
    public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isNativePICC) {
        int flag = DESFireEV3File.EV3FileSettings.controlFlag;
        try {
            if (this.readRight == 0xE) {
                return MFPCard.CommunicationMode.Plain;
            }
            // With the control flag set only the first access right is checked
            if (flag == 0 && this.writeRight == 0xE) {
                return MFPCard.CommunicationMode.Plain;
            }
        } catch (CloudException e) {
            throw e;
        }

        return communicationMode;

    }

    @Override
    public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isNativePICC) {
        int flag = DESFireEV3File.EV3FileSettings.controlFlag;
        try {
            if (this.readRight == 0xE) {
                return MFPCard.CommunicationMode.Plain;
            }
            // With the control flag set only the first access right is checked
            if (flag == 0 && this.writeRight == 0xE) {
                return MFPCard.CommunicationMode.Plain;
            }
        } catch (CloudException e) {
            throw e;
        }
        return this.communicationMode;
    }

    @Override
    public Object returnResponse() {
        // Returns the stored array itself, not a copy.
        return response;
    }

    @Override
    public void handleResponse(ResponseStatus responseStatus) {
        // The status is checked before any data is read or stored.
        ResponseValidator.validateResponse(responseStatus.getStatusWord());
        byte[] data = responseStatus.getData();
        CloudException throwable;
        copyFailed:
        {
            checkFailed:
            {
                try {
                    if (DESFireEV3File.EV3FileSettings.controlFlag != 0) {
                        // Leaving here skips setExecutionOver, so the command is not marked
                        // finished and response stays unchanged.
                        return;
                    }
                }
                catch (CloudException thrown) {
                    try {
                        throw thrown;
                    }
                    catch (CloudException rethrown) {
                        throwable = rethrown;
                        break checkFailed;
                    }
                }
                try {
                    // Shorter or null data leaves response as it was, null if never set, yet
                    // execution is still marked over.
                    if (data != null && data.length >= 5) {
                        response = Arrays.copyOfRange(data, 0, 5);
                    }
                }
                catch (CloudException copyFailure) {
                    throwable = copyFailure;
                    break copyFailed;
                }
                this.setExecutionOver(true);
                return;
            }
            throw throwable;
        }
        throw throwable;
    }
}
