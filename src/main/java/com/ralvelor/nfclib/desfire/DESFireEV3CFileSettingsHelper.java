/*
 * Turns an EV3 card's GetFileSettings answer into the matching settings object, and builds the
 * option, access-rights and SDM bytes that ChangeFileSettings sends. parse reads the four common
 * bytes, then branches on the type byte to read that type's own fields, and hands data files with
 * the SDM bit set to parseSdm. For writing, toByteArray builds the option and access bytes.
 * generateFileSettingBitMapForDESFireEV3C must be given that result, since it appends the SDM
 * block after it. The class holds no state.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.BackupEV3CDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.CyclicRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CTransactionMacFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.LinearRecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.StdEV3CDataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3CFile.ValueFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3File.EV3FileType;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.IUtility;

import java.util.Arrays;

/**
 * Reads the GetFileSettings answer of an EV3 card into file settings, and writes the
 * ChangeFileSettings data, Secure Dynamic Messaging included.
 *
 * Layout: file type, file option (communication mode in bits 0-1, MIFARE Classic support 0x20,
 * SDM 0x40, additional access rights 0x80), the access rights (read-write and change, read and
 * write), the type's own fields, then for SDM the options, the SDM access rights (counter
 * retrieval; meta read and file read) and the offsets each option and right asks for.
 */
final class DESFireEV3CFileSettingsHelper {

	private DESFireEV3CFileSettingsHelper() {
	}

	/**
	 * Reads fixed offsets with no length checks, so a short answer throws
	 * ArrayIndexOutOfBoundsException, which getDESFireEV3FileSettings turns into
	 * InvalidResponseLengthException. An unknown type byte throws UsageException, but only after
	 * the first four bytes have been read.
	 */
	static EV3CFileSettings parse(byte[] data) {
		IUtility utility = CustomModules.getUtility();
		EV3FileType type = EV3FileType.get(data[0]);
		IDESFireEV1.CommunicationType comm = IDESFireEV1.CommunicationType.fromCode((byte) (data[1] & 0x03));
		// Each access-rights byte packs two 4-bit rights, so a byte of 0x3E gives readWrite 3 and
		// change 0x0E.
		byte readWrite = (byte) ((data[2] >> 4) & 0x0F), change = (byte) (data[2] & 0x0F);
		byte read = (byte) ((data[3] >> 4) & 0x0F), write = (byte) (data[3] & 0x0F);
		if (type == null) {
			throw new UsageException("Unknown file type");
		}
		switch (type) {
		case DataStandard:
		case DataBackup: {
			// The file size takes bytes 4 to 6, so the SDM block of a data file begins at byte 7.
			int size = utility.bytesToInt(Arrays.copyOfRange(data, 4, 7));
			EV3CDataFileSettings settings = type == EV3FileType.DataStandard
					? new StdEV3CDataFileSettings(comm, read, write, readWrite, change, size)
					: new BackupEV3CDataFileSettings(comm, read, write, readWrite, change, size);
			settings.mifareClassicFileLevelSupportEnabled = (data[1] & 0x20) != 0;
			if ((data[1] & 0x40) != 0) {
				parseSdm(settings, data, 7);
			}
			return settings;
		}
		case Value:
			// Three 4-byte integers at bytes 4, 8 and 12, then two flag bits of byte 16.
			return new ValueFileSettings(comm, read, write, readWrite, change,
					utility.bytesToInt(Arrays.copyOfRange(data, 4, 8)), utility.bytesToInt(Arrays.copyOfRange(data, 8, 12)),
					utility.bytesToInt(Arrays.copyOfRange(data, 12, 16)), (data[16] & 0x01) != 0, (data[16] & 0x02) != 0);
		case RecordLinear:
		case RecordCyclic: {
			int size = utility.bytesToInt(Arrays.copyOfRange(data, 4, 7));
			int max = utility.bytesToInt(Arrays.copyOfRange(data, 7, 10));
			int current = utility.bytesToInt(Arrays.copyOfRange(data, 10, 13));
			return type == EV3FileType.RecordLinear
					? new LinearRecordFileSettings(comm, read, write, readWrite, change, size, max, current)
					: new CyclicRecordFileSettings(comm, read, write, readWrite, change, size, max, current);
		}
		// Any other known type is a transaction MAC file. Byte 5 defaults to 0 when the answer
		// stops at byte 4. The 4-byte limit at bytes 6 to 9 is taken only when the answer has at
		// least ten bytes.
		default:
			EV3CTransactionMacFileSettings tmac = new EV3CTransactionMacFileSettings(comm, read, write, readWrite,
					change, data[4], data.length > 5 ? data[5] : 0);
			if (data.length >= 10) {
				tmac.setTMCLimitEnabled(true);
				tmac.setTmcLimit(Arrays.copyOfRange(data, 6, 10));
			}
			return tmac;
		}
	}

