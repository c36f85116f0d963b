/*
 * Adapts a MIFARE Plus card in security level 1 to the IPlusSL1 interface by forwarding
 * Classic-style operations to an optional IMFClassic object. These operations cover the sector and
 * block layout, key A/B authentication, block reads and writes, value operations, UID and card
 * details. Without that object, each of them throws NotSupportedException. getReader, transceive,
 * the type queries and the two ISO-14443-4 methods work through the inherited modules instead, so
 * they still work without it. doOriginalityCheck and exchangeEmpty send an empty APDU and set the
 * inherited layer4Started flag. A static string decoder with its own lookup table and flags is set
 * up when the class loads.
 */
package com.ralvelor.nfclib.plus;

import android.nfc.tech.NfcA;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

final class PlusSL1Wrapper extends AbstractPlusSL1 implements IPlusSL1 {
    /**
     * Target for every Classic-style call. It is set only by the two-argument constructor, and
     * null means those calls throw NotSupportedException instead of reaching the card.
     */
    private IMFClassic classic = null;
    private NfcA nfcA = null;
    /**
     * Lookup table, subtraction key and branch flags read by decodeString. They are static and
     * written only by initTables, so all instances share one setting.
     */
    private static char[] decodeTable;
    private static int decodeKey;
    private static boolean useIntArrayPath;
    private static boolean useByteArrayPath;

    static {
        // initTables has to run before decodeString, because decodeString reads the table, key and
        // flags, which keep their default values until initTables sets them.
        initTables();
        decodeString(null, 127, null, "").intern();
    }

    /**
     * Gives full Classic support: every delegating method below forwards to the supplied object.
     */
    public PlusSL1Wrapper(CustomModules customModules, IMFClassic classic) {
        super(customModules);
        this.classic = classic;
    }

    /**
     * Leaves classic null, so only getReader, transceive, the type queries and the ISO-14443-4
     * methods can succeed on this instance.
     */
    public PlusSL1Wrapper(CustomModules customModules) {
        super(customModules);
    }

