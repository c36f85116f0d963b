/*
 * Holds an application's key settings as separate flags and converts between them and the two-byte
 * form the card uses. The first byte carries the change-access key number in its high nibble and
 * four permission bits in its low nibble. The second byte carries the key type in bits 6-7, the
 * ISO file identifier flag in bit 5 and the maximum key count in the low nibble. The byte-array
 * constructor, the two-byte constructor and fromByteArray decode that layout, toByteArray encodes
 * it, and the nested Builder fills a blank instance through the package-private fields.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * This class should be used to configure EV1 application key settings.
 * You can create a copy of new instance of EV1ApplicationKeySettings object using Builder as below: <br>
 *      <code>EV1ApplicationKeySettings appKeySettings = new EV1ApplicationKeySettings.Builder().setAppMasterKeyChangeable(true).build();</code>
 */
public class EV1ApplicationKeySettings extends EV1KeySettings
{
    /**
     * Fields are package-private so the Builder and the decoders set them directly. The two
     * authentication flags are stored inverted relative to their bits: true means the bit was
     * clear.
     */
    boolean appMasterKeyChangeable;
    boolean authenticationRequiredForFileConfigurationData;
    boolean authenticationRequiredForFileManagement;
    boolean appKeySettingsChangeable;
    byte appKeyChangeAccessRight;
    int maxNumberOfApplicationKeys;
    boolean isoFileIdentifierPresent;
    /**
     * Starts as UNKNOWN so a blank instance does not hold null; toByteArray encodes UNKNOWN as
     * zero key-type bits.
     */
    KeyType keyTypeOfApplicationKeys = KeyType.UNKNOWN;

    /**
     * Constructor
     */
    EV1ApplicationKeySettings()
    {

    }

    /**
     * Decodes the two key-settings bytes. For example, p1 = 0x0F and p2 = 0x83 give: master key
     * and settings changeable, no authentication required for either operation, change-access key
     * 0, three keys, AES128 and no ISO file identifiers.
     */
    public EV1ApplicationKeySettings(byte p1, byte p2)
    {
        appMasterKeyChangeable = (p1 & 0x01) == 0x01 ? true : false;
        // A set bit means the operation is allowed without authentication, hence the inverted
        // result.
        authenticationRequiredForFileManagement = (p1 & 0x04) == 0x04 ? false : true;
        authenticationRequiredForFileConfigurationData = (p1 & 0x02) == 0x02 ? false : true;
        appKeySettingsChangeable = (p1 & 0x08) == 0x08 ? true : false;
        // The cast to byte makes values with bit 7 set negative, and >> 4 then copies the sign
        // bit. The final & 0x0F removes those copies, so p1 = 0xE0 yields 0x0E rather than a
        // negative number.
        appKeyChangeAccessRight = (byte) ((byte) (p1 & 0xF0) >> 4 & 0x0F);
        maxNumberOfApplicationKeys = (byte) (p2 & 0x0F);

        // Throws UsageException when both top bits of p2 are set, so construction fails on that
        // input.
        keyTypeOfApplicationKeys = parseKeyType(p2);
        isoFileIdentifierPresent = (p2 & 0x20) == 0x20 ? true : false;
    }

    /**
     * Parses KeyType of application key for a given input byte.
     * 
     * @param input byte whose two upper bits encode the key type
     * @return {@link KeyType}
     */
    static KeyType parseKeyType(byte input)
    {
        KeyType keyType;
        // Masks with 0xC0 and casts back to byte so the result matches the byte case labels: 0x00
        // is two-key 3DES, 0x40 is three-key 3DES and 0x80 is AES128. A value of 0xC0 reaches
        // default and throws.
        switch ((byte) (input & 0xC0))
        {
        case (byte) 0x00:
            keyType = KeyType.TWO_KEY_THREEDES;
            break;
        case (byte) 0x40:
            keyType = KeyType.THREE_KEY_THREEDES;
            break;
        case (byte) 0x80:
            keyType = KeyType.AES128;
            break;
        default:
            throw new UsageException("Invalid KeyType!");
        }
        return keyType;
    }

