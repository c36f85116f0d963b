package com.ralvelor.nfclib.icode;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.SmartCardException;

import java.io.IOException;

/**
 * Every command this class sends passes 0x20 as the second argument to sendCommand. Only the first
 * byte and the payload vary.
 */
abstract class ICodeCommandSender extends ICode implements ICodeSecurity {

	public ICodeCommandSender(CustomModules mModule, ProtocolDetails details) {
		super(mModule, details);
		this.customModules = mModule;
	}

	/**
	 * 
	 * @param prefix
	 *            byte sent first to the card
	 * @param data
	 *            to send after prefix
	 * @throws IOException
	 * @throws SmartCardException
	 */
	protected void sendPrefixedCommand(byte prefix, byte[] data)
			throws IOException, SmartCardException {

		// The buffer is data plus one leading prefix byte. For example, 4 data bytes give a 5-byte
		// buffer {prefix, d0, d1, d2, d3}. Empty data sends only the prefix, and null data throws
		// at data.length.
		byte[] buff = new byte[data.length + 1];
		buff[0] = prefix;
		System.arraycopy(data, 0, buff, 1, data.length);
		sendCommand((byte) 0xB3, (byte) 0x20, buff);
	}
	
	/**
	 * 
	 * @param prefix
	 *            byte sent first to the card
	 * @param data
	 *            to send after prefix
	 * @throws IOException
	 * @throws SmartCardException
	 */
	protected void sendPrefixedCommandAlt(byte prefix, byte[] data)
			throws IOException, SmartCardException {

		// Same layout as sendPrefixedCommand. Only the first sendCommand byte differs, 0xB4
		// instead of 0xB3.
		byte[] buff = new byte[data.length + 1];
		buff[0] = prefix;
		System.arraycopy(data, 0, buff, 1, data.length);
		sendCommand((byte) 0xB4, (byte) 0x20, buff);
	}

	protected void sendSingleByteCommand(byte command) throws IOException, SmartCardException {

		// The payload is exactly one byte.
		sendCommand((byte) 0xB5, (byte) 0x20, new byte[] { command });
	}
	
    /**
     * This command returns a randomly generated number.  New random number is returned with every call.
     *
     * @return random number from the tag
     * @throws IOException
     * @throws SmartCardException
     */
    @Override
    public byte[] getRandomNumber() throws IOException, SmartCardException {
        // Sends an empty payload and returns the tag response, whereas the prefixed senders
        // discard it.
        return sendCommand((byte) 0xB2,
                (byte) 0x20,
                new byte[] {});
    }
    
    /**
     * Enables password protection of the EAS.
     *
     * @return response from the tag
     * @throws IOException
     * @throws SmartCardException
     */
    @Override
    public byte[] passwordProtectEas() throws IOException, SmartCardException {
        return sendCommand((byte) 0xA6,
                (byte) 0x20,
                new byte[] {});
    }
}
