/*
 * Gathers shared constants for tag work in one interface: enums for security level, memory size,
 * card type and authentication type, one-byte command and response codes, two reference ATS byte
 * arrays and a log tag. Its one abstract member, getReader, is all an implementing class must
 * provide. Every other member is a static constant, reached through the interface or any class
 * that implements it.
 */
package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.sysinterfaces.IReader;

public interface IPlus {

	public static enum SecurityLevel {SL0, SL3, UNKNOWN;}

	public static enum MemSize{OneK,TwoK,FourK ,EightK,UNKNOWN;}

	public static enum Type{
		PLUS_S,
		PLUS_X,
		UNKNOWN;
	}

	public enum AuthType {
		AES,
	}

	public static final String TAG = "MF PLUS";
	public static final byte RESP_COND_NOK = 0x0B;
	public static final byte CMD_VC_DESEL = 0x48;
	public static final byte CMD_VC_SEL = (byte) 0x40;
	public static final byte CMD_VC_SUPPORT = 0x42;
	/**
	 * The two ATS arrays match in their first four bytes and differ from index four onward, so a
	 * prefix check cannot tell them apart.
	 */
	public static final byte[] MF_PLUS_X_ATS = {
			(byte)0xC1, (byte)0x05, (byte)0x2f, (byte)0x2f, (byte)0x01, (byte)0xbc, (byte)0xd6
	};
	public static final byte[] MF_PLUS_S_ATS = {
			(byte)0xC1, (byte)0x05, (byte)0x2f, (byte)0x2f, (byte)0x00, (byte)0x35, (byte)0xc7
	};

	public static final byte CMD_AUTH1_FIRST = 0x70;
	public static final byte CMD_AUTH1 = 0x76;
	public static final byte CMD_AUTH2 = 0x72;
	public static final byte CMD_RAUTH = 0x78;
	/**
	 * The eight read codes run in order from 0x30 to 0x37, and the four write codes below run from
	 * 0xA0 to 0xA3.
	 */
	public static final byte CMD_READ_ENM = 0x30;
	public static final byte CMD_READ_EMM = 0x31;
	public static final byte CMD_READ_PNM = 0x32;
	public static final byte CMD_READ_PMM = 0x33;
	public static final byte CMD_READ_ENU = 0x34;
	public static final byte CMD_READ_EMU = 0x35;
	public static final byte CMD_READ_PNU = 0x36;
	public static final byte CMD_READ_PMU = 0x37;
	public static final byte CMD_WRITE_EN = (byte)0xA0;
	public static final byte CMD_WRITE_EM = (byte)0xA1;
	public static final byte CMD_WRITE_PN = (byte)0xA2;
	public static final byte CMD_WRITE_PM = (byte)0xA3;
	public static final byte CMD_WRITE_PERSO = (byte)0xA8;
	public static final byte CMD_COMMIT_PERSO = (byte)0xAA;
	/**
	 * In each pair, the _M code is the plain code plus one. For example, CMD_INCR is 0xB0 and
	 * CMD_INCR_M is 0xB1.
	 */
	public static final byte CMD_INCR = (byte)0xB0;
	public static final byte CMD_INCR_M = (byte)0xB1;
	public static final byte CMD_DECR = (byte)0xB2;
	public static final byte CMD_DECR_M = (byte)0xB3;
	public static final byte CMD_TRANS = (byte)0xB4;
	public static final byte CMD_TRANS_M = (byte)0xB5;
	public static final byte CMD_INCRTR = (byte)0xB6;
	public static final byte CMD_INCRTR_M = (byte)0xB7;
	public static final byte CMD_DECRTR = (byte)0xB8;
	public static final byte CMD_DECRTR_M = (byte)0xB9;

	public static final byte CMD_REST = (byte)0xC2;
	public static final byte CMD_REST_M = (byte)0xC3;

	public static final byte RESP_NACK0 = 0x00;
	public static final byte RESP_NACK1 = 0x01;
	public static final byte RESP_NACK4 = 0x04;
	public static final byte RESP_NACK5 = 0x05;
	/**
	 * RESP_ACK_ISO3 and RESP_ERR_EXT both hold 0x0A, and RESP_COND_NOK and RESP_ERR_CMD_INVALID
	 * both hold 0x0B. A switch on a response byte can therefore list only one name from each pair,
	 * because duplicate case labels do not compile.
	 */
	public static final byte RESP_ACK_ISO3 = 0x0A;
	/**
	 * Codes above 0x7F need the (byte) cast because Java bytes are signed, so 0x90 is stored as
	 * -112.
	 */
	public static final byte RESP_ACK_ISO4 = (byte)0x90;
	public static final byte RESP_ERR_AUTH = 0x06;
	public static final byte RESP_ERR_CMD_OVERFLOW = 0x07;
	public static final byte RESP_ERR_MAC_PCD = 0x08;
	public static final byte RESP_ERR_BNR = 0x09;
	public static final byte RESP_ERR_EXT = 0x0A;
	public static final byte RESP_ERR_CMD_INVALID = 0x0B;
	public static final byte RESP_ERR_FORMAT = 0x0c;
	public static final byte RESP_ERR_GEN_FAILURE = 0x0f;

	public static final byte BYTE_KEY_MAC_LAST = (byte)0x22;

	public static final byte BYTE_KEY_ENC_LAST = (byte)0x11;

	IReader getReader();
}
