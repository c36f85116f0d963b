/*
 * Builds command APDU byte frames from a header, optional prefix and body data, and a length byte,
 * and checks two-byte status words returned for them. Callers set an instance up through a
 * constructor and the chained setters, then call toBytes to get the frame; checkResponse is static
 * and needs no instance.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;

import java.util.Arrays;

class ApduCommand2
{

	private byte cla;
	private byte ins;
	private byte p1;
	private byte p2;
	/**
	 * Zero means toBytes fills ret[4] from the data length when the data fits in one byte.
	 */
	private byte lengthByte = 0;
	private byte[] data = null;
	private byte[] prefixData = null;

	/**
	 * Fixes CLA 0x00 and INS 0xB0 (ISO 7816 READ BINARY); with no data set, toBytes emits just
	 * these five header bytes with lengthByte last.
	 */
	ApduCommand2(byte p1, byte p2, byte lengthByte)
	{
		this.cla = 0x00;
		this.ins = (byte) 0xB0;
		this.p1 = p1;
		this.p2 = p2;
		this.lengthByte = lengthByte;
	}

	ApduCommand2(byte cla, byte ins, byte p1, byte p2)
	{
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
	}

	final byte[] getData()
	{
		return data;
	}

	final ApduCommand2 setData(byte[] newData)
	{
		// The clone keeps later changes to the caller's array out of the command; getData returns
		// this internal array itself.
		this.data = newData.clone();
		return this;
	}

	final byte[] getPrefixData()
	{
		return prefixData;
	}

	final ApduCommand2 setPrefixData(byte[] newData)
	{
		this.prefixData = newData;
		return this;
	}

	final byte[] toBytes()
	{
		byte[] ret = null;
		// Prefix bytes come before the body data in the frame.
		byte[] concatedData = CustomModules.getUtility().append(prefixData, data);
		if (concatedData == null || concatedData.length == 0)
		{
			ret = new byte[5];
			ret[0] = cla;
			ret[1] = ins;
			ret[2] = p1;
			ret[3] = p2;
			ret[4] = lengthByte;
		}
		else
		{
			final int len = concatedData.length;
			if (len <= 255)
			{
				// The one byte after the data stays zero as a trailing Le; for example, 3 data
				// bytes give a 9-byte frame with ret[4] = 3.
				ret = new byte[5 + 1 + len];
				ret[0] = cla;
				ret[1] = ins;
				ret[2] = p1;
				ret[3] = p2;

				if (lengthByte == 0)
				{
					ret[4] = (byte) len;
				}
				else
				{
					ret[4] = lengthByte;
				}
				System.arraycopy(concatedData, 0, ret, 5, len);
			}
			else
			{
				// Longer data gets a two-byte big-endian length after lengthByte and two trailing
				// zero bytes; 300 bytes give ret[5] = 0x01, ret[6] = 0x2C and a 309-byte frame.
				ret = new byte[7 + 2 + len];
				ret[0] = cla;
				ret[1] = ins;
				ret[2] = p1;
				ret[3] = p2;
				ret[4] = lengthByte;
				ret[5] = (byte) (len >> 8);
				ret[6] = (byte) (len);
				System.arraycopy(concatedData, 0, ret, 7, len);
			}
		}

		// 0xD6 commands are sent without the trailing byte
		if (ret[1] == (byte) 0xD6)
		{
			ret = Arrays.copyOfRange(ret, 0, ret.length - 1);
		}
		return ret;
	}

	final byte getIns()
	{
		return ins;
	}

	ApduCommand2()
	{
	}

	/**
	 * Passes when the first byte is 0x90 or 0x91 and the second is 0x00, 0xAF or 0x90; any other
	 * pair throws PICCException carrying the bytes in hex.
	 */
	static void checkResponse(byte[] resp)
	{
		if (resp == null || resp.length < 2)
		{
			throw new InvalidResponseLengthException("Invalid length of response!");
		}

		if (((resp[0] & 0xFF) == 0x91 || (resp[0] & 0xFF) == 0x90) &&
				(resp[1] == 0x00 ||
				(resp[1] & 0xFF) == 0xAF ||
				(resp[1] & 0xFF) == 0x90))
		{
			//OK
			return;
		}
		throw new PICCException("Error : " + CustomModules.getUtility().byteToHexString(resp));
	}

}
