package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NotSupportedException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MIFARE Identity implementation on top of a DESFire EV2 session using the ISO command set.
 */
class MIFAREIdentityImpl implements IMIFAREIdentity {

    private final IDESFireEV2 session;
    private final CardType cardType = CardType.MIFAREIdentity;
    private IdentityFCIInfoForC1Type fciInfo = null;
    private static final byte[] appId = new byte[]{(byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x96, 0x56, 0x43, 0x41,
            0x03, (byte) 0xF0, 0x15, 0x40, 0x20, (byte) 0xD4, 0x00, 0x0D};
    private static final String[] strings;

    static {
        // Message texts are stored encoded and decoded once when the class is loaded
        String[] encoded = new String[]{
                "", "", "", "", "",
                "", "", "", "", "",
                "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    MIFAREIdentityImpl(CustomModules customModules) {
        this.session = new DesfireSession(customModules);
        this.session.setCommandSet(IDESFireEV1.CommandSet.ISO);
    }

    /**
     * Returns a copy of the MIFARE Identity RID used to select the application.
     */
    public static byte[] getRID() {
        return Arrays.copyOfRange(appId, 0, appId.length);
    }

    /**
     * Selects the MIFARE Identity application and returns the FCI data.
     */
    @Override
    public byte[] selectMIFAREIdentityAppAndReturnFCI() {
        // ISO SELECT COMMAND
        return session.isoSelectFile(false, (byte) 4, true, appId);
    }

    /**
     * Authenticates with the given key number and {@link IKeyData} in EV2First mode.
     */
    @Override
    public void authenticate(int keyID, IKeyData keyData) {
        session.authenticateEV2First(keyID, keyData, new byte[]{});
    }

    /**
     * Returns the Application UID of MIFARE Identity.
     *
     * @param applAuthKey - A {@link IKeyData} containing the Application UID
     *                    Authentication AES Key is used for Authentication.
     * @return byte array containing the Application UID.
     *
     * @throws {@link UsageException} - If Authentication Key is NULL.
     * OPERATION : 1. Select Application for getManufacturerUID Command.
     * 2. AES Key Authentication for getManufacturerUID.
     */
    @Override
    public byte[] getApplicationUID(IKeyData applAuthKey) {
        if (applAuthKey == null) {
            throw new UsageException(strings[7]);
        }
        selectMIFAREIdentityAppAndReturnFCI();
        authenticate(4, applAuthKey);
        return session.getManufacturerUID();
    }

    /**
     * Reads the MIFARE Secure Token.
     *
     * @param readKey
     * @param offset  - offset for data in MIFARE Secure Identity
     *                for Token Secret Template (MST).
     * @param length  - Length is length of Token secret Template.
     * @return
     *
     * 1. Select MIFAREidentity Application
     * 2. Authenticate with readKey
     * 3. Read MIFARE Secure Token
     *
     * Note :Before reading Secure Token Command, Selecting MIFAREIdentity
     * application is mandatory.
     * Note :Before reading Secure Token, Authenticating with readKey is mandatory.
     */
    @Override
    public byte[] readMIFARESecureToken(IKeyData readKey, int offset, int length) {
        AnalyticsTracker.getInstance().sendEvent(strings[8]);
        if (readKey == null) {
            throw new UsageException(strings[9]);
        }
        selectMIFAREIdentityAppAndReturnFCI();//IMPORTANT
        authenticate(1, readKey);
        return session.readData(0, offset, length);
    }

    /**
     * This function will issue the commit transaction command to MIFARE Identity.
     * The return response of commit transaction is
     * Transaction Counter (TC) - 4 Bytes
     * Transaction Mac (TMAC) - 8 Byte
     *
     * @return transaction counter (TC) and 8 byte transction mac (TMAC)
     */
    @Override
    public byte[] commitTransaction() {
        return session.commitAndGetTransactionMac();
    }

    /**
     * Checks the transaction parameters and commits them as reader id.
     *
     * @param params
     * @return
     */
    @Override
    public byte[] issueTransaction(IssueTransactionParams params) {
        AnalyticsTracker.getInstance().sendEvent(strings[14]);
        byte[] posId = params.getPosId();
        if (posId != null) {
            if (params.getPosId().length != 5) {
                throw new UsageException(strings[10]);
            }
        }
        byte[] unixTime = params.getUnixTime();
        if (unixTime != null) {
            if (params.getUnixTime().length != 4) {
                throw new UsageException(strings[12]);
            }
        }
        byte[] gps = params.getGpsCoordinates();
        if (gps != null) {
            if (params.getGpsCoordinates().length != 6) {
                throw new UsageException(strings[13]);

            }
        }
        byte[] summary = params.getTransactionSummary();
        if (summary != null) {
            if (params.getTransactionSummary().length != 1) {
                throw new UsageException(strings[11]);
            }
        }

        //Concatenate all parameters
        byte[] commitReaderIdCmd = CustomModules.getUtility().append(
                new byte[][]{
                        params.getPosId(),
                        params.getUnixTime(),
                        params.getGpsCoordinates(),
                        params.getTransactionSummary()
                });
        return session.commitReaderId(commitReaderIdCmd);
    }

    /**
     * Offline transaction. Checks the transaction parameters and writes them
     * as an enciphered record to file 1.
     */
    @Override
    public void writeOfflineTransaction(IssueTransactionParams params) {
        AnalyticsTracker.getInstance().sendEvent(strings[3]);
        byte[] posId = params.getPosId();
        if (posId != null) {
            if (params.getPosId().length != 5) {
                throw new UsageException(strings[2]);
            }
        }
        byte[] unixTime = params.getUnixTime();
        if (unixTime != null) {
            if (params.getUnixTime().length != 4) {
                throw new UsageException(strings[4]);
            }
        }
        byte[] gps = params.getGpsCoordinates();
        if (gps != null) {
            if (params.getGpsCoordinates().length != 6) {
                throw new UsageException(strings[1]);
            }
        }
        byte[] summary = params.getTransactionSummary();
        if (summary != null) {
            if (params.getTransactionSummary().length != 1) {
                throw new UsageException(strings[0]);
            }
        }

        //Concatenate all parameters
        byte[] writeOfflineTxnCmd = CustomModules.getUtility().append(
                new byte[][]{
                        params.getPosId(),
                        params.getUnixTime(),
                        params.getGpsCoordinates(),
                        params.getTransactionSummary()
                });

        session.writeRecord(1, 0, writeOfflineTxnCmd, IDESFireEV1.CommunicationType.Enciphered);
    }

    /**
     * Read the offline transaction records written in the transaction file.
     *
     * returns list of byte array, one 32 byte entry per record.
     */
    @Override
    public List<byte[]> readOfflineTransaction() {

        List<byte[]> transactionsList = new ArrayList<byte[]>();

        int fileId = 0x01;
        byte[] fileData = session.readRecords(fileId, 0, 0);
        int entrySize = 32;
        for (int i = 0; i < (fileData.length / entrySize); i++) {
            transactionsList.add(Arrays.copyOfRange(fileData, (i * entrySize),
                    (i * entrySize) + entrySize));
        }
        return transactionsList;
    }



    /**
     * Helper function returns back {@link MIFAREIdentityValidationAttributes}
     *
     * @param params
     * @param applAuthKey
     * @param readKey
     * @param tokenOffset
     * @param tokenLength
     * @return
     */
    @Override
    public MIFAREIdentityValidationAttributes getMIFAREIdentityValidationAttributes(IssueTransactionParams params, IKeyData applAuthKey, IKeyData readKey, int tokenOffset, int tokenLength) {

        MIFAREIdentityValidationAttributes mifareAttr = new MIFAREIdentityValidationAttributes();
        byte[] fci = selectMIFAREIdentityAppAndReturnFCI();

        authenticate(4, applAuthKey);
        byte[] uid = session.getManufacturerUID();
        mifareAttr.setUid(uid);
        mifareAttr.setFci(fci);

        authenticate(1, readKey);
        byte[] mst = session.readData(0, tokenOffset, tokenLength);
        mifareAttr.setMst(mst);

        byte[] ptmri = issueTransaction(params);
        byte[] tmri = CustomModules.getUtility().append(
                new byte[][]{
                        params.getPosId(),
                        params.getUnixTime(),
                        params.getGpsCoordinates(),
                        params.getTransactionSummary()
                });

        mifareAttr.setPtmri(ptmri);
        mifareAttr.setTmri(tmri);

        byte[] command = new byte[]{(byte) 0xAD};
        mifareAttr.setCommand(command);

        byte[] fileNo = new byte[]{0x00};
        mifareAttr.setFileNo(fileNo);

        byte[] off = CustomModules.getUtility().intToBytes(tokenOffset, 4);
        mifareAttr.setOffset(off);

        byte[] length = CustomModules.getUtility().intToBytes(tokenLength, 4);
        mifareAttr.setLength(length);

        mifareAttr.setData(mst);

        byte[] commitRes = commitTransaction();
        byte[] tmc = Arrays.copyOfRange(commitRes, 0, 4);
        byte[] tmv = Arrays.copyOfRange(commitRes, 4, 12);
        mifareAttr.setTmc(tmc);
        mifareAttr.setTmv(tmv);
        return mifareAttr;
    }

    @Override
    public IReader getReader() {
        return session.getReader();
    }

    public String getDeliveryType() {
        throw new NotSupportedException(strings[5]);
    }

    public CardType getType() {
        return cardType;
    }

    @Override
    public int getTotalMemory() {
        return session.getTotalMemory();
    }

    @Override
    public byte[] getUID() {
        return session.getUID();
    }

    @Override
    public byte[] getManufacturerUID() {
        return session.getManufacturerUID();
    }

    @Override
    public boolean isNXP() {
        return session.isNXP();
    }

    @Override
    public CardDetails getCardDetails() {
        throw new NotSupportedException(strings[6]);
    }

    @Override
    public byte[] selectVirtualCard(byte[] aid, IKeyData rdKey, IKeyData wrKey) {
        return session.selectVirtualCard(aid, rdKey, wrKey);
    }


    @Override
    public byte[] commitTranscation() {
        return session.commitAndGetTransactionMac();
    }
}
