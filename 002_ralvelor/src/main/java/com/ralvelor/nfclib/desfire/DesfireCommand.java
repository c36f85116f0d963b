/*
 * Builds one command frame for a DESFire card and hands it out in chunks of at most 60 bytes. Each
 * constructor fixes the header layout and copies the payload. The ISO layouts start with 0x00 or
 * 0x90, and the Native layout is built from the instruction byte. The constructor also decides
 * whether a trailer byte closes the frame. On the first call to nextChunk, header, data and
 * extraData are joined once into frame, and for ISO the length byte at index 4 is filled in. Each
 * call then returns the next chunk and advances offset, and hasMoreChunks turns false with the
 * final chunk.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.Interface.CustomModules;

import java.util.Arrays;

/**
 * Data structure representing an APDU that will be sent to PICC.
 */
final class DesfireCommand {
    /**
     * Prefix of the frame; for ISO layouts, index 4, when present, is rewritten with the count of
     * the bytes that follow it when the frame is assembled.
     */
    byte[] header = null;

    byte[] data = null;

    /**
     * Optional bytes appended after data; they only take effect if set before the first nextChunk
     * call, because the frame is built once.
     */
    byte[] extraData = null;

    final DESFireEV1.CommunicationType communicationType;

    /**
     * Joined header, data, extraData and optional trailer, built lazily by nextChunk.
     */
    private byte[] frame = null;

    /**
     * The value -1 marks that frame has not yet been assembled; nextChunk uses it to build frame
     * exactly once.
     */
    private int frameLength = -1;

    private byte trailerByte;

    /**
     * Turns false when nextChunk hands out the final chunk; it is the signal to stop calling,
     * since the ISO branch of nextChunk does not read it.
     */
    boolean hasMoreChunks = true;

    /**
     * Index in frame of the first byte not yet sent.
     */
    private int offset = 0;

    private boolean appendTrailer;

    private boolean finished = false;

    private byte instruction;

    /* card specific version number */
    int version = 1;

    /* commandSet */
    final DESFireEV1.CommandSet commandSet;

    public DesfireCommand(byte instruction,
                          byte[] bData,
                          byte lastByteWhenAdding,
                          DESFireEV1.CommunicationType communicationType) {

        // The stored instruction is 0x88, while the given instruction becomes the fourth header
        // byte, followed by a length placeholder; the given last byte is appended after data.
        this.instruction = (byte) 0x88;
        header = new byte[] {0x00,
                (byte) 0x88,
                0x00,
                instruction,
                0x00
        };
        trailerByte = lastByteWhenAdding;
        appendTrailer = true;

        data = Arrays.copyOf(bData, bData.length);
        commandSet = DESFireEV1.CommandSet.ISO;
        this.communicationType = communicationType;
    }

    public DesfireCommand(
            byte instruction,
            byte param1,
            byte param2,
            byte[] bData,
            DESFireEV1.CommunicationType communicationType) {

        if (bData == null)
            throw new NullPointerException("DESFireCommand constructor - data == null"); //$NON-NLS-1$

        this.instruction = instruction;
        header = new byte[] {
                0x00,
                instruction,
                param1,
                param2,
                0x00
        };
        // Unlike the other ISO header forms, no trailer byte is appended here, so the frame ends
        // with the data.
        appendTrailer = false;
        data = Arrays.copyOf(bData, bData.length);

        commandSet = DESFireEV1.CommandSet.ISO;
        this.communicationType = communicationType;
    }

    public DesfireCommand(
            byte instruction,
            byte param1,
            byte param2,
            byte lastByteWhenAdding,
            DESFireEV1.CommunicationType communicationType) {

        // With a 4-byte header and no data, the frame stays at 4 bytes, so index 4 is not
        // rewritten and the trailer becomes its fifth byte.
        header = new byte[] {
                0x00,
                instruction,
                param1,
                param2
        };
        this.instruction = instruction;
        this.trailerByte = lastByteWhenAdding;
        appendTrailer = true;

        commandSet = DESFireEV1.CommandSet.ISO;
        this.communicationType = communicationType;
    }

