package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.desfire.DESFireEV3CFile.EV3CFileSettings;
import com.ralvelor.nfclib.desfire.DESFireEV3File.EV3FileType;
import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * The argument checks of the DESFire EV3C card: each throws UsageException on a bad value.
 */
final class ArgumentValidator {

	private ArgumentValidator() {
	}

	static void checkNotNull(Object value) {
		if (value == null) {
			throw new UsageException("Argument cannot be null");
		}
	}

	/** 0 to 31, bit 7 (secondary application) aside. */
	static void validateFileNumber(int fileNo) {
		if ((fileNo & 0x7F) > 31 || fileNo < -128) {
			throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
		}
	}

	static void validateFileNumberForChange(int fileNo) {
		validateFileNumber(fileNo);
	}

	static void validateFileSettings(EV3CFileSettings settings) {
		checkNotNull(settings);
		validateFileType(settings.fileType);
	}

	static void validateFileType(EV3FileType type) {
		checkNotNull(type);
	}

	/** Files with SDM configuration option bytes are standard data files. */
	static void checkFileTypeSupported(EV3FileType type) {
		if (type != EV3FileType.DataStandard) {
			throw new UsageException("Only standard data files take these options");
		}
	}

	static void validateOptionBytes(byte[] options) {
		if (options == null || options.length != 2) {
			throw new UsageException("Option bytes must be 2 bytes");
		}
	}

	/** MIFARE Classic mapping files are 0 to 31. */
	static void validateMFCFileNumber(int fileNo) {
		if (fileNo < 0 || fileNo > 31) {
			throw new UsageException("File number [fileNo] has to be between 0 and 31(both inclusive)");
		}
	}

	/** Classic emulation commands need a card whose Classic state is not killed. */
	static void validateMFCState(EV3CMFCState state) {
		if (state == EV3CMFCState.Killed) {
			throw new UsageException("MIFARE Classic state is killed");
		}
	}

	static void validateValue(int value, String message) {
		if (value < 0) {
			throw new UsageException(message);
		}
	}

	static void validateValueFileSettings(EV3CFileSettings settings) {
		if (settings.fileType != EV3FileType.Value) {
			throw new UsageException("Wrong file Type [mType]; value file expected");
		}
	}

	/** Up to 8 value pairs. */
	static void validateValuePairCount(int count) {
		if (count < 0 || count > 8) {
			throw new UsageException("Value pair count must be 0 to 8");
		}
	}
}
