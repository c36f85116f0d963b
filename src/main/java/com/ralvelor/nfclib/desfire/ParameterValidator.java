package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.exceptions.UsageException;

/**
 * The checks of the MIFARE Classic mapping settings: each throws UsageException on a bad value.
 */
final class ParameterValidator {

	private ParameterValidator() {
	}

	/** A MIFARE Classic block number: 0 to 255. */
	static void validateBlockNumber(int blockNumber) {
		if (blockNumber < 0 || blockNumber > 255) {
			throw new UsageException("Block number has to be between 0 and 255");
		}
	}

	/** Key A updates are settings of mapped data blocks. */
	static void validateUpdateKeyA(boolean mapDataBlocksEnabled) {
		requireMappedDataBlocks(mapDataBlocksEnabled);
	}

	static void validateUpdateKeyB(boolean mapDataBlocksEnabled) {
		requireMappedDataBlocks(mapDataBlocksEnabled);
	}

	static void validateUpdateAccessConditions(boolean mapDataBlocksEnabled) {
		requireMappedDataBlocks(mapDataBlocksEnabled);
	}

	/** A restore source file needs the restore command enabled. */
	static void validateRestoreSourceFileNo(boolean commandRestoreEnabled) {
		if (!commandRestoreEnabled) {
			throw new UsageException("Enable the restore command first");
		}
	}

	private static void requireMappedDataBlocks(boolean mapDataBlocksEnabled) {
		if (!mapDataBlocksEnabled) {
			throw new UsageException("Enable the mapping of data blocks first");
		}
	}
}
