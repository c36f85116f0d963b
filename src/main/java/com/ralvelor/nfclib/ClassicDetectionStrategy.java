/*
 * Decides whether a tag is a Classic card and, if so, which variant. detectCardType checks the tag
 * and hands an NfcA handle to detectClassicCard, which connects, authenticates sector 0 with the
 * default key, reads block 0 and the UID, and runs the clone checks. A flagged card yields
 * UnknownCard; otherwise detectClassicEV1 reconnects and chooses EV1 or plain, using an
 * originality check for 1K cards and a byte in block 0 for 4K cards. Each stage opens and closes
 * its own reader connection, so the EV1 stage starts from a closed reader.
 */
package com.ralvelor.nfclib;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.selvarel.util.CharBlockCipher;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.classic.IMFClassic;
import com.ralvelor.nfclib.classic.IMFClassicEV1;
import com.ralvelor.nfclib.classic.MFClassic;
import com.ralvelor.nfclib.classic.MFClassicEV1;
import com.ralvelor.nfclib.clonedetection.ClassicCloneDetection;
import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

final class ClassicDetectionStrategy extends CardDetector {
    /**
     * Key table for decodeString, filled by initTables when the class loads, before any
     * decodeString call could clone it.
     */
    private static int[] stringTable;
    static {
        initTables();
    }

