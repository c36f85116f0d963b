/*
 * Checks replies from a DESFire card and turns failure status codes into exceptions whose messages
 * come from a string table that is decoded once when the class loads. Replies are judged in one of
 * three forms: a single native status byte, a `DESFireResponseFrame` with SW1/SW2, or a raw reply
 * ending in an ISO 7816 status word. Native codes are looked up in a byte-keyed map and ISO status
 * words in an `ISORespStatusType`-keyed map, and both maps are built in the static block. The
 * class also has small checks on file access settings, command codes and communication-mode flags.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.ISORespStatusType;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DESFireUtil {

    /**
     * Built once in the static block; the public getters below build a fresh map on each call, so
     * changing a returned map does not affect these lookups.
     */
    private static final Map<ISORespStatusType, String> isoRespStatusMap;
    private static final Map<Byte, String> nativeRespStatusMap;

    /**
     * Message texts addressed by fixed index from the map builders and the validators; it must be
     * filled before either map is built.
     */
    private static final String[] stringTable;

    static {
        // Forty-eight entries (indices 0 to 47), each run through `stringf` before use; the
        // validators use indices as high as 47.
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = stringf(encoded[i]);
        }
        // `stringTable` is assigned before the two map builders run, because both read it; if this
        // order were swapped they would read a null array.
        stringTable = decoded;
        isoRespStatusMap = getISORespStatusMap();
        nativeRespStatusMap = getNativeRespStatusMap();
    }

    /**
     * Only static helpers, so instances are not allowed.
     */
    private DESFireUtil() {}

    /**
     * Maps single native status bytes to message texts; `Byte` keys let a raw `byte` be autoboxed
     * for lookup.
     */
    public static Map<Byte, String> getNativeRespStatusMap() {
        HashMap<Byte, String> nativeRespStatusMap = new HashMap<Byte, String>();

        nativeRespStatusMap.put((byte) 0x00, stringTable[10]);
        nativeRespStatusMap.put((byte) 0x0C, stringTable[24]);
        nativeRespStatusMap.put((byte) 0x0E, stringTable[4]);
        nativeRespStatusMap.put((byte) 0x1C, stringTable[12]);
        nativeRespStatusMap.put((byte) 0x1E, stringTable[3]);
        nativeRespStatusMap.put((byte) 0x40, stringTable[22]);
        nativeRespStatusMap.put((byte) 0x7E, stringTable[15]);
        nativeRespStatusMap.put((byte) 0x9D, stringTable[20]);
        nativeRespStatusMap.put((byte) 0x9E, stringTable[18]);
        nativeRespStatusMap.put((byte) 0xA0, stringTable[13]);
        nativeRespStatusMap.put((byte) 0xA1, stringTable[8]);
        nativeRespStatusMap.put((byte) 0xAE, stringTable[16]);
        nativeRespStatusMap.put((byte) 0xAF, stringTable[23]);
        nativeRespStatusMap.put((byte) 0xBE, stringTable[17]);
        nativeRespStatusMap.put((byte) 0xC1, stringTable[9]);
        nativeRespStatusMap.put((byte) 0xCA, stringTable[5]);
        nativeRespStatusMap.put((byte) 0xCD, stringTable[11]);
        nativeRespStatusMap.put((byte) 0xCE, stringTable[14]);
        nativeRespStatusMap.put((byte) 0xDE, stringTable[19]);
        nativeRespStatusMap.put((byte) 0xEE, stringTable[6]);
        nativeRespStatusMap.put((byte) 0xF0, stringTable[7]);
        nativeRespStatusMap.put((byte) 0xF1, stringTable[21]);
        nativeRespStatusMap.put((byte) 0x0B, stringTable[25]);

        return nativeRespStatusMap;
    }

    /**
     * Maps SW1/SW2 pairs to texts; lookups go through `getIsoErrorString`, which compares the SW1
     * and SW2 values directly instead of relying on `ISORespStatusType` key equality.
     */
    public static Map<ISORespStatusType, String> getISORespStatusMap() {
        Map<ISORespStatusType, String> isoRespStatusMap = new HashMap<ISORespStatusType, String>();

        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x62, (byte) 0x82), stringTable[44]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x65, (byte) 0x81), stringTable[31]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x67, (byte) 0x00), stringTable[43]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x69, (byte) 0x82), stringTable[39]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x69, (byte) 0x85), stringTable[34]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x6A, (byte) 0x82), stringTable[36]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x6A, (byte) 0x86), stringTable[42]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x6A, (byte) 0x87), stringTable[40]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x6B, (byte) 0x00), stringTable[41]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x6C, (byte) 0x00), stringTable[37]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x6D, (byte) 0x00), stringTable[32]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x6E, (byte) 0x00), stringTable[35]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x6F, (byte) 0x00), stringTable[45]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x62, (byte) 0x83), stringTable[33]);
        isoRespStatusMap
                .put(new ISORespStatusType((byte) 0x90, (byte) 0x00), stringTable[38]);

        return isoRespStatusMap;

    }


    /**
     * Treats `resp[0]` as a native status. Codes 0x0C, 0x00, 0xAF and 0x90 return normally. Any
     * other known native code throws `InvalidResponseLengthException` with its mapped text.
     * Otherwise the first two bytes are tried as an ISO status word: a match throws
     * `PICCException`, and no match, or a reply shorter than two bytes, throws
     * `InvalidResponseLengthException`.
     */
    public static void invalidResponse(byte[] resp) {
        if (null == resp)
            throw new InvalidResponseLengthException(stringTable[46]);

        // The byte is sign-extended, so 0xAF becomes -81, and the `(byte)` casts below sign-extend
        // the constants the same way to keep the comparisons true.
        int respStatus = resp[0];

        if (respStatus == 0x0C) {
            // no action required but command completed successfully
            return;
        } else if (respStatus == 0x00)
            return;
        else if (respStatus == (byte) 0xAF) {
            // more data frames follow
            return;
        } else if (respStatus == (byte) 0x90) {
            return;
        } else {
            if (nativeRespStatusMap.containsKey(resp[0])) {
                throw new InvalidResponseLengthException(nativeRespStatusMap.get(resp[0]));
            }
        }
        if (resp.length < 2)
            throw new InvalidResponseLengthException(stringTable[47]);
        // `getIsoErrorString` reads the last two bytes of its argument, so a two-byte copy makes
        // it test `resp[0]` and `resp[1]`.
        byte[] statusWord = new byte[2];
        statusWord[0] = resp[0];
        statusWord[1] = resp[1];
        String text = getIsoErrorString(statusWord);
        if (!text.isEmpty()) {
            throw new PICCException(text);
        }
        throw new InvalidResponseLengthException(stringTable[47]);
    }

    /**
     * When SW1 is 0x91 or 0x90, SW2 is handled as a native status. A known non-success code throws
     * `PICCException` with its text, a separator and SW2 as a signed decimal (0xAE prints as -82).
     * Other SW2 values go through the byte-array check, which returns for success codes and throws
     * for unknown ones. For any other SW1, a matching ISO word throws, and an unmatched one
     * returns without error.
     */
    public static void invalidResponse(DESFireResponseFrame resp) {
        if (null == resp)
            throw new InvalidResponseLengthException(stringTable[2]);
        if (((resp.sw1 & 0x00FF) == 0x91)
                || ((resp.sw1 & 0x00FF) == 0x90)) {
            if (nativeRespStatusMap.containsKey(resp.sw2)
                    && resp.sw2 != 0x0C
                    && resp.sw2 != 0x00
                    && resp.sw2 != (byte) 0xAF
                    && resp.sw2 != (byte) 0x90) {
                String errorText = nativeRespStatusMap.get(Byte.valueOf(resp.sw2)) + stringTable[1] + resp.sw2;
                throw new PICCException(nativeRespStatusMap.get(Byte.valueOf(resp.sw2)) + stringTable[0] + resp.sw2);
            }
            byte[] nativeStatus = new byte[1];
            nativeStatus[0] = resp.sw2;
            // A one-byte array makes the delegate return for success codes and hit its length
            // check for unknown ones; for example, SW2 0x55 throws the length exception.
            invalidResponse(nativeStatus);
            return;
        }
        String text = getIsoErrorString(new byte[] {resp.sw1, resp.sw2});
        if (!text.isEmpty()) {
            throw new PICCException(text);
        }
    }

    /**
     * Judges a raw reply by its trailing status word, so data may come before it. A single-byte
     * reply is first checked as a native status. SW1 0x91 passes the last byte to the native
     * check, and SW1 0x90 accepts any SW2.
     */
    public static void invalidResponseISO(byte[] resp) {
        if (null == resp)
            throw new InvalidResponseLengthException(stringTable[26]);

        if (resp.length == 1)
            invalidResponse(resp);

        if (resp.length < 2)
            throw new InvalidResponseLengthException(stringTable[28]);

        if ((resp[resp.length - 2] & 0xFF) == 0x91) {
            // The range copy keeps only the final byte, which is the native status code.
            invalidResponse(Arrays.copyOfRange(resp, resp.length - 1, resp.length));
            return;
        } else if ((resp[resp.length - 2] & 0xFF) == 0x90)
            return;
        String errorText = getIsoErrorString(resp);

        if (!errorText.equals("")) {
            // SW1 and SW2 are added to the message as signed decimals; for example, 6A 82 appears
            // as 106 and -126.
            throw new PICCException(errorText + stringTable[30]
                    + resp[resp.length - 2] + stringTable[27]
                    + resp[resp.length - 1]);
        }
        // Reached for an unknown status word that is neither 0x90 nor 0x91, so any unlisted code
        // is rejected.
        throw new InvalidResponseLengthException(stringTable[29]);
    }

    /**
     * Scans every key and compares it with the last two bytes of `resp`, which must be at least
     * two long. It returns the empty string when nothing matches, and the callers test for that to
     * decide whether to throw.
     */
    public static String getIsoErrorString(byte[] resp) {
        for (ISORespStatusType key : isoRespStatusMap.keySet()) {
            if (key.getSW1() == resp[resp.length - 2]) {
                if (key.getSW2() == resp[resp.length - 1]) {
                    return isoRespStatusMap.get(key);
                }
            }
        }
        return "";
    }

    /**
     * True only when all three access fields equal 0x0e; the "not authenticated" variant below
     * needs just one of them to.
     */
    public static boolean isCommunicationTypePlainIfmIsAuthenticated(DESFireFile.FileSettings fSetting) {
        if (fSetting.readAccess == 0x0e && fSetting.readWriteAccess == 0x0e && fSetting.writeAccess == 0x0e) {
            return true;
        }
        return false;
    }

    public static boolean isCommunicationTypePlainIfmIsNotAuthenticated(
            DESFireFile.FileSettings fSetting) {

        if ((fSetting.readAccess == 0x0e) || (fSetting.readWriteAccess == 0x0e)
                || (fSetting.writeAccess == 0x0e)) {
            return true;
        }
        return false;
    }

    public static boolean checkCommand(CommandFrame command) {
        if ((command.commandCode == 0x5A)
                || (command.commandCode == (byte) 0xF2)
                || (command.commandCode == (byte) 0xFD)) {
            return true;
        }
        return false;
    }

    /**
     * Only the two low bits count; for example, 0x33 masks to 0x03 and gives `Enciphered`. The
     * value 0x02 falls through to `Plain`, like 0x00.
     */
    static IDESFireEV1.CommunicationType communicationTypeFromFlags(byte f) {
        switch (f & 0x03) {
            case 0x00:
                return IDESFireEV1.CommunicationType.Plain;

            case 0x01:
                return IDESFireEV1.CommunicationType.MACed;

            case 0x03:
                return IDESFireEV1.CommunicationType.Enciphered;
            default:
                return IDESFireEV1.CommunicationType.Plain;
        }
    }

    /**
     * Same all-three test as the `FileSettings` overload, applied to EV3 settings.
     */
    public static boolean isCommunicationTypePlainIfmIsAuthenticated(
            DESFireEV3File.EV3FileSettings fSetting) {

        if (fSetting.readAccess == 0x0e && fSetting.readWriteAccess == 0x0e && fSetting.writeAccess == 0x0e) {
            return true;
        }
        return false;
    }

    /**
     * Same any-one test, for EV3 settings.
     */
    public static boolean isCommunicationTypePlainIfmIsNotAuthenticated(
            DESFireEV3File.EV3FileSettings fSetting) {
        if ((fSetting.readAccess == 0x0e) || (fSetting.readWriteAccess == 0x0e)
                || (fSetting.writeAccess == 0x0e)) {
            return true;
        }
        return false;
    }

    /**
     * Same all-three test, for EV3C settings.
     */
    public static boolean isCommunicationTypePlainIfmIsAuthenticated(
            DESFireEV3CFile.EV3CFileSettings fSetting) {
        if (fSetting.readAccess == 0x0e && fSetting.readWriteAccess == 0x0e && fSetting.writeAccess == 0x0e) {
            return true;
        }
        return false;
    }

    /**
     * Same any-one test, for EV3C settings.
     */
    public static boolean isCommunicationTypePlainIfmIsNotAuthenticated(
            DESFireEV3CFile.EV3CFileSettings fSetting) {

        if ((fSetting.readAccess == 0x0e) || (fSetting.readWriteAccess == 0x0e)
                || (fSetting.writeAccess == 0x0e)) {
            return true;
        }

        return false;
    }

    // XORs each character with a key byte chosen by its position modulo 5
    private static String stringf(String roomsString) {
        // `toCharArray` returns a new array, so the argument is left unchanged; because XOR undoes
        // itself, running the result through again gives back the input.
        char[] charArray = roomsString.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            int keyByte;
            switch (i % 5) {
                case 0:
                    keyByte = 62;
                    break;
                case 1:
                    keyByte = 66;
                    break;
                case 2:
                    keyByte = 62;
                    break;
                case 3:
                    keyByte = 73;
                    break;
                default:
                    keyByte = 62;
                    break;
            }
            charArray[i] = (char) (charArray[i] ^ keyByte);
        }
        // Interning makes equal decoded texts share one instance.
        return new String(charArray).intern();
    }
}
