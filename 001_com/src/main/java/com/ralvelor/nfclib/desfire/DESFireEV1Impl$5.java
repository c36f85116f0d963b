/*
 * Builds static int tables that turn each enum constant's ordinal into a small case number (1, 2,
 * 3 and so on), so switch statements elsewhere in the package can branch on plain ints instead of
 * the enum objects. Each table is sized to its enum's values().length and filled once in the
 * static initializer, when the class is first loaded. Entries that are never set stay 0, which
 * matches no case number. Every assignment sits in its own try block that catches
 * NoSuchFieldError. If a named constant is absent from its enum at run time, only that one entry
 * is skipped and the rest of the tables are still filled.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.TotalMemSize;

final class DESFireEV1Impl$5 {
    static final int[] $SwitchMap$com$nxp$nfclib$TotalMemSize;
    static final int[] $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$AuthType;
    static final int[] $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$CommandSet;
    static final int[] $SwitchMap$com$nxp$nfclib$KeyType;
    static final int[] $SwitchMap$com$nxp$nfclib$desfire$DESFireFile$FileType;
    static final int[] $SwitchMap$com$nxp$nfclib$desfire$DESFireEV1Impl$Variant;
    /**
     * This is the only table sized in its declaration. Each of the others is created inside the
     * static block just before its entries are written, so no table is indexed before it exists.
     */
    static final int[] $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$CommunicationType = new int[IDESFireEV1.CommunicationType.values().length];

    static {
        try {
            // Example: if Enciphered has ordinal 0, entry 0 becomes 1, and a switch that reads
            // this table at Enciphered.ordinal() takes its first case.
            $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$CommunicationType[IDESFireEV1.CommunicationType.Enciphered.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$CommunicationType[IDESFireEV1.CommunicationType.MACed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$CommunicationType[IDESFireEV1.CommunicationType.Plain.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$nxp$nfclib$desfire$DESFireEV1Impl$Variant = new int[DESFireEV1Impl.Variant.values().length];
        try {
            int[] switchMap = $SwitchMap$com$nxp$nfclib$desfire$DESFireEV1Impl$Variant;
            int constant = DESFireEV1Impl.Variant.PRIMARY.ordinal();
            switchMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            int[] switchMap = $SwitchMap$com$nxp$nfclib$desfire$DESFireEV1Impl$Variant;
            int constant = DESFireEV1Impl.Variant.SECONDARY.ordinal();
            switchMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        // The five file types get numbers 1 to 5 in the order listed, starting with DataStandard
        // and ending with RecordLinear.
        $SwitchMap$com$nxp$nfclib$desfire$DESFireFile$FileType = new int[DESFireFile.FileType.values().length];
        try {
            $SwitchMap$com$nxp$nfclib$desfire$DESFireFile$FileType[DESFireFile.FileType.DataStandard.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$DESFireFile$FileType[DESFireFile.FileType.DataBackup.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$DESFireFile$FileType[DESFireFile.FileType.Value.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$DESFireFile$FileType[DESFireFile.FileType.RecordCyclic.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$DESFireFile$FileType[DESFireFile.FileType.RecordLinear.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        // THREEDES maps to 1 and AES128 to 4. A key type not listed here reads 0 and so matches
        // none of these case numbers.
        $SwitchMap$com$nxp$nfclib$KeyType = new int[KeyType.values().length];
        try {
            $SwitchMap$com$nxp$nfclib$KeyType[KeyType.THREEDES.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$KeyType[KeyType.TWO_KEY_THREEDES.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$KeyType[KeyType.THREE_KEY_THREEDES.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$KeyType[KeyType.AES128.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$CommandSet = new int[IDESFireEV1.CommandSet.values().length];
        try {
            $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$CommandSet[IDESFireEV1.CommandSet.Native.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$CommandSet[IDESFireEV1.CommandSet.ISO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Native and ISO appear here as well as in the command-set table. The numbers are kept
        // apart because each table is indexed by a different enum's ordinals.
        $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$AuthType = new int[IDESFireEV1.AuthType.values().length];
        try {
            $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$AuthType[IDESFireEV1.AuthType.Native.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$AuthType[IDESFireEV1.AuthType.ISO.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$desfire$IDESFireEV1$AuthType[IDESFireEV1.AuthType.AES.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // The memory sizes get 1 to 4 in the listed order, with Unknown last at 4.
        $SwitchMap$com$nxp$nfclib$TotalMemSize = new int[TotalMemSize.values().length];
        try {
            $SwitchMap$com$nxp$nfclib$TotalMemSize[TotalMemSize.EightK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$TotalMemSize[TotalMemSize.FourK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$TotalMemSize[TotalMemSize.TwoK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$nxp$nfclib$TotalMemSize[TotalMemSize.Unknown.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