    /**
     * Constructor
     * @param keySettings at least two bytes of key settings
     */
    public EV1ApplicationKeySettings(final byte[] keySettings)
    {
        // Same decoding as the two-byte constructor; bytes after index 1 are ignored. A null or
        // shorter array raises UsageException before any field is set.
        if (keySettings != null && keySettings.length >= 2)
        {
            appMasterKeyChangeable = (keySettings[0] & 0x01) == 0x01 ? true : false;
            authenticationRequiredForFileManagement = (keySettings[0] & 0x04) == 0x04 ? false : true;
            authenticationRequiredForFileConfigurationData = (keySettings[0] & 0x02) == 0x02 ? false : true;
            appKeySettingsChangeable = (keySettings[0] & 0x08) == 0x08 ? true : false;
            appKeyChangeAccessRight = (byte) ((byte) (keySettings[0] & 0xF0) >> 4 & 0x0F);
            maxNumberOfApplicationKeys = (byte) (keySettings[1] & 0x0F);
            keyTypeOfApplicationKeys = parseKeyType(keySettings[1]);
            isoFileIdentifierPresent = (keySettings[1] & 0x20) == 0x20 ? true : false;
        }
        else
        {
            throw new UsageException("Invalid [keySettings] params");
        }
    }

    /**
     * Creates application key settings from their byte representation,
     * with no ISO file identifier.
     * @param keySettings two bytes of key settings
     * @return {@link EV1ApplicationKeySettings}
     */
    static EV1ApplicationKeySettings fromByteArray(final byte[] keySettings)
    {
        // Starts from the no-argument constructor, then sets every field explicitly. There is no
        // null or length check here, so an array shorter than two bytes fails with the language's
        // index exception.
        EV1ApplicationKeySettings aks = new EV1ApplicationKeySettings();
        // Only the low nibble is tested below; the access-right key number is taken from
        // keySettings[0] separately.
        byte accessR0 = (byte) (keySettings[0] & 0x0F);

        if ((accessR0 & 0x08) == 0x08)
        {
            aks.appKeySettingsChangeable = true;
        }
        else
        {
            aks.appKeySettingsChangeable = false;
        }

        if ((accessR0 & 0x01) == 0x01)
        {
            aks.appMasterKeyChangeable = true;
        }
        else
        {
            aks.appMasterKeyChangeable = false;
        }

        if ((accessR0 & 0x04) == 0x04)
        {
            aks.authenticationRequiredForFileManagement = false;
        }
        else
        {
            aks.authenticationRequiredForFileManagement = true;
        }

        if ((accessR0 & 0x02) == 0x02)
        {
            aks.authenticationRequiredForFileConfigurationData = false;
        }
        else
        {
            aks.authenticationRequiredForFileConfigurationData = true;
        }

        aks.appKeyChangeAccessRight = (byte) ((byte) (keySettings[0] & 0xF0) >> 4 & 0x0F);

        aks.maxNumberOfApplicationKeys = (byte) (keySettings[1] & 0x0F);

        aks.keyTypeOfApplicationKeys = parseKeyType(keySettings[1]);
        // Forced to false whatever bit 5 of the second byte holds, unlike the constructors, which
        // read that bit.
        aks.isoFileIdentifierPresent = false;

        return aks;
    }

    public boolean isAppMasterKeyChangeable()
    {
        return appMasterKeyChangeable;
    }

    public boolean isAuthenticationRequiredForFileConfigurationData()
    {
        return authenticationRequiredForFileConfigurationData;
    }

    public boolean isAuthenticationRequiredForFileManagement()
    {
        return authenticationRequiredForFileManagement;
    }

    public boolean isAppKeySettingsChangeable()
    {
        return appKeySettingsChangeable;
    }

    public byte getAppKeyChangeAccessRight()
    {
        return appKeyChangeAccessRight;
    }

    public int getMaxNumberOfApplicationKeys()
    {
        return maxNumberOfApplicationKeys;
    }

    public boolean isIsoFileIdentifierPresent()
    {
        return isoFileIdentifierPresent;
    }

    public KeyType getKeyTypeOfApplicationKeys()
    {
        return keyTypeOfApplicationKeys;
    }

    /**
     * Package-private setters, for the subclasses that decode the card's reply field by field.
     */
    void setAppMasterKeyChangeable(boolean appMasterKeyChangeable)
    {
        this.appMasterKeyChangeable = appMasterKeyChangeable;
    }

    void setAuthenticationRequiredForFileConfigurationData(boolean authenticationRequiredForFileConfigurationData)
    {
        this.authenticationRequiredForFileConfigurationData = authenticationRequiredForFileConfigurationData;
    }

    void setAuthenticationRequiredForFileManagement(boolean authenticationRequiredForFileManagement)
    {
        this.authenticationRequiredForFileManagement = authenticationRequiredForFileManagement;
    }

