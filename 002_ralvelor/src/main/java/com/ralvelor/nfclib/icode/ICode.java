/*
 * Drives an ISO 15693 (NFC-V) tag through the transceive channel that CustomModules supplies,
 * sending addressed command frames that carry the tag's UID and turning error responses into
 * SmartCardException. The constructor learns the tag's layout: it asks for system information and
 * parses the info-flags byte, adjusts block count and size from UID bytes 5 and 6, and, when
 * system information is missing, falls back to reading block 0 and the block security status.
 * Every tag command goes through rawCmd, which builds the frame, sends it via transceive and
 * strips the response flags byte. On top of the block commands, formatT5T, writeNDEF and readNDEF
 * keep a Type 5 capability container in block 0 and an NDEF TLV from block 1 onward. getType
 * reports UNKNOWN until setmType is called, and the name, delivery-type and user-memory lookups
 * and several memory branches follow that type.
 */
package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;
import com.ralvelor.nfclib.ndef.FormatException;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;
import com.ralvelor.nfclib.sysinterfaces.ILogger;
import com.ralvelor.nfclib.sysinterfaces.IReader;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * NFC-V ICODE tag implementation.
 */
public class ICode implements IICode {
	
    /**
     * Shared provider of logger, utility helpers and the transceive channel; set once in the
     * constructor and used by every method, so it must be non-null.
     */
    CustomModules customModules;
    
   
    // ICODE RELATED CODES
    protected static final byte NFCV_CMD_INVENTORY_READ = (byte) 0xa0;
    /**
     * Custom command codes in the 0xA0–0xDF range; rawCmd inserts the manufacturer byte for any
     * command in that range.
     */
    protected static final byte NFCV_CMD_FAST_INVENTORY_READ = (byte) 0xa1;
    protected static final byte NFCV_CMD_READ_MULTIPLE = 0x23;
    /**
     * Block security status command; the constructor uses its reply length to count blocks when
     * system information is unavailable.
     */
    protected static final byte NFCV_CMD_GET_SECURITY = 0x2c;
    /**
     * Maps the error code a tag returns in the second response byte to a message; rawCmd looks
     * codes up here and unknown codes get a generic message.
     */
    private static HashMap<Byte, String> errorNames;
    /**
     * Upper bound for the security-status reply; a reply this long or longer is not trusted as a
     * block count.
     */
    protected static final int NFCV_MAX_RETURN_SIZE = 254;
    
    /**
     * Tag UID taken from ProtocolDetails; rawCmd copies all of it into each frame, and the
     * constructor and isNXP read indices 5 and 6, so it needs at least seven bytes.
     */
    protected byte[] mUid = null;
    /**
     * Set in the constructor when a fallback read fails and probeTag reports no answer from the
     * tag.
     */
    protected boolean mTagLost = false;
    
    /**
     * System information reply with the response flags byte already removed by rawCmd, so index 0
     * is the info-flags byte; stays null if the request failed.
     */
    protected byte[] mSysInfo = null;
    /**
     * mDsfid keeps 0xff because the constructor records only whether a DSFID is present, not its
     * value.
     */
    protected boolean mDsfidSupported = false;
    protected byte mDsfid = (byte) 0xff;
    protected boolean mAfiSupported = false;
    /**
     * AFI value from system information, or -1 when the tag did not report one.
     */
    protected int mAfi = -1;
    /**
     * Block geometry starts at zero and is filled by the constructor; writeBlock, clear, formatT5T
     * and writeNDEF all depend on these values being learned.
     */
    protected int mBlockSize = 0x00;
    protected int mNumBlocks = 0x00;
    /**
     * IC reference byte from system information, or -1 when absent.
     */
    protected int mIcRef = -1;
    
    protected String mIcType = null;
    protected int mCustomerId = -1;
    
    // ICODE PRIVATE data - Infineon related
    protected double mCapacitance = -1;
    protected String mMemSize = null;
    protected String mInfineonInfo = null;
    
    /**
     * Static lookup tables keyed by tag type, filled once in the static initializer and read
     * through getType.
     */
    private static EnumMap<ICode.Icodetype, String> tagNames = null;
    protected ICode.Icodetype mType;
    private int spare = 0x00;
    