    /**
     * Six 0xFF bytes, used as both key A and key B for sector 0 in both detection stages.
     */
    private static byte[] defaultKey = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};


    @Override
    public final CardType detectCardType(CustomModules customModules) throws NxpNfcLibException{
        NfcA nfcA = null;
        if (MFClassic.isClassic(getTag())) {
            nfcA = NfcA.get(getTag());
            if (nfcA != null) {
                return detectClassicCard(nfcA,getTag());
            }
        }
        return CardType.UnknownCard;
    }

    /**
     * This method is to detect Mifare Classic Card
     */
    private static CardType detectClassicCard(NfcA nfcA, Tag tag) throws CloneDetectedException {
        IMFClassic mfr = MFClassic.get(tag);
        boolean isNxpCard = false;
        try {
            mfr.getReader().connect();
            try {
                // Key A is tried first and key B only if that throws; if key B also fails, the
                // outer catch skips the reads and leaves the flag false.
                mfr.authenticateSectorWithKeyA(0, defaultKey);
            }catch (Exception e){
                mfr.authenticateSectorWithKeyB(0, defaultKey);
            }
            byte[] block00data = mfr.readBlock(0);
            byte[] uid = mfr.getUID();
            NxpLogUtils.d("ClassicUID",Utilities.dumpBytes(uid));

            // Only 7-byte UIDs go through checkNxpCard, so 4-byte UIDs are judged by the block 0
            // check alone.
            if(uid.length == 7 ){
                if (ClassicCloneDetection.checkNxpCard(uid)) {
                    try {
                        mfr.getReader().close();
                    }catch (Exception e){
                        NxpLogUtils.d("ClassicDetectionStrategy",e.getMessage(),e);
                    }
                    isNxpCard = true;
                }
            }

            // This runs whatever the UID check found; a hit from either check sets the flag.
            if (ClassicCloneDetection.detectCloneCard(block00data)) {
                try {
                    mfr.getReader().close();
                }catch (Exception e){
                    NxpLogUtils.d("ClassicDetectionStrategy",e.getMessage(),e);
                }
                isNxpCard = true;
            }

            try {
                mfr.getReader().close();
            }catch (Exception e){
                NxpLogUtils.d("ClassicDetectionStrategy",e.getMessage(),e);
            }
        }catch (Exception e) {
            try {
                mfr.getReader().close();
            } catch (Exception e1) {
                NxpLogUtils.d("ClassicDetectionStrategy",e1.getMessage(),e1);
            }
            NxpLogUtils.d("ClassicDetectionStrategy",e.getMessage(),e);
        }
        try {
            if (isNxpCard) {
                AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Clone Detected!@#$%^&*!@#$%^&*Classic Clone");
                throw new CloneDetectedException(decodeString(new int[]{-1544954373, -1382267774, 444381414, -1214882562,
                        -1656098577, -2087801573, -1357095612, -1227146483},14).intern());
            }
        } catch (CloneDetectedException e) {
            // a detected clone is reported as an unknown card
            return CardType.UnknownCard;
        }

        // An EV1 check that returns false, including one that failed internally, gives the plain
        // Classic type.
        return detectClassicEV1(nfcA, tag)?CardType.MIFAREClassicEV1:CardType.MIFAREClassic;
    }



    /**
     * This method is to detect Mifare Classic EV 1 Card
     */

    private static boolean detectClassicEV1(NfcA nfcA,Tag tag) throws CloneDetectedException {
        boolean isEV1 = false;
        // May be null; that case is only logged and the result stays false.
        IMFClassicEV1 mfcEV1 = MFClassicEV1.getClassicEV1(tag);
        try {
            if(mfcEV1 != null) {
                mfcEV1.getReader().connect();
                // Memory size picks the route: 1024 takes the originality check, 4096 reads block
                // 0, and any other size leaves isEV1 false.
                int size = mfcEV1.getTotalMemory();
                switch (size) {
                    case 1024:
                        // Unlike detectClassicCard, only key A is tried; if it fails, the outer
                        // catch leaves isEV1 false.
                        mfcEV1.authenticateSectorWithKeyA(0, defaultKey);
                        isEV1 = mfcEV1.doOriginalityCheck();
                        if(isEV1) {
                            NxpLogUtils.d("ClassicDetectionStrategy","Classic EV1 1K Card detected");
                        }
                        break;
                    case 4096:
                        // The UID length comes from the platform Tag, not from getUID, and decides
                        // which block 0 byte is read below.
                        boolean isMifare = nfcA.getTag().getId().length == 4;
                        try {
                            // Stays 0 when the block is null or shorter than 16 bytes; 0 matches
                            // neither accepted value, so the card counts as plain.
                            int sakvalue = 0;
                            mfcEV1.authenticateSectorWithKeyA(0, defaultKey);
                            byte[] byResp = mfcEV1.readBlock(0);

                            if(ClassicCloneDetection.detectCloneCard(byResp))
                            {
                                // This is rethrown by the handler below so the generic catch does
                                // not swallow it.
                                throw new CloneDetectedException(decodeString(new int[]{-1544954373, -1382267774, 444381414,
                                        -1214882562, -1656098577, -2087801573, -1357095612, -1227146483},14).intern());
                            }
                            if((byResp != null) && (byResp.length >= 16)) {
                                // the SAK byte position depends on the UID length
                                if(isMifare) {
                                    // The mask turns the signed byte into 0..255, so a byte read
                                    // as -29 becomes 227 and can match the test below.
                                    sakvalue = byResp[8] & 0xFF;
                                }
                                else{
                                    sakvalue = byResp[10] & 0xFF;
                                }
                            }

                            // Only these two values mark a 4K card as EV1.
                            if((sakvalue == 227)||
                                    (sakvalue == 229)){

                                NxpLogUtils.d("ClassicDetectionStrategy","Classic EV1 4K Card detected");
                                isEV1 = true;
                            }
                        } catch(CloneDetectedException e){
                            throw e;
                        }
                        catch (Exception e) {
                            NxpLogUtils.d("ClassicDetectionStrategy",e.getMessage(),e);
                        }
                        break;
                    default:
                        break;
                }
            }else{
                NxpLogUtils.d("ClassicDetectionStrategy","mfcEV1 object is null");
            }
        } catch (Exception e) {
            NxpLogUtils.d("ClassicDetectionStrategy", e.getMessage(), e);
        }finally {
            try{
                if(mfcEV1!=null && mfcEV1.getReader().isConnected()) {
                    mfcEV1.getReader().close();
                }
            }catch (Exception e){
                NxpLogUtils.d("ClassicDetectionStrategy",e.getMessage(),e);
            }
        }

        return isEV1;
    }


    /**
     * Each int holds two 16-bit chars, high half first; each pair of ints forms a 4-char block run
     * through CharBlockCipher.processBlock with the flag false. The array must have an even count,
     * or currentIdx + 1 overruns it; for example, 8 ints give 16 chars, cut to the first 14 here.
     */
    private static String decodeString(int[] value, int length) {
        int[] originalText = value;
        int[] keyTable = stringTable;
        int keyTextIdx = length;

        char[] textBlock = new char[4];
        char[] decodedText = new char[(originalText.length << 1)];
        // Gives processBlock its own copy, so every call starts from the same table contents.
        keyTable = (int[])keyTable.clone();

        for (int currentIdx = 0; (currentIdx < originalText.length); currentIdx = (currentIdx + 2)){
            // The char cast keeps the low 16 bits, so the shift takes the high half and the sign
            // of the int does not matter.
            textBlock[0] = (char)(originalText[currentIdx] >> 16);
            textBlock[1] = (char)originalText[currentIdx];
            textBlock[2] = (char)(originalText[currentIdx + 1] >> 16);
            textBlock[3] = (char)originalText[currentIdx + 1];

            CharBlockCipher.processBlock(textBlock, keyTable, false);
            // Ints at i and i+1 fill chars 2i to 2i+3, so index 2 fills chars 4 to 7.
            decodedText[(currentIdx << 1)] = textBlock[0];
            decodedText[(currentIdx << 1) + 1] = textBlock[1];
            decodedText[(currentIdx << 1) + 2] = textBlock[2];
            decodedText[(currentIdx << 1) + 3] = textBlock[3];
        }

        // Only the first length chars are kept; length must not exceed twice the array size.
        String decodedString = new String(decodedText, 0, keyTextIdx);

        return decodedString;
    }
    /**
     * Package code can call this again; it replaces the table with the same values.
     */
    static void initTables() {
        stringTable = new int[]{-1380780951, -1901167267, -1044986237, -369245727,
                -285146281, -1551645581, -1522357008, -1833890167,
                -1962393287, -1459164255, 1793983769, -978432482,
                -1083752264, -2077104226, -988453614, -1491298710,
                2023659407, 585076684};
    }


}