    public DesfireCommand(
            byte instruction,
            byte[] header,
            byte[] data,
            DESFireEV1.CommunicationType communicationType,
            DESFireEV1.CommandSet commandSet) {


        if (data == null)
            throw new NullPointerException("DESFireCommand constructor -data == null"); //$NON-NLS-1$
        this.instruction = instruction;
        switch (commandSet) {

            case Native:
                if (header != null) {
                    // Native frames combine the instruction with the extra header bytes through
                    // the shared utility and carry no trailer.
                    this.header = CustomModules.getUtility().append(instruction, header);
                } else {
                    this.header = CustomModules.getUtility().append(instruction, new byte[0][]);
                }
                appendTrailer = false;
                break;
            case ISO:
                // The length placeholder is added only when data or an extra header is present.
                // Empty data with no extra header gives a 5-byte frame: 90, instruction, 00, 00,
                // then trailer 00.
                if (data.length > 0 || (header != null && header.length > 0)) {
                    this.header = new byte[] {(byte) 0x90, instruction, 0x00, 0x00, 0x00};
                } else {
                    this.header = new byte[] {(byte) 0x90, instruction, 0x00, 0x00};
                }
                // Extra header bytes follow the placeholder, so the length byte counts them
                // together with data.
                if (header != null)
                    this.header = CustomModules.getUtility().append(this.header, header);
                trailerByte = 0;
                appendTrailer = true;
                break;
        }
        this.data = Arrays.copyOf(data, data.length);
        this.commandSet = commandSet;
        this.communicationType = communicationType;
    }


    public DesfireCommand(
            byte instruction,
            byte[] addData,
            DESFireEV1.CommunicationType communicationType,
            DESFireEV1.CommandSet commandSet) {

        this.instruction = instruction;
        if (addData == null)
            throw new NullPointerException("DESFireCommand constructor - header == null"); //$NON-NLS-1$
        // A non-empty addData is required; in this form it is the whole payload and data stays
        // null, so nextChunk skips it.
        if (addData.length == 0)
            throw new IllegalArgumentException("DESFireCommand constructor - header.length == 0"); //$NON-NLS-1$

        switch (commandSet) {

            case Native:
                this.header = CustomModules.getUtility().append(instruction, addData);
                appendTrailer = false;
                break;
            case ISO:
                // The ISO header always gets a length placeholder here because addData is known to
                // be non-empty; addData then follows it.
                this.header = new byte[] {(byte) 0x90, instruction, 0x00, 0x00, 0x00};
                this.header = CustomModules.getUtility().append(header, addData);
                trailerByte = 0;
                appendTrailer = true;
                break;
        }

        this.commandSet = commandSet;
        this.communicationType = communicationType;
    }

    public DesfireCommand(
            byte instruction,
            DESFireEV1.CommunicationType communicationType,
            DESFireEV1.CommandSet commandSet) {

        this.instruction = instruction;
        switch (commandSet) {

            case Native:
                this.header = CustomModules.getUtility().append(instruction, new byte[0][]);
                appendTrailer = false;
                break;
            case ISO:
                // With no payload, this 4-byte header becomes 90, instruction, 00, 00, 00 once the
                // trailer is appended, and no length byte is rewritten.
                this.header = new byte[] {(byte) 0x90, instruction, 0x00, 0x00};
                trailerByte = 0;
                appendTrailer = true;
                break;
        }
        this.commandSet = commandSet;
        this.communicationType = communicationType;
    }

