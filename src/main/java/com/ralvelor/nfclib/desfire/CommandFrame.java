/*
 * Tracks one exchange that may take several frames. buildCommand produces the bytes for the next
 * request, and parseResponse folds each reply into accumulated data and status fields.
 * completeSession then passes the frame to DESFireEV1Impl.checkResponse. ISO frames carry their
 * status in the last two bytes, while native frames carry it in the first byte. success becomes
 * false once a reply no longer signals that more data follows.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;

import java.util.Arrays;

final class CommandFrame {
    private IDESFireEV1.CommandSet commandSet;
    private byte commandClass = (byte) 10;
    byte statusCode = (byte) 0;
    byte statusDetail = (byte) 0;
    byte[] data = null;
    int commandCount = -1;
    boolean success = true;
    final IDESFireEV1.CommunicationType communicationType;
    ICryptoGram.PaddingMethod paddingMethod = ICryptoGram.PaddingMethod.METHOD1;

    public final byte[] buildCommand() {
        switch (this.commandSet) {
            case ISO:
                // statusCode starts at 0, so the first call always takes the initial-request
                // branch. Only after a 0x91 0xAF reply is the five-byte continuation 90 AF 00 00
                // 00 returned.
                if ((this.statusCode & 255) == 145 && this.statusDetail == (byte) -81) {
                    return new byte[]{(byte) -112, (byte) -81, (byte) 0, (byte) 0, (byte) 0};
                }
                // Example: commandClass 10 (0x0A) ORed with 0xA0 gives 0xAA, which is sent
                // followed by the single byte 0x01.
                return new byte[]{(byte) ((this.commandClass | -96) & 255), (byte) 1};
            case Native:
                return new byte[]{(byte) -81};
            default:
                // Any other command set yields null, so callers must not send the result
                // unchecked.
                return null;
        }
    }

    public CommandFrame(IDESFireEV1.CommunicationType communicationType, IDESFireEV1.CommandSet commandSet) {
        this.communicationType = communicationType;
        this.commandSet = commandSet;
    }

    public final void parseResponse(byte[] respData) {
        if (respData == null) {
            throw new NullPointerException("frame cannot be null");
        }
        switch (this.commandSet) {
            case ISO:
                // A reply shorter than two bytes throws ArrayIndexOutOfBoundsException here. With
                // SW1 0x91, the bytes before the status word are appended and success is left as
                // it was only when SW2 is 0xAF. Any other SW2 clears it.
                if ((respData[respData.length - 2] & 255) == 145) {
                    this.statusCode = respData[respData.length - 2];
                    this.statusDetail = respData[respData.length - 1];
                    this.data = CustomModules.getUtility().append(this.data, Arrays.copyOfRange(respData, 0, respData.length - 2));
                    if (this.statusDetail != (byte) -81) {
                        this.success = false;
                        return;
                    }
                    return;
                }
                // Any SW1 other than 0x91 still records the status and appends the data, but
                // always clears success.
                this.statusCode = respData[respData.length - 2];
                this.statusDetail = respData[respData.length - 1];
                this.data = CustomModules.getUtility().append(this.data, Arrays.copyOfRange(respData, 0, respData.length - 2));
                this.success = false;
                return;
            case Native:
                // Native replies have no SW1, so statusCode is set to 0x91 to match the ISO form.
                // Everything after the first byte is appended, and an empty reply throws at index
                // 0.
                this.statusCode = (byte) -111;
                this.statusDetail = respData[0];
                this.data = CustomModules.getUtility().append(this.data, Arrays.copyOfRange(respData, 1, respData.length));
                this.success = respData[0] == (byte) -81;
                return;
            default:
                return;
        }
    }

    public final void completeSession() {
        switch (this.commandSet) {
            case Native:
                DESFireEV1Impl.checkResponse(this);
                // falls through: the native command set runs the check a second time
            case ISO:
                DESFireEV1Impl.checkResponse(this);
                break;
            default:
                break;
        }
    }
}