    @Override
    public final boolean isFNUID(byte[] uid) {
        // Each delegating method follows the same pattern: forward when classic is set, otherwise
        // throw NotSupportedException, which is unchecked here because nothing is declared.
        if (this.classic != null) {
            try {
                return this.classic.isFNUID(uid);
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final boolean isRandomUID(byte[] uid) {
        if (this.classic != null) {
            try {
                return this.classic.isRandomUID(uid);
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final int getSectorCount() {
        if (this.classic != null) {
            try {
                // The sector and block layout is not computed here. It comes entirely from the
                // Classic implementation, so it is only known when that object was supplied.
                return this.classic.getSectorCount();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final int getBlockCount() {
        if (this.classic != null) {
            try {
                return this.classic.getBlockCount();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final int getBlockCountInSector(int sector) {
        if (this.classic != null) {
            try {
                return this.classic.getBlockCountInSector(sector);
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final int blockToSector(int block) {
        if (this.classic != null) {
            try {
                return this.classic.blockToSector(block);
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final int sectorToBlock(int sector) {
        if (this.classic != null) {
            try {
                return this.classic.sectorToBlock(sector);
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final void authenticateSectorWithKeyA(int sector, byte[] key) {
        if (this.classic != null) {
            try {
                // Authentication state lives in the Classic object, so it must be done through
                // that object before readBlock or writeBlock on the same sector.
                this.classic.authenticateSectorWithKeyA(sector, key);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void authenticateSectorWithKeyB(int sector, byte[] key) {
        if (this.classic != null) {
            try {
                this.classic.authenticateSectorWithKeyB(sector, key);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final byte[] readBlock(int block) {
        if (this.classic != null) {
            try {
                return this.classic.readBlock(block);
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final void writeBlock(int block, byte[] data) {
        if (this.classic != null) {
            try {
                this.classic.writeBlock(block, data);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void increment(int block, int value) {
        if (this.classic != null) {
            try {
                // increment, decrement, transfer and restore are forwarded one by one, so any
                // order the card needs between them is left to the Classic implementation.
                this.classic.increment(block, value);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void decrement(int block, int value) {
        if (this.classic != null) {
            try {
                this.classic.decrement(block, value);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void transfer(int block) {
        if (this.classic != null) {
            try {
                this.classic.transfer(block);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void restore(int block) {
        if (this.classic != null) {
            try {
                this.classic.restore(block);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final byte[] transceive(byte[] command) {
        try {
            // Unlike its neighbours, this never checks classic. Raw frames always go through the
            // superclass, so it works in both constructor modes.
            return super.transceive(command);
        } finally {
        }
    }

    @Override
    public final int getMaxTransceiveLength() {
        if (this.classic != null) {
            try {
                // The length limit comes from the Classic object, which is why it also throws
                // without one, even though transceive itself does not use that object.
                return this.classic.getMaxTransceiveLength();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final void setAuthConfig(int option, byte[] configData, byte[] keyData, byte[] extraData) {
        if (this.classic != null) {
            try {
                this.classic.setAuthConfig(option, configData, keyData, extraData);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final void personalizedUid(byte uidOption) {
        if (this.classic != null) {
            try {
                this.classic.personalizedUid(uidOption);
                return;
            } finally {
            }
        }
        try {
            throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public final byte[] getUID() {
        if (this.classic != null) {
            try {
                return this.classic.getUID();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final byte[] getManufacturerUID() {
        if (this.classic != null) {
            try {
                return this.classic.getManufacturerUID();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final boolean isNXP() {
        if (this.classic != null) {
            try {
                return this.classic.isNXP();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final byte[] getATQA() {
        if (this.classic != null) {
            try {
                return this.classic.getATQA();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final short getSAK() {
        if (this.classic != null) {
            try {
                return this.classic.getSAK();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final byte[] getManufacturerData() {
        if (this.classic != null) {
            try {
                return this.classic.getManufacturerData();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("MIFARE Classic is not supported currently. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final IMFClassic.CardDetails getCardDetails() {
        if (this.classic != null) {
            try {
                return this.classic.getCardDetails();
            } finally {
            }
        } else {
            try {
                // The message differs from the generic one because card details, delivery type and
                // total memory cannot be reported at all without Classic support.
                throw new NotSupportedException("Card details cannot be determined without MifareClassic support on the device. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final IReader getReader() {
        // Reads the field once into a local and uses that local for both the check and the call.
        IMFClassic mfClassic = this.classic;
        if (mfClassic != null) {
            try {
                return mfClassic.getReader();
            } finally {
            }
        }
        // Fallback path, so getReader never throws NotSupportedException: with no Classic object,
        // the reader comes from the transceive module held in the inherited modules.
        return this.modules.getTransceive().getReader();
    }

    @Override
    public final String getDeliveryType() {
        if (this.classic != null) {
            try {
                return this.classic.getDeliveryType();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("Delivery type is unknown. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final CardType getType() {
        // This is a constant, independent of classic, so the card type can be read in either
        // constructor mode.
        return CardType.PlusSL1;
    }

    @Override
    public final int getTotalMemory() {
        if (this.classic != null) {
            try {
                return this.classic.getTotalMemory();
            } finally {
            }
        } else {
            try {
                throw new NotSupportedException("Total memory is unknown. Please set Android MifareClassic object in getPlusSL1 in PlusSL1Factory to get this info");
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    @Override
    public final IPlus.SubType getPlusType() {
        // The Plus subtype is not probed here and is always reported as UNKNOWN.
        return IPlus.SubType.UNKNOWN;
    }

    @Override
    public final boolean doOriginalityCheck(IKeyData keyData) {
        // A null key is rejected with UsageException before anything is sent to the card.
        if (keyData == null) {
            throw new UsageException("Invalid sl1CardAuthenticationKey Object");
        }
        // An empty APDU is exchanged to activate ISO-14443-4 before authenticating.
        byte[] response = this.modules.getTransceive().apduExchange(new byte[0]);
        // The flag is set before the response is checked, so it stays true even when the method
        // then throws PICCException.
        this.layer4Started = true;
        // A null or zero-length response counts as failed activation. Only a reply of at least one
        // byte leads on to authentication.
        if (response != null && response.length != 0) {
            // Whatever authenticate throws passes out uncaught. As a result, this method either
            // returns true or throws, and never returns false.
            authenticate(true, keyData, 36868, new byte[0]);
            return true;
        }
        throw new PICCException("Failed to activate ISO-14443-4");
    }

    @Override
    public final byte[] exchangeEmpty() {
        // Same empty-APDU activation as doOriginalityCheck, but the reply is returned as-is, with
        // no null or length check, and no authentication follows.
        byte[] response = this.modules.getTransceive().apduExchange(new byte[0]);
        // Set whatever the reply is, including null or empty, which the caller must check.
        this.layer4Started = true;
        try {
            return response;
        } finally {
        }
    }

    /**
     * The only writer of the decoder's static state in this class. Both flags are set true, so
     * decodeString takes its byte branch.
     */
    static void initTables() {
        decodeTable = "".toCharArray();
        useIntArrayPath = true;
        decodeKey = 91;
        useByteArrayPath = true;
    }

    // Maps each source value, read back to front, through the lookup table.
    private static String decodeString(int[] intData, int offset, String charData, String byteData) {
        byte[] bytes = null;
        // A null byteData leaves bytes null. The byte branch dereferences it without a check, so
        // with the flags as initTables sets them, byteData must not be null.
        if (byteData != null) {
            try {
                // ISO-8859-1 maps each char to exactly one byte, so bytes has the same length as
                // byteData. The checked UnsupportedEncodingException is rethrown unchecked through
                // sneakyThrow.
                bytes = byteData.getBytes("ISO-8859-1");
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
        char[] chars = null;
        if (charData != null) {
            chars = charData.toCharArray();
        }
        // The static fields are copied into locals once, so the loops below read fixed values.
        char[] table = decodeTable;
        int key = decodeKey;
        // Branch order matters: useByteArrayPath is tested first, so useIntArrayPath is consulted
        // only when it is false, and the intData path runs only when both flags are false.
        if (useByteArrayPath) {
            int length = bytes.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                // The output is filled front to back while the input is read back to front. For
                // length 3, index 0 reads position 2, index 1 reads position 1 and index 2 reads
                // position 0. In this branch offset is added to the value, whereas the other two
                // branches subtract it.
                result[index] = (char) (table[bytes[(length - 1) - index] + offset] - key);
            }
            return new String(result);
        } else if (!useIntArrayPath) {
            int length = intData.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = (char) (table[intData[(length - 1) - index] - offset] - key);
            }
            return new String(result);
        } else {
            int length = chars.length;
            char[] result = new char[length];
            for (int index = 0; index < length; index++) {
                // Each char is subtracted by offset to form the table index, and key is subtracted
                // from the table entry. Both subtractions happen in int arithmetic before the cast
                // back to char.
                result[index] = (char) (table[chars[(length - 1) - index] - offset] - key);
            }
            return new String(result);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not, leaves
        // without being wrapped. The declared RuntimeException return type lets callers write
        // "throw sneakyThrow(e)" so the compiler sees the branch end.
        throw (T) thrown;
    }
}
