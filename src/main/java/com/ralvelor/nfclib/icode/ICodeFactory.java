package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.license.LicenseManager;

/**
 * The ICodeFactory class is a singleton.
 * ICode card implementation classes can be instantiated through this class.
 * This class has methods to check if the tag is of a particular type.
 */
public class ICodeFactory
{
    /**
     * Created on the first getInstance call that passes the license check.
     */
    private static ICodeFactory instance = null;

    /**
     * Package-private, so outside code reaches the factory only through getInstance.
     */
    ICodeFactory()
    {
    }

    /**
     * Returns instance of Class.
     *
     * Use this method to get a instance of ICodeFactory.
     */
    public static ICodeFactory getInstance()
    {
        // The license is checked on every call, even after the instance exists, so a later failure
        // throws instead of returning the cached factory.
        if (!LicenseManager.isLicenseValid()) {
            throw new NxpNfcLibException("TapLinX registration failed after Free Trail. Provide Valid License Key");
        }
        if (instance == null)
		{
            instance = new ICodeFactory();
            return instance;
        }

        return instance;
    }

    /**
     * Returns whether the specified tag proto belongs to ICode chip based cards.
     *
     * @param details
     *            details of tag
     */
    public static boolean isICODE(ProtocolDetails details)
    {
        // A null details object is not ICODE. details.uid itself must be non-null, because its
        // length is read.
        if (details == null) {
            return false;
        }
        byte[] uid = details.uid;
        // Only 8-byte UIDs qualify, and their last two bytes must be 0x04 then 0xE0.
        if (uid.length != 8)
            return false;
        if (uid[6] == 0x04 && uid[7] == ((byte) 0xE0))
            return true;

        return false;
    }

    /**
     * Returns the type of ICode
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public CardType getICodeType(CustomModules customModules)
    {
        // The UID is read from the reader and decoded again on every call; nothing is cached.
        return detectCardType(customModules);
    }

    /**
     * Returns an instance of the ICodeDNA class.
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public IICodeDNA getICodeDNA(CustomModules customModules)
    {
        // A new object is made on every call, and nothing here checks that the tag is of this
        // type. isTagICodeDNA and its siblings can confirm it.
        return new ICodeDNA(customModules);
    }

    /**
     * Returns an instance of the ICodeSLIX class.
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public IICodeSLIX getICodeSLIX(CustomModules customModules)
    {
        return new ICodeSLIX(customModules);
    }

    /**
     * Returns an instance of the ICodeSLIX2 class.
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public IICodeSLIX2 getICodeSLIX2(CustomModules customModules)
    {
        return new ICodeSLIX2(customModules);
    }

    /**
     * Returns an instance of the ICodeSLI class.
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public IICodeSLI getICodeSLI(CustomModules customModules)
    {
        return new ICodeSLI(customModules);
    }

    /**
     * Returns an instance of the ICodeSLIXS class.
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public IICodeSLIXS getICodeSLIXS(CustomModules customModules)
    {
        return new ICodeSLIXS(customModules);
    }

    /**
     * Returns an instance of the ICodeSLIS class.
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public IICodeSLIS getICodeSLIS(CustomModules customModules)
    {
        return new ICodeSLIS(customModules);
    }

    /**
     * Returns an instance of the ICodeSLIXL class.
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public IICodeSLIXL getICodeSLIXL(CustomModules customModules)
    {
        return new ICodeSLIXL(customModules);
    }

    /**
     * Returns an instance of the ICodeSLIL class.
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public IICodeSLIL getICodeSLIL(CustomModules customModules)
    {
        return new ICodeSLIL(customModules);
    }

    /**
     * Maps UID byte 5 and two bits of byte 4 to a card type. A UID of 4 bytes or fewer gives
     * UnknownCard.
     */
    private static CardType detectCardType(CustomModules customModules)
    {
        CardType cardType = CardType.UnknownCard;

        byte[] tagUID = customModules.getTransceive().getReader().getProtocolDetails().uid;
        if (tagUID.length <= 4) {
            return cardType;
        }
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "ID: =",
                CustomModules.getUtility().dumpHex(tagUID, "rawCmd: cmd=0x", " "));
        // Bit 0x10 of byte 4 marks the X variants.
        boolean isX = (byte) (tagUID[4] & 0x10) != 0;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "isX  =", " " + isX);
        // Bit 0x08 of byte 4 only matters when byte 5 is 0x01.
        boolean isX2 = (byte) (tagUID[4] & 0x08) != 0;
        customModules.getLogger().log(ILogger.LogLevel.DEBUG, "isX2  =", " " + isX2);
        switch (tagUID[5])
        {
            // Both bits give DNA, 0x10 alone gives SLIX, 0x08 alone gives SLIX2, and neither gives
            // SLI.
            case 0x01:
                if (isX && isX2) {
                    cardType = CardType.ICodeDNA;
                } else if (isX) {
                    cardType = CardType.ICodeSLIX;
                } else if (isX2) {
                    cardType = CardType.ICodeSLIX2;
                } else {
                    cardType = CardType.ICodeSLI;
                }
                break;
            case 0x02:
                if (isX) {
                    cardType = CardType.ICodeSLIXS;
                } else {
                    cardType = CardType.ICodeSLIS;
                }
                break;
            case 0x03:
                if (isX)
                    cardType = CardType.ICodeSLIXL;
                else
                    cardType = CardType.ICodeSLIL;
                break;
            // Any other byte 5 value leaves UnknownCard.
            default:
                break;
        }
        return cardType;
    }

    /**
     * Returns whether the Tag is an ICodeDNA Card
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public boolean isTagICodeDNA(CustomModules customModules)
    {
        // Each isTag method runs the full detection again against the reader.
        if (detectCardType(customModules) == CardType.ICodeDNA)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the Tag is an ICodeSLI Card
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public boolean isTagICodeSLI(CustomModules customModules)
    {
        if (detectCardType(customModules) == CardType.ICodeSLI)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the Tag is an ICodeSLIS Card
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public boolean isTagICodeSLIS(CustomModules customModules)
    {
        if (detectCardType(customModules) == CardType.ICodeSLIS)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the Tag is an ICodeSLIL Card
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public boolean isTagICodeSLIL(CustomModules customModules)
    {
        if (detectCardType(customModules) == CardType.ICodeSLIL)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the Tag is an ICodeSLIX Card
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public boolean isTagICodeSLIX(CustomModules customModules)
    {
        if (detectCardType(customModules) == CardType.ICodeSLIX)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the Tag is an ICodeSLIXS Card
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public boolean isTagICodeSLIXS(CustomModules customModules)
    {
        if (detectCardType(customModules) == CardType.ICodeSLIXS)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the Tag is an ICodeSLIXL Card
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public boolean isTagICodeSLIXL(CustomModules customModules)
    {
        if (detectCardType(customModules) == CardType.ICodeSLIXL)
            return true;
        else
            return false;
    }

    /**
     * Returns whether the Tag is an ICodeSLIX2 Card
     *
     * @param customModules
     *            Objects required to interact with the tag
     */
    public boolean isTagICodeSLIX2(CustomModules customModules)
    {
        if (detectCardType(customModules) == CardType.ICodeSLIX2)
            return true;
        else
            return false;
    }
}
