/*
 * Holds one command's header bytes, optional Le and body parts, and serializes them on demand.
 * toBytes joins the data and response arrays into a payload through the shared utility. It then
 * picks a layout from the shared control flag and the payload size; in the short form, byte 4
 * carries the payload length when Le is zero.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

import java.util.Arrays;

class ApduCommand2 {
    private final byte cla;
    private final byte ins;
    private final byte p1;
    private final byte p2;
    private byte le = 0;

    private byte[] response = null;
    private byte[] data = null;

    ApduCommand2(byte cla, byte ins, byte p1, byte p2) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
    }

    ApduCommand2(byte cla, byte ins, byte p1, byte p2, byte le) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
    }

    byte[] getResponse() {
        return response;
    }

    ApduCommand2 setResponse(byte[] bytes) {
        // Stores a shallow copy, so later edits to the caller's array do not reach the command; a
        // null argument throws NullPointerException.
        response = (byte[]) bytes.clone();
        return this;
    }

    byte[] getData() {
        return data;
    }

    ApduCommand2 setData(byte[] data) {
        // Keeps the caller's array itself, unlike setResponse, so changes made to it afterwards
        // show up in toBytes.
        this.data = data;
        return this;
    }

    byte[] toBytes() {
        byte[] result;
        int flag = DESFireEV3File.EV3FileSettings.controlFlag;
        byte[] payload = CustomModules.getUtility().append(this.data, this.response);
        if (flag != 0) {
            // With the control flag set the header is also written into the payload itself
            this.writeHeader(payload);
            payload[4] = this.le;
            // The payload starts at index 7 of a buffer 255 bytes longer than it, so the result
            // ends with 248 zero bytes.
            result = new byte[payload.length + 255];
            this.writeHeader(result);
            result[4] = this.le;
            result[5] = (byte) (payload.length >> 8);
            result[6] = (byte) (payload.length >> 0);
            System.arraycopy(payload, 0, result, 7, payload.length);
            return result;
        }
        if (payload == null || payload.length == 0) {
            result = new byte[5];
            this.writeHeader(result);
            result[4] = this.le;
        } else if (payload.length > 255) {
            // Extended length: two length bytes after Le
            result = new byte[5 + 2 + 2 + payload.length];
            this.writeHeader(result);
            result[4] = this.le;
            // Length is big-endian: a 300-byte payload writes 0x01, 0x2C.
            result[5] = (byte) (payload.length >> 8);
            result[6] = (byte) (payload.length >> 0);
            System.arraycopy(payload, 0, result, 7, payload.length);
        } else {
            // One zero byte trails the payload. Example: a 3-byte payload with Le 0 gives 9 bytes:
            // the header, 0x03, the three data bytes, then 0x00.
            result = new byte[5 + payload.length + 1];
            this.writeHeader(result);
            if (this.le == 0) {
                result[4] = (byte) payload.length;
            } else {
                result[4] = this.le;
            }
            System.arraycopy(payload, 0, result, 5, payload.length);
        }
        // INS 0xD6 is sent without the trailing byte
        if (result[1] == -42) {
            result = Arrays.copyOfRange(result, 0, result.length - 1);
        }
        return result;
    }


    private void writeHeader(byte[] header) {
        header[0] = this.cla;
        header[1] = this.ins;
        header[2] = this.p1;
        header[3] = this.p2;
    }

    byte getIns() {
        return ins;
    }
    public byte getLe() {
        return le;
    }
}