    /**
     * The Native branch returns null when called after the last chunk.
     */
    public final byte[] nextChunk() {

        byte[] chunk = null;
        if (frameLength == -1) {
            // Assemble data frame
            if (header != null) {
                frame = Arrays.copyOf(header, header.length);
            }

            if (data != null) {
                frame = CustomModules.getUtility().append(frame, data);
            }

            if (extraData != null) {
                frame = CustomModules.getUtility().append(frame, extraData);
            }

            if (commandSet == DESFireEV1.CommandSet.ISO) {

                // Index 4 gets the count of bytes after the 5-byte header, taken before the
                // trailer is added; header 90 ins 00 00 00 with 3 data bytes gives 8 bytes, so
                // frame[4] = 3, and the trailer makes 9.
                if (frame.length > 4) {
                    frame[4] = (byte) (frame.length - 5);
                }

                if (appendTrailer) {
                    frame = CustomModules.getUtility().append(frame, new byte[] {trailerByte});
                }
            }
            // Caching the length means later calls skip assembly and ignore later changes to data
            // or extraData.
            frameLength = frame.length;
        }

        switch (commandSet) {

            case Native:
                if (hasMoreChunks) {
                    if (offset == 0) {

                        // Native split: the first chunk carries up to 60 frame bytes and each
                        // later chunk is 0xAF plus up to 59 bytes. A 130-byte frame gives chunks
                        // of 60, 1+59 and 1+11 bytes. A frame of exactly 60 bytes goes in one chunk.
                        if (frameLength <= 60) {
                            chunk = CustomModules.getUtility().append(null, Arrays.copyOfRange(frame, offset, frameLength));
                            hasMoreChunks = false;
                            offset = frameLength;
                        } else {
                            chunk = CustomModules.getUtility().append(null, Arrays.copyOfRange(frame, offset, offset + 60));
                            offset += 60;
                        }
                    } else {
                        if ((frameLength - offset) <= 59) {
                            // last chunk
                            hasMoreChunks = false;
                            byte[] fixBytes = {(byte) 0xAF};
                            chunk = CustomModules.getUtility().append(fixBytes, Arrays.copyOfRange(frame, offset, frameLength));
                            offset = frameLength;
                        } else {
                            byte[] fixBytes = {(byte) 0xAF};
                            chunk = CustomModules.getUtility().append(fixBytes, Arrays.copyOfRange(frame, offset, offset + 60 - 1));
                            offset += 59;
                        }
                    }
                }
                break;
            case ISO:
                // ISO frames of 60 bytes or fewer go in one chunk; longer frames starting with
                // 0x90 are chained with 90 AF continuation headers.
                if (frameLength > 60) {

                    if (frame[0] == (byte) 0x90) {
                        if (offset == 0) {

                            // first of several data chunks

                            chunk = new byte[60];
                            // The first chunk keeps the original 5-byte header and 54 payload
                            // bytes, overwrites the length byte with 54 and ends with a zero
                            // trailer, 60 bytes in all.
                            System.arraycopy(frame, 0, chunk, 0, 59);
                            chunk[4] = 54;
                            chunk[59] = 0;
                            offset = 59;

                        } else {

                            // An intermediate chunk carries 54 frame bytes under a 90 AF 00 00 54
                            // header plus a zero trailer; more than 55 bytes left would not fit in
                            // a final chunk of at most 60 bytes.
                            if ((frameLength - offset) > 55) {

                                // intermediate chunk

                                chunk = new byte[60];
                                System.arraycopy(new byte[] {(byte) 0x90, (byte) 0xAF, 0x00, 0x00, 54}, 0, chunk, 0, 5);
                                System.arraycopy(frame, offset, chunk, 5, 54);
                                chunk[59] = 0;
                                // The offset advances by 54, matching the bytes copied.
                                offset = offset + 60 - 6;

                            } else {

                                // last chunk

                                chunk = new byte[(frameLength - offset) + 5];
                                // The remaining bytes include the frame's own trailer, so the
                                // length byte is one less than their count; for a 130-byte frame,
                                // offsets go 0, 59, 113, and the last chunk copies 17 bytes under
                                // length 16, 22 bytes in all.
                                System.arraycopy(new byte[] {(byte) 0x90, (byte) 0xAF, 0x00, 0x00, (byte) (frameLength - offset - 1)}, 0, chunk, 0, 5);
                                System.arraycopy(frame, offset, chunk, 5, (frameLength - offset));
                                offset = frameLength;
                                hasMoreChunks = false;
                            }
                        }
                    } else {

                        // fixed-length-command or long chunk

                        chunk = Arrays.copyOf(frame, 60);
                        // A long frame without the 0x90 prefix is sent as one chunk made of its
                        // first 60 bytes.
                        offset = frameLength;
                        hasMoreChunks = false;
                    }
                } else {

                    // short chunk anyway

                    chunk = Arrays.copyOf(frame, frameLength);
                    offset = frameLength;
                    hasMoreChunks = false;
                }
                break;
        }

        return chunk;
    }

    /**
     * Reads byte 0 of the header for Native and byte 1 for ISO; for the 00 88 header form, this
     * yields 0x88 rather than the given instruction.
     */
    final byte getCommandByte() {
        switch (commandSet) {

            case Native:
                return header[0];
            case ISO:
                return header[1];
            default:
                return 0;
        }
    }

}
