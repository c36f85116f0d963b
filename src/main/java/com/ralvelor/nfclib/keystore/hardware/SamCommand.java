package com.ralvelor.nfclib.keystore.hardware;

import com.ralvelor.nfclib.utils.Utilities;

import java.util.Arrays;

/** The class embodies the data format of SAM Command */
final class SamCommand
{
	/** The apdu. */
	private byte[] apdu = null;

	/** The payload. */
	private byte[] payload = null;
	/** The cached length. */
	private int cachedLength = -1;
	/** The full APDU, built on the first call to toByteArray. */
	private byte[] byteArrayApdu = null;
	private SamAV2.CommunicationType commType = null;
	/** The pending. */
	private boolean pending = true;
	private byte instruction;
	private boolean ready;

	/**
	 * Constructor to create a SAMCommand for the given CLA and INS to invoke
	 * commands with no data
	 * 
	 * @param samClass
	 *            the Class instruction code
	 * @param ins
	 *            the instruction code
	 */
	protected SamCommand(byte samClass, byte ins) {
		// The first argument goes into byte 1 and the second into byte 2. For example, (0x60,
		// 0x00) gives 80 60 00 00 00.
		apdu = new byte[] { (byte) 0x80, /* CLA */
		samClass, /* INS */
		ins, /* P1 */
		0x00, /* P2 */
		0x00 /* Le */
		};
		instruction = 0;
		ready = true;
	}

	/**
	 * Constructor to create a SAMCommand for the given CLA and INS to invoke
	 * commands with payload
	 * <p>
	 * Creates an APDUCommand with the given command data The constructor will
	 * clone the given command data and use that clone within this object.
	 * 
	 * @param samClass
	 *            the class instruction code
	 * @param ins
	 *            the instruction code
	 * @param data
	 *            command data associated with it.
	 * @throws NullPointerException
	 *             if command data is invalid
	 */
	protected SamCommand(byte samClass, byte ins, byte[] data) {

		if (data == null)
			throw new NullPointerException(
					"SAMCommand constructor - data == null");

		// The second argument goes into the last header byte, not byte 2. The payload follows this
		// header.
		apdu = new byte[] { (byte) 0x80, /* CLA */
		samClass, /* INS */
		0x00, /* P1 */
		0x00, /* P2 */
		ins /* Le */
		};
		ready = false;
		// The payload is copied, so later writes to the caller's array do not change the command.
		this.payload = Arrays.copyOf(data, data.length);
	}

	/**
	 * Constructor that sends the Command in byte array.
	 * 
	 * @param data
	 *            the data
	 */
	protected SamCommand(byte[] data) {
		// The whole array is used as the APDU as given. Only CLA, INS and the other fields it
		// already contains are sent.
		apdu = Arrays.copyOf(data, data.length);
		ready = true;
	}

	/**
	 * Gets the byte array representation of APDU command.
	 * 
	 * @return the byte array
	 */
	protected final byte[] toByteArray() {
		// The full APDU and its length are built and cached on the first call only.
		if (cachedLength == -1) {
			if (apdu != null) {
				byteArrayApdu = Arrays.copyOf(apdu, apdu.length);
			}
			if (payload != null) {
				byteArrayApdu = Utilities.append(byteArrayApdu, payload);
			}
			cachedLength = byteArrayApdu.length;
		}
		byte[] result = Arrays.copyOf(byteArrayApdu, cachedLength);
		// pending is cleared on every call to this method.
		pending = false;
		return result;
	}
}