	/**
	 * Reads the options byte at at and the two SDM access-rights bytes after it. Then it reads
	 * 3-byte offsets in a set order, advancing i past each one. Which offsets are present depends
	 * on the option bits and on the meta read and file read rights.
	 */
	private static void parseSdm(EV3CDataFileSettings settings, byte[] data, int at) {
		settings.sdmEnabled = true;
		byte options = data[at];
		settings.uidMirroringEnabled = (options & 0x80) != 0;
		settings.sdmReadCounterEnabled = (options & 0x40) != 0;
		settings.sdmReadCounterLimitEnabled = (options & 0x20) != 0;
		settings.sdmEncryptFileDataEnabled = (options & 0x10) != 0;
		settings.sdmAccessRights = Arrays.copyOfRange(data, at + 1, at + 3);
		int metaRead = (settings.sdmAccessRights[1] >> 4) & 0x0F;
		int fileRead = settings.sdmAccessRights[1] & 0x0F;
		int i = at + 3;
		// Meta read 0x0E gives the plain UID and counter offsets. Any value other than 0x0F gives
		// a single PICC data offset instead, and 0x0F gives neither. For example, options 0xC0
		// with meta read 0x0E reads the UID offset from at+3 and the counter offset from at+6.
		if (metaRead == 0x0E) {
			if (settings.uidMirroringEnabled) {
				settings.uidOffset = Arrays.copyOfRange(data, i, i += 3);
			}
			if (settings.sdmReadCounterEnabled) {
				settings.sdmReadCounterOffset = Arrays.copyOfRange(data, i, i += 3);
			}
		} else if (metaRead != 0x0F) {
			settings.piccDataOffset = Arrays.copyOfRange(data, i, i += 3);
		}
		// File read 0x0F means no MAC offsets follow.
		if (fileRead != 0x0F) {
			settings.sdmMacInputOffset = Arrays.copyOfRange(data, i, i += 3);
			if (settings.sdmEncryptFileDataEnabled) {
				settings.sdmEncryptionOffset = Arrays.copyOfRange(data, i, i += 3);
				settings.sdmEncryptionLength = Arrays.copyOfRange(data, i, i += 3);
			}
			settings.sdmMacOffset = Arrays.copyOfRange(data, i, i += 3);
		}
		if (settings.sdmReadCounterLimitEnabled) {
			// This is the last field, so i is not advanced.
			settings.sdmReadCounterLimit = Arrays.copyOfRange(data, i, i + 3);
		}
	}

	/** The file option and the access rights, with the MIFARE Classic and SDM flags of data files. */
	static byte[] toByteArray(EV3CFileSettings settings) {
		// Byte 0 is the file option, and the flags are ORed into it on top of the
		// communication-mode bits from the base encoding.
		byte[] out = DESFireEV3File.EV3FileSettings.toByteArray(settings);
		if (settings instanceof EV3CDataFileSettings) {
			EV3CDataFileSettings data = (EV3CDataFileSettings) settings;
			if (data.mifareClassicFileLevelSupportEnabled) {
				out[0] |= 0x20;
			}
			if (data.sdmEnabled) {
				out[0] |= 0x40;
			}
		}
		return out;
	}

	/** Appends the SDM options, access rights and offsets when SDM is on. */
	static byte[] generateFileSettingBitMapForDESFireEV3C(byte[] configData, EV3CFileSettings settings) {
		// Returns configData unchanged for non-data files and for data files with SDM off.
		if (!(settings instanceof EV3CDataFileSettings) || !((EV3CDataFileSettings) settings).sdmEnabled) {
			return configData;
		}
		EV3CDataFileSettings s = (EV3CDataFileSettings) settings;
		if (s.sdmAccessRights == null || s.sdmAccessRights.length != 2) {
			throw new UsageException("SDM access rights must be 2 bytes");
		}
		// Bit 0 is always set; the other bits mirror the ones parseSdm reads.
		byte options = 0x01;
		if (s.uidMirroringEnabled) {
			options |= (byte) 0x80;
		}
		if (s.sdmReadCounterEnabled) {
			options |= 0x40;
		}
		if (s.sdmReadCounterLimitEnabled) {
			options |= 0x20;
		}
		if (s.sdmEncryptFileDataEnabled) {
			options |= 0x10;
		}
		// The fields go in the same order parseSdm reads them, so the caller should set only the
		// offsets that the options and access rights call for.
		return CustomModules.getUtility().append(new byte[][] { configData, { options }, s.sdmAccessRights,
				s.uidOffset, s.sdmReadCounterOffset, s.piccDataOffset, s.sdmMacInputOffset, s.sdmEncryptionOffset,
				s.sdmEncryptionLength, s.sdmMacOffset, s.sdmReadCounterLimit });
	}
}