    void setAppKeySettingsChangeable(boolean appKeySettingsChangeable)
    {
        this.appKeySettingsChangeable = appKeySettingsChangeable;
    }

    void setAppKeyChangeAccessRight(byte appKeyChangeAccessRight)
    {
        this.appKeyChangeAccessRight = appKeyChangeAccessRight;
    }

    void setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys)
    {
        this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
    }

    void setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent)
    {
        this.isoFileIdentifierPresent = isoFileIdentifierPresent;
    }

    void setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys)
    {
        this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
    }

    @Override
    public byte[] toByteArray()
    {
        // Reverses the decoding. The Builder defaults (master key and settings changeable, no
        // authentication, key 0, one key, two-key 3DES, no ISO identifiers) give {0x0F, 0x01}.
        byte[] keySettings = new byte[2];
        byte temp = 0;
        if (isAppKeySettingsChangeable())
        {
            temp = (byte) 0x08;
        }

        if (isAppMasterKeyChangeable())
        {
            temp = (byte) (temp | (byte) 0x01);
        }

        if (!isAuthenticationRequiredForFileManagement())
        {
            temp = (byte) (temp | (byte) 0x04);
        }
        if (!isAuthenticationRequiredForFileConfigurationData())
        {
            temp = (byte) (temp | (byte) 0x02);
        }
        // Only the low nibble of the access right survives the shift and byte cast; for example,
        // 0x1E would encode as 0xE in the high nibble.
        keySettings[0] = (byte) ((getAppKeyChangeAccessRight() << 4) | temp);

        byte maxAppKeyOptions = 0;
        // TWO_KEY_THREEDES and any type not listed fall to default and leave bits 6-7 at zero.
        switch (getKeyTypeOfApplicationKeys())
        {
        case THREE_KEY_THREEDES:
            maxAppKeyOptions = 0x40;
            break;
        case AES128:
            maxAppKeyOptions = (byte) 0x80;
            break;
        default:
            break;
        }

        if (isIsoFileIdentifierPresent())
        {
            maxAppKeyOptions = (byte) (maxAppKeyOptions | 0x20);
        }

        // The count is ORed in unmasked, so it stays within the low nibble only for values up to
        // 15; the Builder limits it to 0..14.
        maxAppKeyOptions = (byte) (maxAppKeyOptions | getMaxNumberOfApplicationKeys());
        keySettings[1] = maxAppKeyOptions;

        return keySettings;
    }

    @Override
    public String toString()
    {
        // Lists all eight decoded fields in declaration order.
        final StringBuilder sb = new StringBuilder("EV1ApplicationKeySettings{");
        sb.append("appMasterKeyChangeable=").append(appMasterKeyChangeable);
        sb.append(", authenticationRequiredForFileConfigurationData=").append(authenticationRequiredForFileConfigurationData);
        sb.append(", authenticationRequiredForFileManagement=").append(authenticationRequiredForFileManagement);
        sb.append(", appKeySettingsChangeable=").append(appKeySettingsChangeable);
        sb.append(", appKeyChangeAccessRight=").append(appKeyChangeAccessRight);
        sb.append(", maxNumberOfApplicationKeys=").append(maxNumberOfApplicationKeys);
        sb.append(", isoFileIdentifierPresent=").append(isoFileIdentifierPresent);
        sb.append(", keyTypeOfApplicationKeys=").append(keyTypeOfApplicationKeys);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builder class for creating {@link EV1ApplicationKeySettings}.
     * 
     */
    public static class Builder
    {
        /**
         * Builder fields take their starting values from the instance initializer below, which
         * runs before the empty constructor body.
         */
        protected boolean appMasterKeyChangeable;
        /**
         * Named for directory configuration, but build copies it into
         * authenticationRequiredForFileConfigurationData.
         */
        protected boolean authenticationRequiredForDirectoryConfigurationData;
        protected boolean authenticationRequiredForFileManagement;
        protected boolean appKeySettingsChangeable;
        protected byte appKeyChangeAccessRight;
        protected int maxNumberOfApplicationKeys;
        protected boolean isoFileIdentifierPresent;
        protected KeyType keyTypeOfApplicationKeys;

        /* Default values of application key settings. */
        {
            appMasterKeyChangeable = true;
            authenticationRequiredForDirectoryConfigurationData = false;
            authenticationRequiredForFileManagement = false;
            appKeySettingsChangeable = true;
            appKeyChangeAccessRight = 0x00;
            maxNumberOfApplicationKeys = 1;
            isoFileIdentifierPresent = false;
            keyTypeOfApplicationKeys = KeyType.TWO_KEY_THREEDES;
        }

        public Builder()
        {
        }

        /**
         * to set AppMasterKeyChangeable
         * 
         * @param appMasterKeyChangeable
         *            true or false
         * @return this builder
         */
        public Builder setAppMasterKeyChangeable(boolean appMasterKeyChangeable)
        {
            this.appMasterKeyChangeable = appMasterKeyChangeable;
            return this;
        }

        /**
         * to set AuthenticationRequiredForDirectoryConfigurationData
         * 
         * @param authenticationRequiredForDirectoryConfigurationData
         *            true or false
         * @return this builder
         */
        public Builder setAuthenticationRequiredForDirectoryConfigurationData(boolean authenticationRequiredForDirectoryConfigurationData)
        {
            this.authenticationRequiredForDirectoryConfigurationData = authenticationRequiredForDirectoryConfigurationData;
            return this;
        }

        /**
         * to set AppKeySettingsChangeable
         * 
         * @param appKeySettingsChangeable
         *            true or false
         * @return this builder
         */
        public Builder setAppKeySettingsChangeable(boolean appKeySettingsChangeable)
        {
            this.appKeySettingsChangeable = appKeySettingsChangeable;
            return this;
        }

        /**
         * to set AuthenticationRequiredForFileManagement
         * 
         * @param authenticationRequiredForFileManagement
         *            true or false
         * @return this builder
         */
        public Builder setAuthenticationRequiredForFileManagement(boolean authenticationRequiredForFileManagement)
        {
            this.authenticationRequiredForFileManagement = authenticationRequiredForFileManagement;
            return this;
        }

        /**
         * to set AppKeyChangeAccessRight
         * 
         * @param appKeyChangeAccessRight
         *            for Change App KeyAccessRight
         * @return this builder
         */
        public Builder setAppKeyChangeAccessRight(byte appKeyChangeAccessRight)
        {
            this.appKeyChangeAccessRight = appKeyChangeAccessRight;
            return this;
        }

        /**
         * to set maximum value of application keys which can be stored in an
         * application
         * 
         * @param maxNumberOfApplicationKeys
         *            maximum value of application keys, between 0 and 14
         * @return this builder
         */
        public Builder setMaxNumberOfApplicationKeys(int maxNumberOfApplicationKeys)
        {
            // Rejects values outside 0..14 before storing, which keeps the count within the low
            // nibble of the second encoded byte.
            if (maxNumberOfApplicationKeys > 14 || maxNumberOfApplicationKeys < 0)
            {
                throw new UsageException("maximum number of keys should be between 0 and 14");
            }

            this.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
            return this;
        }

        /**
         * to set whether ISO File Identifier Present or Not
         * 
         * @param isoFileIdentifierPresent
         *            true or false
         * @return this builder
         */
        public Builder setIsoFileIdentifierPresent(boolean isoFileIdentifierPresent)
        {
            this.isoFileIdentifierPresent = isoFileIdentifierPresent;
            return this;
        }

        /**
         * to set Key Type Of Application Keys
         * 
         * @param keyTypeOfApplicationKeys
         *            Key Type Of Application Keys
         * @return this builder
         */
        public Builder setKeyTypeOfApplicationKeys(KeyType keyTypeOfApplicationKeys)
        {
            // Stored without validation; build copies it as given.
            this.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
            return this;
        }

        /**
         * to Build the instance of EV1ApplicationKeySettings.
         * 
         * @return appKeySettings object
         */
        public EV1ApplicationKeySettings build()
        {
            // Each call creates a new instance, so one builder can produce several independent
            // settings objects.
            EV1ApplicationKeySettings keyObj = new EV1ApplicationKeySettings();
            keyObj.authenticationRequiredForFileManagement = authenticationRequiredForFileManagement;
            keyObj.authenticationRequiredForFileConfigurationData = authenticationRequiredForDirectoryConfigurationData;
            keyObj.appKeySettingsChangeable = appKeySettingsChangeable;
            keyObj.appMasterKeyChangeable = appMasterKeyChangeable;
            keyObj.appKeyChangeAccessRight = appKeyChangeAccessRight;
            keyObj.maxNumberOfApplicationKeys = maxNumberOfApplicationKeys;
            keyObj.isoFileIdentifierPresent = isoFileIdentifierPresent;
            keyObj.keyTypeOfApplicationKeys = keyTypeOfApplicationKeys;
            return keyObj;
        }
    }
}