    private static EnumMap<ICode.Icodetype, String> deliveryTypes = null;
    private static EnumMap<ICode.Icodetype, Integer> userMemorySizes = null;
    private static final byte stringTable[] = {};
    /**
     * Added to a fixed offset to form the message argument of the size exception in writeNDEF.
     */
    private static int decodeOffset = 155;

    
    /**
     * Runs once at class load and fills every static lookup table before any instance exists;
     * every text value is produced by decodeString.
     */
    static
    {
        // Error codes 1–3 and 15–20 get entries; any other code falls through to the generic
        // message in rawCmd.
        errorNames = new HashMap<Byte, String>();
        errorNames.put((byte) 1, decodeString((byte) stringTable[31], (byte) stringTable[241], (short) 541));
        errorNames.put((byte) 2, decodeString((byte) stringTable[5], (byte) stringTable[241], (short) stringTable[10]));
        errorNames.put((byte) 3, decodeString((byte) stringTable[45], (byte) stringTable[241], (short) 1361));
        errorNames.put((byte) 15, decodeString((byte) stringTable[262], (byte) stringTable[398], (short) 2243));
        errorNames.put((byte) 16, decodeString((byte) stringTable[172], (byte) stringTable[241], (short) 1104));
        errorNames.put((byte) 17, decodeString((byte) stringTable[31], (byte) stringTable[241], (short) 2140));
        errorNames.put((byte) 18, decodeString((byte) stringTable[44], (byte) stringTable[241], (short) 289));
        errorNames.put((byte) 19, decodeString((byte) stringTable[511], (byte) stringTable[241], (short) 1452));
        errorNames.put((byte) 20, decodeString((byte) stringTable[40], (byte) stringTable[241], (short) 2256));

        // Every one of the eleven Icodetype constants gets a name, so getTagName yields a non-null
        // value for any non-null type.
        tagNames = new EnumMap<ICode.Icodetype, String>(ICode.Icodetype.class);
        tagNames.put(ICode.Icodetype.SLI, decodeString((byte) stringTable[73], (byte) stringTable[1417], (short) 1728));
        tagNames.put(ICode.Icodetype.SLI_S, decodeString((byte) stringTable[1884], (byte) stringTable[1417], (short) 1736));
        tagNames.put(ICode.Icodetype.SLI_SHC, decodeString((byte) stringTable[114], (byte) stringTable[1417], (short) 1694));
        tagNames.put(ICode.Icodetype.SLI_L, decodeString((byte) stringTable[1884], (byte) stringTable[1417], (short) 1746));
        tagNames.put(ICode.Icodetype.SLI_LHC, decodeString((byte) stringTable[114], (byte) stringTable[1417], (short) 2209));
        tagNames.put(ICode.Icodetype.SLIX, decodeString((byte) -stringTable[1693], (byte) stringTable[1417], (short) 2013));
        tagNames.put(ICode.Icodetype.SLIX_S, decodeString((byte) stringTable[576], (byte) stringTable[1417], (short) 1388));
        tagNames.put(ICode.Icodetype.SLIX_L, decodeString((byte) stringTable[576], (byte) stringTable[1417], (short) 1399));
        tagNames.put(ICode.Icodetype.SLIX2, decodeString((byte) stringTable[1884], (byte) stringTable[1417], (short) 1282));
        tagNames.put(ICode.Icodetype.DNA, decodeString((byte) stringTable[73], (byte) stringTable[1417], (short) 1430));
        tagNames.put(ICode.Icodetype.UNKNOWN, decodeString((byte) stringTable[2213], (byte) stringTable[398], (short) 2109));
    	
        // SLI_SHC, SLI_LHC and UNKNOWN have no entry, so getTagDeliveryType returns null for those
        // types.
        deliveryTypes = new EnumMap<ICode.Icodetype, String>(ICode.Icodetype.class);
        deliveryTypes.put(ICode.Icodetype.SLI, decodeString( (byte) ( stringTable[2213] - 1 ), (byte) stringTable[1291], (short) 1097 ));
        deliveryTypes.put(ICode.Icodetype.SLI_L, decodeString( (byte) ( stringTable[2213] - 1 ), (byte) stringTable[1291], (short) 1438 ));
        deliveryTypes.put(ICode.Icodetype.SLI_S, decodeString( (byte) ( stringTable[2213] - 1 ), (byte) stringTable[1291], (short) (stringTable[1291] | 0x581) ));
        deliveryTypes.put(ICode.Icodetype.SLIX, decodeString( (byte) ( stringTable[2213] - 1 ), (byte) stringTable[1291], (short) 1672 ));
        deliveryTypes.put(ICode.Icodetype.SLIX_L, decodeString( (byte) ( stringTable[2213] - 1 ), (byte) stringTable[1291], (short) 2006 ));
        deliveryTypes.put(ICode.Icodetype.SLIX_S, decodeString( (byte) ( stringTable[2213] - 1 ), (byte) stringTable[1291], (short) 1607 ));
        deliveryTypes.put(ICode.Icodetype.SLIX2, decodeString( (byte) ( stringTable[2213] - 1 ), (byte) stringTable[1291], (short) 1423 ));
        deliveryTypes.put(ICode.Icodetype.DNA, decodeString( (byte) stringTable[73], (byte) stringTable[1291], (short) 966 ));

        // Per-type user memory figures copied into CardDetails.userMemory; types without an entry
        // (SLI_SHC, SLI_LHC, UNKNOWN) report 0 there. Each figure equals blocks times four bytes
        // for the layouts set in the constructor, for example SLI_L at 32 matches 8 blocks of 4.
        userMemorySizes = new EnumMap<ICode.Icodetype, Integer>(ICode.Icodetype.class);
        userMemorySizes.put(ICode.Icodetype.SLI, Integer.valueOf(112));
        userMemorySizes.put(ICode.Icodetype.SLI_L, Integer.valueOf(32));
        userMemorySizes.put(ICode.Icodetype.SLI_S, Integer.valueOf(160));
        userMemorySizes.put(ICode.Icodetype.SLIX, Integer.valueOf(112));
        userMemorySizes.put(ICode.Icodetype.SLIX_L, Integer.valueOf(32));
        userMemorySizes.put(ICode.Icodetype.SLIX_S, Integer.valueOf(160));
        userMemorySizes.put(ICode.Icodetype.SLIX2, Integer.valueOf(320));
        userMemorySizes.put(ICode.Icodetype.DNA, Integer.valueOf(256));
    }

    /**
     * Snapshot of tag facts returned by getCardDetails; being an inner class, each instance keeps
     * a reference to the ICode that created it.
     */
    public class CardDetails {
        private ICode owner = ICode.this;
        public int vendorID;
        public String cardName;
        public String deliveryType;
        public byte[] uid;
        public int maxTranscieveLength;
        public int userMemory;
        public ICode.Icodetype cardType;
        public byte[] cardSystemInfo;
        public byte dsfid;
        public byte nfcVResponseFlags;
        
        /**
         * Constructor for Card Details
         */
        public CardDetails() {
            // The defaults -1, empty strings and null mark fields that getCardDetails did not
            // fill, for example when the reader returns no ProtocolDetails.
            this.vendorID = -1;
            this.cardName = "";
            this.deliveryType = "";
            this.uid = null;
            this.maxTranscieveLength = -1;
            this.userMemory = 0;
            this.cardSystemInfo = null;
            this.dsfid = 0;
            this.nfcVResponseFlags = -1;
        }
    }

    /**
     * SLI_SHC and SLI_LHC have a name but no delivery type or memory size, and formatT5T writes
     * memory-size byte 0 for them and for DNA and UNKNOWN.
     */
    public static enum Icodetype 
    {
        SLI, SLI_S, SLI_SHC, SLI_L, SLI_LHC, SLIX, SLIX_S, SLIX_L, SLIX2, DNA, UNKNOWN;

        private Icodetype() {
        }
    }

