package com.ralvelor.nfclib.desfire;

/**
 * Helper class to define card config type to the card
 */
public class EV1PICCConfigurationSettings
{

    boolean randomIdEnabled = false;
	byte appDefaultKeyVersion;
	byte configurationType;
	byte appDefaultKey[];
	byte ats[];
	boolean formatConfigurationEnabled = false;

    /**
     * Defines the format/config to the card.
     *    </br>
     *  randomIdEnabled Specifies if randomID needs to be set
     *      </br>
     * formatConfigurationEnabled Specifies if a format is needed
     *  </br>
     */
	public void setRandomIDAndFormatConfiguration(boolean randomIdEnabled, boolean formatConfigurationEnabled)
	{
		this.randomIdEnabled = randomIdEnabled;
		this.formatConfigurationEnabled = formatConfigurationEnabled;
		configurationType = 0;
	}

    /**
     * Defines the appKey when the format/config is defined to the card.
     *    </br>
     *  appKey Specifies the key to be set for the App.
     *      </br>
     * appKeyVersion Specifies key Version for the App
     *  </br>
     */
	public void setAppDefaultKey(byte appKey[], byte appKeyVersion)
	{
		appDefaultKey = appKey;
		appDefaultKeyVersion = appKeyVersion;
		configurationType = 1;
	}

    /**
     * Defines the ats value when the format/config is defined to the card.
     *    </br>
     *  ats Specifies the ATS value.
     *
     */
	public void setATS(byte ats[])
	{
		this.ats = ats;
		configurationType = 2;
	}


	byte[] buildConfigBytes()
	{
		byte config[] = null;
		switch(configurationType)
		{
		case 0: 
			config = new byte[2];
			config[0] = configurationType;
			byte temp = 0;
			if(randomIdEnabled)
				temp |= (byte) 0x02;
			if(formatConfigurationEnabled)
				temp |= (byte) 0x01;
			config[1] = temp;
			break;
		case 1: 
			config = new byte[26];
			config[0] = configurationType;
			for(int i = 1; i <= appDefaultKey.length; i++)
				config[i] = appDefaultKey[i - 1];

			config[25] = appDefaultKeyVersion;
			break;
		case 2: 
			config = new byte[ats.length + 1];
			config[0] = configurationType;
			for(int i = 1; i <= ats.length; i++)
			{
				config[i] = ats[i - 1];
			}
			break;
		default:
			break;
		}
		return config;
	}

}
