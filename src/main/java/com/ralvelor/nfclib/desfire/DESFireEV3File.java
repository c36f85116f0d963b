package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

/**
 * DESFire EV3 file types and the settings common to every EV3 file: the communication mode and
 * the four access rights.
 */
public class DESFireEV3File {

	/**
	 * The file types, with the type byte GetFileSettings answers.
	 */
	public enum EV3FileType {
		DataStandard(0x00), DataBackup(0x01), Value(0x02), RecordLinear(0x03), RecordCyclic(0x04),
		TransactionMac(0x05);

		final byte code;

		EV3FileType(int code) {
			this.code = (byte) code;
		}

		static EV3FileType get(byte code) {
			for (EV3FileType type : values()) {
				if (type.code == code) {
					return type;
				}
			}
			return null;
		}
	}

	/**
	 * Settings of an EV3 file: type, communication mode, and the read, write, read-write and change
	 * access rights (a key number, 0x0E free, 0x0F never).
	 */
	public static abstract class EV3FileSettings {
		/** Read by the 005 command and MAC classes; 0 keeps them on their ordinary path. */
		static int controlFlag;
		static int flowFlag;
		final EV3FileType fileType;
		IDESFireEV1.CommunicationType communicationType;
		byte readAccess;
		byte writeAccess;
		byte readWriteAccess;
		byte changeAccess;

		EV3FileSettings(EV3FileType fileType, IDESFireEV1.CommunicationType communicationType, byte readAccess,
				byte writeAccess, byte readWriteAccess, byte changeAccess) {
			this.fileType = fileType;
			this.communicationType = communicationType;
			this.readAccess = readAccess;
			this.writeAccess = writeAccess;
			this.readWriteAccess = readWriteAccess;
			this.changeAccess = changeAccess;
		}

		public EV3FileType getFileType() {
			return fileType;
		}

		public IDESFireEV1.CommunicationType getCommunicationType() {
			return communicationType;
		}

		public byte getReadAccess() {
			return readAccess;
		}

		public byte getWriteAccess() {
			return writeAccess;
		}

		public byte getReadWriteAccess() {
			return readWriteAccess;
		}

		public byte getChangeAccess() {
			return changeAccess;
		}

		/**
		 * The file option (communication mode) and the access rights bytes: read-write and
		 * change, then read and write.
		 */
		static byte[] toByteArray(EV3FileSettings settings) {
			return CustomModules.getUtility().append(new byte[][] { { settings.communicationType.code },
					{ (byte) ((settings.readWriteAccess << 4) | (settings.changeAccess & 0x0F)),
							(byte) ((settings.readAccess << 4) | (settings.writeAccess & 0x0F)) } });
		}
	}
}