    /**
     * Learns the tag layout right away by talking to the tag. Failures in the system-info request
     * and in each fallback read are caught one by one, while a SmartCardException from a log call
     * or a security-status error ends probing through the outer catch. In both cases the object is
     * still built with whatever geometry was found so far.
     */
    public ICode(CustomModules customModules, ProtocolDetails protocolDetails) {
        // The UID must be stored before any command, because rawCmd copies it into every frame.
        this.mUid = protocolDetails.uid;
        this.customModules = customModules;
        try {
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1718], (byte) stringTable[1417], (short) 1939));
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[81], (byte) stringTable[1417], (short) 215));

            byte[] sysInfoBuffer = null;
            try {
                // 0x02 sets the high data rate request flag; rawCmd adds the address flag, so the
                // request goes to this UID only.
                sysInfoBuffer = fetchSystemInfo((byte) 0x02);
            } catch (IOException | SmartCardException e) {
                // no system information: the UID and the probes below give the tag's layout
                customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1301], (byte) stringTable[1417], (short) 1252));
            }
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString((byte) stringTable[578], (byte) stringTable[1291], (short) 1237)+CustomModules.getUtility().dumpBytes(sysInfoBuffer));
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[45], (byte) stringTable[1417], (short) 1059));

            if (sysInfoBuffer != null)
            {
            	 this.mSysInfo = sysInfoBuffer;
                this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                        customModules.getUtility().dumpHex(this.mSysInfo, decodeString((byte) stringTable[417], (byte) -stringTable[485], (short) 686), decodeString( (byte) stringTable[1274], (byte) (stringTable[1274] | 0x12), (short) 94 )));
                // Offset 9 skips the info-flags byte at 0 and the eight UID bytes at 1–8; each
                // optional field the flags report moves the pointer forward in order.
                int dataPtr = 9;
                if (this.mSysInfo != null) {
                	this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ),
                           customModules.getUtility().dumpHex(new byte[]{this.mSysInfo[0]}, decodeString((byte) stringTable[32], (byte) stringTable[159], (short) (stringTable[159] | 0x7e4)), decodeString( (byte) stringTable[1274], (byte) (stringTable[1274] | 0x12), (short) 94 )));
                   
                    // Bit 0 reports a DSFID byte; only the flag is recorded and the pointer moves
                    // past the byte.
                    if ((this.mSysInfo[0] & 1) != (byte) 0) {
                        this.mDsfidSupported = true;
                        dataPtr++;
                    }
                    else
                    {
                    	this.mDsfidSupported = false;
                     
                    }
                    // Bit 1 reports an AFI byte, read unsigned into mAfi.
                    if((this.mSysInfo[0] & 2) != (byte) 0) {
                        this.mAfi = this.mSysInfo[dataPtr] & 0xff;
                        this.mAfiSupported = true;
                        dataPtr++;
                    }
                    else
                    {
                    	this.mAfiSupported = false;
                    	
                    }
                    // Bit 2 reports two memory-size bytes, each holding one less than the real
                    // value. For example 0x1B, 0x03 gives 28 blocks of 4 bytes; only the low five
                    // bits of the second byte hold the block size.
                    if((this.mSysInfo[0] & 4) != (byte) 0) {
                        this.mNumBlocks = (this.mSysInfo[dataPtr] & 0xff) + 1;
                        this.mBlockSize = (this.mSysInfo[dataPtr + 1] & 31) + 1;
                        dataPtr += 2;
                    }
                    // Bit 3 reports the IC reference byte; the pointer is not moved afterwards
                    // because nothing is parsed after it.
                    if ((this.mSysInfo[0] & 8) != (byte) 0){
                    	this.mIcRef = this.mSysInfo[dataPtr] & 0xff;
                        
                    }
                }
            }
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[417], (byte) stringTable[1417], (short) 658));
            // parse UID to get extra info
            if (this.mUid[6] == (byte) 0x04) {
                // For UID byte 6 equal to 0x04, a byte 5 of 0x03 forces 8 blocks and leaves the
                // block size as it was.
                if (this.mUid[5] == (byte) 0x03) this.mNumBlocks = 8;
            } else if (this.mUid[6] == (byte) 0x16) {
                // Bits 2–6 of UID byte 5 choose the variant; the sign-extended shift is masked
                // back to those five bits. For example byte 5 = 0x04 gives variant 1, which sets
                // 14 blocks of 4 bytes.
                byte variant = (byte) (((this.mUid[5] >>> 2) & 0xff) & 0x1F);
                switch(variant) {
                    case 0x1:
                        this.mNumBlocks = 14;
                        this.mBlockSize = 4;
                        break;
                    case 0x3:
                        // Variants 3, 4 and 5 lower each value already set by system information
                        // by one, so 28 blocks of 4 would become 27 blocks of 3.
                        this.mNumBlocks--;
                        this.mBlockSize--;
                        break;
                    case 0x4:
                        this.mNumBlocks--;
                        this.mBlockSize--;
                        break;
                    case 0x5:
                        this.mNumBlocks--;
                        this.mBlockSize--;
                        break;
                    default:
                        break;
                }
            } else if (this.mUid[6] == (byte) 0x07) {
                // Bits 1–7 of UID byte 5 choose the variant; byte 5 = 0xC0 gives 0x60, which sets
                // 11 blocks of 4 bytes.
                byte variant = (byte) (((this.mUid[5] >>> 1) & 0xff) & 0x7F);
                switch (variant) {
                    case (byte)0x60:
                        this.mNumBlocks = 11;
                        this.mBlockSize = 4;
                        break;

                    default:
                        break;
                }
            } else if (this.mUid[6] == (byte) 0x05) {
                // The high nibble of UID byte 5 chooses the variant: 0 sets 248 blocks and 4 sets
                // 56 blocks, both of 4 bytes; other nibbles keep earlier values.
                int variant = (this.mUid[5] >>> 4) & 0xf;
                switch (variant) {
                    case 0x0:
                        this.mNumBlocks = 248;
                        this.mBlockSize = 4;
                        break;
                    case 0x4:
                        this.mNumBlocks = 56;
                        this.mBlockSize = 4;
                        break;

                    default:
                        break;
                }
            }
            this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[417], (byte) stringTable[1417], (short) 819));
            // Without system information the block size is taken as the length of block 0's data
            // after rawCmd has stripped the flags byte, so a 4-byte block gives 4. If the read
            // fails, probeTag decides whether the tag is marked lost.
            if (this.mSysInfo == null) {
                try {
                     this.mBlockSize = readSingleBlock((byte) 0x02, (byte) 0x00).length;
                     this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1301], (byte) stringTable[192], (short) 259) + this.mBlockSize );
                } catch (IOException ioe) {
                	 this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[30], (byte) stringTable[192], (short) 352));
                     this.mTagLost = !probeTag();
                }
            }
            
            // Same attempt made a second time while system information is still missing; if this
            // read succeeds, its result overwrites the first.
            if (this.mSysInfo == null) {
                try {
                	 this.mBlockSize = readSingleBlock((byte) 0x02, (byte) 0x00).length;
                     this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1301], (byte) stringTable[192], (short) 259) + this.mBlockSize );
                } catch (IOException ioe) {
                	this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[107], (byte) stringTable[192], (short) (stringTable[192] | 0x74a)));
                    this.mTagLost = !probeTag();
                }
            }
            
            if (this.mSysInfo == null) {
                try {
                    // The security status command is sent with no parameters; the reply is reduced
                    // by its first byte and the length that remains is used as the block count.
                    byte[] securityStatusBuffer = rawCmd(NFCV_CMD_GET_SECURITY,(byte) 0x02, new byte[]{});
                    byte[] tempSecurityStatus = new byte[securityStatusBuffer.length - 1];
                    System.arraycopy(securityStatusBuffer, 1, tempSecurityStatus, 0, tempSecurityStatus.length);
                    this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1448], (byte) stringTable[192], (short) 847) + customModules.getUtility().dumpBytes(tempSecurityStatus)+decodeString( (byte) stringTable[48], (byte) (stringTable[48] | 0x17), (short) 1038 ) + tempSecurityStatus.length);
                    // Only a reply shorter than NFCV_MAX_RETURN_SIZE is taken as a count; for
                    // example 28 bytes left gives 28 blocks, while a longer reply leaves
                    // mNumBlocks unchanged.
                    if (tempSecurityStatus.length < NFCV_MAX_RETURN_SIZE) 
                    {
                        this.mNumBlocks = tempSecurityStatus.length;
                        this.customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1301], (byte) stringTable[192], (short) (stringTable[192] | 0x363)) + this.mNumBlocks);
                    }
                } catch (IOException ioe) {
                	customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[192], (byte) stringTable[192], (short) (stringTable[192] | 0x4a)));
                    this.mTagLost = !probeTag();
                }
            }
            
        } catch (SmartCardException ice) {
            // A SmartCardException from anywhere in the probing is logged at error level and
            // swallowed, so the constructor never throws it and the fields keep their partial
            // values.
            customModules.getLogger().log(ILogger.LogLevel.ERROR,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575) , ice.getMessage(), ice);
        }
        
        // ICODE DEBUG messages
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                customModules.getUtility().dumpHex(this.mUid,decodeString( (byte) stringTable[1718], (byte) stringTable[1417], (short) 800 ), decodeString( (byte) stringTable[1274], (byte) (stringTable[1274] | 0x12), (short) 94 ) ));
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                customModules.getUtility().dumpHex(this.mDsfid,decodeString( (byte) stringTable[1621], (byte) stringTable[1417], (short) 1156 )) );
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                decodeString((byte) -stringTable[201], (byte) stringTable[1417], (short) 1632) +this. mNumBlocks);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                decodeString((byte) -stringTable[201], (byte) stringTable[1417], (short) 2044)+this.mBlockSize);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                decodeString((byte) stringTable[417], (byte) stringTable[1417], (short) 1209)+this.mDsfidSupported);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                decodeString((byte) stringTable[417], (byte) stringTable[1417], (short) -stringTable[47])+this.mAfiSupported);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                decodeString((byte) stringTable[417], (byte) stringTable[1417], (short) 1579)+this.mIcRef);
        // The type is set to UNKNOWN only after probing; callers or subclasses must call setmType
        // for the name, delivery-type and memory lookups and for the type-specific branches in
        // formatT5T, writeNDEF and clear to apply.
        this.mType = Icodetype.UNKNOWN;
    }
    
    @Override
    public IReader getReader() {
        // getCardDetails calls this to get ProtocolDetails from the reader.
        return customModules.getTransceive().getReader();
    }

    @Override
    public String getTagName() {
        // The name follows mType; with no type set through setmType this is the UNKNOWN entry.
        return (String) tagNames.get(getType());
    }

    @Override
    public CardDetails getCardDetails() throws SmartCardException {
        // Gathers type-based lookups, a fresh system-info read and reader ProtocolDetails. Any
        // IOException or SmartCardException is rethrown as a SmartCardException with code 2,
        // wrapping the cause.
        CardDetails obj = new CardDetails();
        try {
            obj.deliveryType = getTagDeliveryType();
            obj.cardName = getTagName();
            // Types without a memory entry report 0 here rather than failing.
            obj.userMemory = userMemorySizes.containsKey(getType()) ? ((Integer) userMemorySizes.get(getType())).intValue() : 0;
            // Sends a new Get System Information request with flags 0 instead of reusing mSysInfo,
            // so this call talks to the tag.
            obj.cardSystemInfo = getSystemInfo((byte) 0x0);
            // The vendor ID is set to 4 for every ICode object regardless of the UID.
            obj.vendorID = 4;
            obj.cardType = getType();
            
            IReader reader=getReader();
            
            ProtocolDetails details=reader.getProtocolDetails();
            // The UID, maximum transceive length, DSFID and response flags are copied only when
            // the reader supplies details; otherwise they keep the CardDetails defaults.
            if(details!=null) {
            	obj.uid=details.uid;
            	obj.maxTranscieveLength=details.maxTransceiveLength;
            	obj.dsfid=details.dsfid;
            	obj.nfcVResponseFlags=details.nfcVResponseFlags;
            	
            }
            
            return obj;
        } catch (IOException io) {
            throw new SmartCardException(io, io.getMessage(), 2);
        } catch (SmartCardException e) {
            throw new SmartCardException(e, e.getMessage(), 2);
        }
    }

    @Override
    public String getTagDeliveryType() {
        // Returns null for SLI_SHC, SLI_LHC and UNKNOWN, which have no entry.
        return (String) deliveryTypes.get(getType());
    }
    
    /**
     * Builds an addressed frame of flags|0x20, command, an optional manufacturer byte, the full
     * UID, then params, sends it and checks the reply. For example readSingleBlock(0x02, 5) with
     * an 8-byte UID sends 11 bytes: 0x22, 0x20, eight UID bytes, 0x05. Callers get the reply
     * without its flags byte, or a SmartCardException when the reply is null or carries error flag
     * 0x01.
     */
    protected byte[] rawCmd(byte command, byte flags, byte[] params) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[45], (byte) stringTable[77], (short) (stringTable[77] | 0x272))+command+decodeString( (byte) stringTable[2213], (byte) stringTable[172], (short) 2000)
                +flags + decodeString((byte) stringTable[73], (byte) (stringTable[139] - 1), (short) 1664) + customModules.getUtility().dumpBytes(params));
        // ISO 15693 custom commands, 0xA0 to 0xDF, carry the IC manufacturer code after the
        // command byte; it is taken from UID byte 6.
        boolean addrbyte = ((command & 0xff) >= 0xa0) && ((command & 0xff) < 0xe0);
        int offset = addrbyte ? 3 : 2;
        // params must be non-null; an empty array adds nothing after the UID.
        byte[] cmdbuf = new byte[offset + mUid.length + params.length];

        // The address flag 0x20 is forced on every command, so each request goes only to the tag
        // with this UID, whatever flags the caller passed.
        cmdbuf[0] = (byte) (flags | 0x20);
        cmdbuf[1] = command;
        if (addrbyte) 
        {
            cmdbuf[2] = mUid[6];
        }
        System.arraycopy(mUid, 0, cmdbuf, offset, mUid.length);
        offset += mUid.length;

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[1417], (byte) stringTable[77], (short) 2066 ) + params.length);
        if (params.length > 0) 
        {
            System.arraycopy(params, 0, cmdbuf, offset, params.length);
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                customModules.getUtility().dumpHex(cmdbuf, decodeString( (byte) stringTable[262], (byte) stringTable[77], (short) 468 ), decodeString( (byte) stringTable[1274], (byte) (stringTable[1274] | 0x12), (short) 94 )));
        byte[] resp = transceive(cmdbuf);

        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                customModules.getUtility().dumpHex(resp, decodeString( (byte) stringTable[262], (byte) stringTable[77], (short) (stringTable[77] | 0x73a) ), decodeString( (byte) stringTable[1274], (byte) (stringTable[1274] | 0x12), (short) 94 )));

        // The reply to command 0x02 is returned before the null and error checks, so stayQuiet
        // does not fail when the tag gives no answer.
        if (command == 0x02)
        {
            return resp;
        }

        if (resp == null)
        {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                    decodeString((byte) stringTable[578], (byte) stringTable[167], (short) 1679));
            throw new SmartCardException(decodeString( (byte) stringTable[103], (byte) stringTable[94], (short) (stringTable[94] | 0x5d1) ), 0);
        }

        // A flags byte of exactly 0x01 marks an error, and the second byte holds the error code.
        if (resp[0] == (byte) 0x01)
        {
            // Known codes carry both the mapped message and the code into the exception; other
            // codes get a generic message.
            if (errorNames.containsKey(resp[1]))
            {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                        decodeString((byte) -stringTable[1693], (byte) stringTable[167], (short) 1958) + (String) errorNames.get(resp[1]));
                throw new SmartCardException(decodeString((byte) stringTable[70], (byte) stringTable[94], (short) 744)+(String) errorNames.get(resp[1]), resp[1], 0);
            }
            
            throw new SmartCardException( decodeString((byte) stringTable[1301], (byte) stringTable[94], (short) 714 ), 0);
        }

        // Strips the flags byte; a reply of a single byte is returned unchanged.
        if (resp.length > 1) 
        {
            resp = Arrays.copyOfRange(resp, 1, resp.length);
        }

        return resp;
    }
    
    @Override
    public byte[] transceive(byte[] data) throws IOException 
    {
        // The frame is passed unchanged to the transceive module; all framing happens in rawCmd.
        return customModules.getTransceive().apduExchange(data);
    }
    
    @Override
    public byte[] inventory(byte flags, byte afi, byte masklen, byte[] mask) throws IOException, SmartCardException {
        // Public entry that delegates to inventoryExchange, which probeTag also uses.
        return inventoryExchange(flags, afi, masklen, mask);
    }
    
    private byte[] inventoryExchange(byte flags, byte afi, byte masklen, byte[] mask) throws IOException, SmartCardException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[70], (byte) stringTable[94], (short) 784 )+flags+decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[40], (short) (stringTable[40] | 0x720) )+afi
                        +decodeString( (byte) stringTable[576], (byte) stringTable[159], (short) (stringTable[159] | 0x434) )+masklen+decodeString( (byte) stringTable[48], (byte) stringTable[159], (short) (stringTable[159] | 0x730) )+customModules.getUtility().dumpBytes(mask));
        // The inventory flag 0x04 is always set; with it, bit 0x10 means an AFI byte is sent.
        flags |= 0x04;
        boolean afiflag = (flags & 0x10) != 0;
        // The buffer holds an optional AFI byte, one mask-length byte and the mask bytes, so mask
        // must be non-null. When masklen is 0 the remaining bytes stay zero.
        byte[] buf = new byte[afiflag ? 2 + mask.length : 1 + mask.length];
        
        int offset;
        offset = 0;
        if (afiflag) 
        {
            buf[offset++] = afi;
        }
        // masklen counts bits, so probeTag passes 64 for an 8-byte UID; the whole mask array is
        // copied regardless of masklen.
        if (masklen > 0) 
        {
            buf[offset++] = masklen;
            System.arraycopy(mask, 0, buf, offset, mask.length);
        }
        // Command 0x01 is below the custom range, so rawCmd adds no manufacturer byte but still
        // sets the address flag and appends the UID after these parameters.
        return rawCmd((byte) 0x01, flags, buf);
    }
    
    @Override
    public void stayQuiet(byte flags) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),decodeString( (byte) stringTable[70], (byte) stringTable[28], (short) 1984 )+flags);
        // The address flag is set and AFI bit 0x10 cleared, so the command targets this UID only;
        // rawCmd returns the raw reply for command 0x02.
        flags |= 0x20;
        flags &= ~0x10; /* clear AFI flags if set by the user */
        rawCmd((byte) 0x02, flags, new byte[]{});
    }
    
    @Override
    public byte[] readSingleBlock(byte flags, byte pg) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) -stringTable[201], (byte) stringTable[77], (short) (stringTable[77] | 0x8a8) )+flags+decodeString( (byte) -stringTable[1693], (byte) stringTable[87], (short) 1706 )+pg);
        // The page number is the only parameter; the result is the block data without the response
        // flags byte.
        return rawCmd((byte) 0x20, flags, new byte[]{pg});
    }
    
    /** Write a single block.  pg is the number of the page to be written,
     *  data contains the data to be written and must be exactly one page
     * long. */
    @Override
    public void writeSingleBlock(byte flags, byte pg, byte[] data) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[1417], (byte) stringTable[31], (short) (stringTable[31] | 0x3ce) )+flags+decodeString( (byte) -stringTable[1693], (byte) stringTable[87], (short) 1706 )+pg+
                decodeString( (byte) stringTable[48], (byte) stringTable[1543], (short) 1881 )+customModules.getUtility().dumpBytes(data));
        // The parameter buffer is one page-number byte plus mBlockSize data bytes. Shorter data is
        // padded with zeros, and data longer than mBlockSize makes the copy throw.
        byte[] data1 = new byte[1 + mBlockSize];

        data1[0] = pg;
        System.arraycopy(data, 0, data1, 1, data.length);

        rawCmd((byte) 0x21, flags, data1);
    }
    
    
    @Override
    public byte[] lockBlock(byte flags, byte pg) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[70], (byte) stringTable[11], (short) (stringTable[11] | 0x84) )+flags+decodeString( (byte) -stringTable[1693], (byte) stringTable[87], (short) 1706 )+pg);
        // Returns the reply data after rawCmd has removed the flags byte.
        return rawCmd((byte) 0x22, flags, new byte[]{pg});
    }
    
    
    @Override
    public void select(byte flags) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[262], (byte) stringTable[28], (short) 1715 )+flags);
        // Same flag handling as stayQuiet: addressed, with AFI bit cleared.
        flags |= 0x20;
        flags &= ~0x10; /* clear AFI flags if set by the user */
        rawCmd((byte) 0x25, flags, new byte[]{});
    }

    @Override
    public void resetToReady(byte flags) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[1718], (byte) stringTable[77], (short) 240 )+flags);
        // The flags are passed as given, and rawCmd still adds the address flag.
        rawCmd((byte) 0x26, flags, new byte[]{});
    }

    @Override
    public void writeAfi(byte flags, byte afi) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[578], (byte) stringTable[31], (short) (stringTable[31] | 0x301) )+flags+decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[40], (short) (stringTable[40] | 0x720) )+afi);
        // The new AFI value is the single parameter byte.
        rawCmd((byte) 0x27, flags, new byte[]{afi});
    }

    @Override
    public void lockAfi(byte flags) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[32], (byte) stringTable[11], (short) 481 )+flags);
        rawCmd((byte) 0x28, flags, new byte[]{});
    }

    @Override
    public void writeDsfid(byte flags, byte dsfid) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[193], (byte) stringTable[31], (short) (stringTable[31] | 0x1fd) )+flags+decodeString((byte) stringTable[2213], (byte) stringTable[1543], (short) 408)+dsfid);
        // The new DSFID value is the single parameter byte.
        rawCmd((byte) 0x29, flags, new byte[]{dsfid});
    }

    @Override
    public void lockDsfid(byte flags) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[70], (byte) stringTable[11], (short) 1043 )+flags);
        rawCmd((byte) 0x2a, flags, new byte[]{});
    }

    @Override
    public boolean isPresent() throws SmartCardException {
        // Returns false only when the probe raises IOException; an error reply from the tag
        // surfaces as SmartCardException.
        return probeTag();
    }

    @Override
    public byte[] getSystemInfo(byte flags) throws IOException, SmartCardException 
    {
        // Each call sends a new request and does not update mSysInfo.
        return fetchSystemInfo(flags);
    }
    
    private byte[] fetchSystemInfo(byte flags) throws IOException, SmartCardException 
    {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[475], (byte) stringTable[107], (short) 1614 )+flags);
        // Command 0x2b with no parameters; the reply comes back without its flags byte, so index 0
        // is the info-flags byte the constructor parses.
        return rawCmd((byte) 0x2b, flags, new byte[]{});
    }
    
    
    /* Check if tag is in tag's field.  return false when exception is IOException,
     * other exceptions are sent to caller to handle such exceptions */
    private boolean probeTag() throws SmartCardException 
    {
        // Uses an inventory with flags 0x24 (address and inventory) and the full UID as a 64-bit
        // mask for an 8-byte UID.
        try
        {
            /* use inventory command to probe the tag */
            inventoryExchange((byte) 0x24, (byte) 0x00, (byte) (mUid.length << 3), mUid);
        } catch (IOException e) 
        {
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                    decodeString((byte) stringTable[81], (byte) stringTable[94], (short) 2115));
            return false;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) -stringTable[201], (byte) stringTable[94], (short) 944));
        return true;
    } 
 
    static boolean neverSupported() {
        return false;
    }

    @Override
    public int getBlocksize() {
        // Geometry is fixed when the object is built; 0 means the constructor could not find it.
        return mBlockSize;
    }

    @Override
    public int getNumBlocks() {
        return mNumBlocks;
    }

    @Override
    public void setEas(byte flags) throws IOException, SmartCardException {
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[262], (byte) stringTable[28], (short) 1410 )+flags);
        // EAS commands fall in the custom range, so rawCmd inserts the manufacturer byte; the
        // flags reach the tag with the address flag set.
        rawCmd((byte) 0xa2, (byte)(0x20 | flags), new byte[] { });
    }

    @Override
    public void resetEas() throws IOException, SmartCardException {
        // Sent with only the address flag, so the caller cannot choose other request flags.
        rawCmd((byte) 0xa3, (byte)0x20, new byte[] { });
    }

    @Override
    public void lockEas() throws IOException, SmartCardException {
        rawCmd((byte) 0xa4, (byte)0x20, new byte[] { });
    }
    
    @Override
    public byte[] easAlarm() throws IOException, SmartCardException {
        // Returns the alarm reply data without the flags byte.
        return rawCmd((byte) 0xa5, (byte)0x20, new byte[] { });
    }
    
    /**
     * Reads with request flags 0, which rawCmd turns into an addressed request; only the low eight
     * bits of blockNumber are sent, so blocks 0–255 can be reached.
     */
    private byte[] readBlock(int blockNumber) throws IOException, SmartCardException {
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString( (byte) stringTable[262], (byte) stringTable[77], (short) 414 )+blockNumber);
    	return readSingleBlock((byte)0x00, (byte)blockNumber);
    } 
    
    /**
     * Unlike writeSingleBlock, this demands data exactly mBlockSize long, so a tag whose block
     * size is still 0 or not 4 rejects the 4-byte writes that formatT5T and writeNDEF make.
     */
    private void writeBlock(int blockNumber, byte[] data) throws IOException, SmartCardException {
        if(data == null) 
        {
            throw new NullPointerException();
        } 
        else if (data.length != mBlockSize) 
        {
            throw new IllegalArgumentException();
        }
        writeSingleBlock((byte)0x00, (byte)blockNumber, data);
    }

    
    
    @Override
    public byte[] getUID() {
        return mUid;
    }
    
    /**
     * Checks whether the UID carries the NXP manufacturer code.
     * @return if NXP card is detected
     */
    @Override
    public boolean isNXP() {
        // UID byte 6 is the manufacturer code byte that rawCmd also sends for custom commands.
        if (getUID()[6] == (byte) 0x04)
            return true;
        else
            return false;
    }
    
    
    
    @Override
    final public ICode.Icodetype getType() {
        return mType;
    }
    
     /**
      * This is the only way to change mType after construction; it selects the lookup-table
      * entries and the type-specific branches used elsewhere.
      */
     public void setmType(ICode.Icodetype type) {
        mType = type;
    }
    
    
    @Override
    public void formatT5T() throws IOException, SmartCardException {
        // CC byte 2 holds the memory size in 8-byte units, so with 4-byte blocks it is half the
        // block count: 28 blocks (112 bytes) give 14, which writeNDEF multiplies back by 8 to 112.
        int numBlocks = getNumBlocks()/2;
        // Every block, including block 0, is zeroed before the new capability container is
        // written.
        clear();
        int memSize = 0x00;
        // The memory-size byte written into CC byte 3 depends on mType; types not listed,
        // including UNKNOWN and DNA, get 0.
        switch(mType) {
            case SLI :
            case SLIX :
                memSize = 0x01;
                break;
            case SLI_L :
            case SLIX_L :
            case SLI_S :
            case SLIX_S :
                memSize = 0x02;
                break;
            case SLIX2 :
                memSize = 0x03;
                break;
            default:
                break;
        }
        // The capability container starts with magic byte 0xE1, which isT5T and readNDEF check.
        byte[] cc = new byte[] {(byte)0xE1, (byte)0x40, (byte)numBlocks, (byte)memSize};
        writeBlock(0, cc);
        // Block 1 gets an empty NDEF TLV (type 0x03, length 0) followed by the terminator TLV
        // 0xFE.
        writeBlock(1, new byte[]{(byte)0x03, (byte)0x00, (byte)0xFE, (byte)0x00});
    }

    @Override
    public boolean isT5T() throws IOException, SmartCardException {
    	// Reads block 0 with the address flag; the tag counts as Type 5 when the block has more
    	// than three bytes and starts with 0xE1.
    	byte[] ccBytes = readSingleBlock( (byte) 0x20, (byte) 0x00);
        if(ccBytes == null || ccBytes.length <=3 || ccBytes[0] != (byte) 0xE1) {
            return false;
        }
        return true;
    }

    
    @Override
    public boolean writeNDEF(INdefMessage message ) throws IOException, SmartCardException
    {
        // check if NDEF Capable tag
        try
        {
            // Any exception while checking the capability container, including SmartCardException,
            // makes the method return false instead of throwing.
            if(isT5T() == false)
            {
                return false;
            }
        }
        catch(Exception e)
        {
            return false;
        }

        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[578], (byte) stringTable[31], (short) (stringTable[31] | 0x20e))
                + customModules.getUtility().dumpBytes(readSingleBlock( (byte) 0x20, (byte) 0x00)));
        // The memory size in bytes is CC byte 2 multiplied by 8 through the two shifts, for
        // example 14 gives 112.
        int Size = customModules.getUtility().bytesToInt(new byte[] {readSingleBlock( (byte) 0x20, (byte) 0x00)[2]}) << 1 << 2;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString( (byte) stringTable[1884], (byte) stringTable[94], (short) 181 ) + Size);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[193], (byte) stringTable[417], (short) (stringTable[417] | 0x786))
                + getNumBlocks());
        // Get Usable memory size
        int usableSize = 0x00;
        // Tags with more than 63 blocks reserve 8 bytes instead of 6, and SLIX2 reserves 4 more.
        // For example 28 blocks with CC byte 2 = 14 give 112 − 6 = 106 usable bytes.
        if(getNumBlocks() > 0x3f)
        {
            usableSize = Size - 8;
        }
        else
        {
            usableSize = Size - 6;
        }
        if(getType() == Icodetype.SLIX2)
        {
            usableSize = usableSize - 4;
        }
        
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString( (byte) -stringTable[1693], (byte) stringTable[94], (short) 760 ) + usableSize);
        // check if message length is less than usable length
        if(usableSize >= message.toByteArray().length)
        {
            // write Message

            // Get messageLength in Bytes
            byte[] messageSize = null;
            // Messages at or above the threshold use the long TLV length form: 0x03, 0xFF, then
            // two length bytes from intToBytes and reverseBytes; shorter ones use 0x03 and a
            // single length byte.
            if(message.toByteArray().length >= customModules.getUtility().bytesToInt(new byte[] {(byte) 0xff}))
            {
                messageSize = customModules.getUtility().append(new byte[][] {new byte[] {(byte) 3, (byte) 0xff},
                customModules.getUtility().reverseBytes(customModules.getUtility().intToBytes(message.toByteArray().length, 2))});
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString( (byte) stringTable[1884], (byte) stringTable[417], (short) 1654 ) + customModules.getUtility().dumpBytes(messageSize));
            }
            else
            {
                messageSize = new byte[] {(byte) 3, (byte) message.toByteArray().length};
                customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString( (byte) stringTable[262], (byte) stringTable[1718], (short) 1868 ) + customModules.getUtility().dumpBytes(messageSize));
            }

            // The TLV header and the message bytes are joined into one array that is written from
            // block 1 onward, since block 0 holds the capability container.
            byte[] finalByteArray = customModules.getUtility().append(new byte[][] {messageSize, message.toByteArray()});
            customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),  decodeString((byte) stringTable[73], (byte) stringTable[13], (short) 2022 ) + customModules.getUtility().dumpBytes(finalByteArray));
            
            /* Do write blocks */
            int offset = 0x00;
            // After the loop this holds the number of full 4-byte chunks written, so writeBlock+1
            // is the next free block.
            int writeBlock = 0x00;
            // first write complete blocks
            for(writeBlock=0; writeBlock < (finalByteArray.length/4); writeBlock++)
            {
                customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),  decodeString((byte) stringTable[73], (byte) stringTable[13], (short) 2022 ) + customModules.getUtility().dumpBytes(finalByteArray));
                // Chunks are fixed at 4 bytes, so this path needs mBlockSize to be 4 or writeBlock
                // throws.
                writeBlock(writeBlock+1, Arrays.copyOfRange(finalByteArray, offset, offset+4));
                offset = offset + 0x04;
            }

            // write remaining bytes
            int remainingSize = finalByteArray.length%4;
            if(remainingSize > 0x00)
            {
                // The leftover bytes are zero-padded to 4: a 10-byte message gives 12 bytes in
                // blocks 1–3 and no leftover, while an 11-byte message gives 13 bytes and block 4
                // holds one byte and three zeros.
                writeBlock(writeBlock+1, Arrays.copyOfRange(Arrays.copyOfRange(finalByteArray,
                finalByteArray.length-remainingSize, finalByteArray.length), 0x00, 0x00 + 0x04));
            }
        }
        else
        {
            // Messages longer than the usable size are refused with code 2 and nothing is written.
            throw new SmartCardException(decodeString((byte) -stringTable[201], (byte) stringTable[417], (short) (decodeOffset + 4))
                    + message.toByteArray().length + decodeString( (byte) stringTable[251], (byte) (stringTable[139] - 1), (short) 427 ), 2);
        }
        return true;
    }

    /**
     * Read ndef.
     *
     * @return the ndef message, or null if the tag is not a T5T
     * @throws IOException
     * @throws SmartCardException
     * @throws FormatException
     */
    @Override
    final public INdefMessage readNDEF() throws IOException, SmartCardException, FormatException
    {
        // Return null if the tag is not formatted as a Type 5 tag.
        if(isT5T() == false)
        {
        	customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),decodeString((byte) stringTable[40], (byte) stringTable[1718], (short) 1314));
            return null;
        }

        // Tags whose capability container passes the 0xE1 check but fail isNdefCapable raise an
        // exception with code 2 instead of returning null.
        if(isNdefCapable() == false)
        {
            throw new SmartCardException(decodeString((byte) stringTable[1621], (byte) stringTable[167], (short) 610), 2);
        }


        // Get CC
        int offset = 0;
        byte readBlock[] = null;
        // Block 0 is read a second time here, after isT5T and isNdefCapable already read it.
        byte[] ccBytes = readBlock(0);

        // Check is this NDEF code tag ?
        if(ccBytes[0] != (byte) 0xE1 && ccBytes[1] != (byte) 0x00)
        {
            throw new SmartCardException(decodeString( (byte) stringTable[23], (byte) stringTable[417], (short) 1756 ), 2);
        }

        // Read the NDEF TLV header

        byte[] cmdResult = readBlock(1);
        // Block 1 starts with the NDEF TLV type byte, so its length field begins at byte 1.
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString( (byte) stringTable[32], (byte) stringTable[77], (short) (stringTable[77] | 0x1ea) ) + customModules.getUtility().dumpBytes(cmdResult));
        /*
         * If byte 1 of block 01 is "FF" the message length is stored
         * in the following two bytes, else in byte 1 itself.
         */

        int msgLength = 0x00;
        // The long form reads the length from bytes 2 and 3, passed to bytesToInt as byte 3 then
        // byte 2; block 1 must have at least four bytes.
        if(cmdResult[1] ==  (byte) 0xFF)
        {
            msgLength = customModules.getUtility().bytesToInt(new byte[]{cmdResult[3], cmdResult[2]});
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString( (byte) stringTable[167], (byte) stringTable[417], (short) 1177 ) + msgLength);
        }
        else
        {
            msgLength = customModules.getUtility().bytesToInt(new byte[]{cmdResult[1]});
            customModules.getLogger().log(ILogger.LogLevel.DEBUG, decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString( (byte) stringTable[167], (byte) stringTable[417], (short) 1177 ) + msgLength);
        }
        // size of the TLV tag and length field
        int headerSize = 2;
        // A length of 255 or more means the 4-byte header (type, 0xFF, two length bytes); shorter
        // messages use the 2-byte header.
        if(msgLength >= 255)
        {
            headerSize = 4;
        }

        offset = 1;
        cmdResult = null;
        // Reads whole blocks from block 1 until the header and message fit. For example a 10-byte
        // message plus 2 header bytes gives 12, so blocks 1–3 are read with no remainder. An
        // 11-byte message gives 13: blocks 1–3, then block 4 for the last byte.
        while(offset <= ((msgLength + headerSize)/4))
        {
           readBlock = readBlock(offset);
            cmdResult = customModules.getUtility().append(new byte[][]{cmdResult, readBlock});
            offset = offset + 1;
        }

        // read remaining bytes
        if(((msgLength + headerSize)%4) > 0x00 )
        {
            // This extra block holds the last header-plus-message bytes that do not fill a whole
            // block.
            readBlock = readBlock(offset);

            cmdResult = customModules.getUtility().append(new byte[][]{cmdResult, readBlock});
        }

        /// Retrieve message from total byte array
        final byte[] ndefMessageData = Arrays.copyOfRange(cmdResult, headerSize, msgLength + headerSize);
        customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString( (byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575 ), decodeString( (byte) -stringTable[642], (byte) stringTable[77], (short) 2089 ) + customModules.getUtility().dumpBytes(ndefMessageData));
        // The bytes between the header and the end of the message are wrapped without being parsed
        // here; parsing errors come from NdefMessageWrapper.
        return new NdefMessageWrapper(ndefMessageData);
    }

    /**
     * Checks if is NDEF capable.
     *
     * @return true, if successful
     * @throws SmartCardException if block 0 cannot be read
     */
    private boolean isNdefCapable() throws SmartCardException
    {
        // Reads block 0 (the capability container) and turns an IOException into a
        // SmartCardException with code 0, keeping the cause.
        byte result [] = null;
        try
        {
            result = readBlock(0);
        }
        catch(IOException e)
        {	throw new SmartCardException(e, decodeString((byte) -stringTable[201], (byte) stringTable[192], (short) 1292 )+e.getMessage(), 0);	}

        // Any bit set in the high nibble of CC byte 3 makes the tag count as not NDEF capable.
        if( ( result[3] & 0xF0 ) !=0 )
            return false;

        return true;

    }

    @Override
    public void clear() throws IOException, SmartCardException
    {
    	customModules.getLogger().log(ILogger.LogLevel.INFO,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1291], (byte) stringTable[1291], (short) 1813));
        // loop through all blocks of the tag
    	customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575),
                decodeString((byte) stringTable[251], (byte) stringTable[1291], (short) (stringTable[1291] | 0x3c1)));
        // SLIX2 leaves its last block untouched; every other type has blocks 0 to getNumBlocks()−1
        // cleared. For example 80 SLIX2 blocks clear blocks 0–78.
        int blockNumber = 0x00;
        int lastBlockNumber = 0x00;
        if(mType == Icodetype.SLIX2)
        {
        	customModules.getLogger().log(ILogger.LogLevel.INFO,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1291], (byte) stringTable[1291], (short) 1813));
            lastBlockNumber = 0x01;
            System.out.println(decodeString( (byte) stringTable[45], (byte) stringTable[94], (short) 917 ));
        }
        for (blockNumber = 0x00; blockNumber < (getNumBlocks() - lastBlockNumber) ; blockNumber++)
        {
        	customModules.getLogger().log(ILogger.LogLevel.DEBUG,decodeString((byte) (stringTable[48] + 1), (byte) stringTable[1417], (short) 1575), decodeString((byte) stringTable[1100], (byte) stringTable[70], (short) (stringTable[70] | 0x8a)) + blockNumber + decodeString((byte) stringTable[45], (byte) stringTable[241], (short) 1548) +  getNumBlocks());
            // Writes four zero bytes to each block with the address flag, going straight to rawCmd
            // so mBlockSize is not checked; block 0, and with it the capability container, is
            // cleared too.
            rawCmd((byte) 0x21, (byte) 0x20, new byte[]{(byte) blockNumber, 0x00, 0x00, 0x00, 0x00});
        }
    }

    /**
     * Decodes an obfuscated string from the string table.
     * @param block 70 minus the length of the string
     * @param keyAdder 119 minus the value of the first character
     * @param size position in the string table from which the differences are read
     * @return a string
     */
    private static String decodeString(short block, byte keyAdder, short size)
    {
        // The array length is 70 minus block, so block must be below 70 for the loop to have a
        // slot to fill.
        byte[] stringBytes = new byte[70 - block];
        int stringIndex = 0;
        int byteIndex = 119 - keyAdder;
        // size1 is incremented before its first use, so table reads begin at size + 5.
        int size1 = size + 4;
        while (true)
        {
            stringBytes[stringIndex] = (byte) byteIndex;
            int result = stringIndex;
            size1++;
            stringIndex++;
            // The loop stops once the last slot has been filled, so no table entry is read after
            // the final character.
            if (result == (stringBytes.length -1))
            {
                break;
            }
            // Each next byte is the previous one minus the table entry and one.
            byteIndex = byteIndex - stringTable[size1] - 1;
        }
        // The deprecated String(byte[], int) constructor puts each byte in the low eight bits of a
        // char with high byte 0; intern returns the shared canonical instance.
        return new String(stringBytes, 0).intern();
    }
}
