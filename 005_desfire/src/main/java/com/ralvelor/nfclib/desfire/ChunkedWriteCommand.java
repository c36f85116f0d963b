/*
 * Writes a byte array to a card file by splitting it across as many commands as needed, with one
 * command built per generateAPDU call. The unsent data and the next offset are mutable state. Each
 * call with oversized data sends a leading chunk, advances offset and trims data. The last call
 * sends the rest and sets lastChunkSent. handleResponse checks every status word but marks
 * execution over only after the final chunk, so generateAPDU and handleResponse must alternate
 * until then.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

class ChunkedWriteCommand extends AbstractDesfireCommand {

	private final int length;
	private int offset;
	private byte[] data;
	private final MFPCard.CommunicationMode commMode;
	private final byte keyType;
	private final byte authFlag;
	private boolean lastChunkSent;
	
	ChunkedWriteCommand(int length, int offset, byte[] data, MFPCard.CommunicationMode commMode,
			byte keyType, byte authFlag) {
		this.length = length;
		this.offset = offset;
		this.data = data;
		this.commMode = commMode;
		this.keyType = keyType;
		this.authFlag = authFlag;
	}
	
	@Override
	public SecureApduCommand generateAPDU(MFPCard.APDUFormat format) {
		// These checks run on every call, so each later chunk is checked again against the trimmed
		// data. That data is never empty, because a chunk is split off only when more than the
		// limit remains.
		if (data == null) {
			throw new UsageException(strings[0]);
		}
		if (data.length == 0) {
			throw new UsageException(strings[2]);
		}
		// The mask keeps values from 0 to 127, so only 32 to 127 are rejected; for example, a
		// length of 0x85 gives file 5.
		final byte fileNumber = (byte) (length & 0x7F);
		if (fileNumber > 31) {
			throw new UsageException(strings[3]);
		}

		if (offset < 0) {
			throw new UsageException(strings[1]);
		}

		// This is read on each call, so the chunk limit follows the session state at the time each
		// chunk is built.
		boolean session = SessionState.getInstance().isAuthenticated();
		byte[] maxChunk;
		// Largest chunk sent per command with and without an authenticated session
		final int sessionChunkLength = 224;
		final int maxChunkLength = 248;

		// Only data strictly longer than the limit is split, so exactly 224 or 248 bytes go out as
		// the final chunk.
		if (session) {
			if (data.length > sessionChunkLength) {
				maxChunk = Arrays.copyOfRange(data, 0, sessionChunkLength);
				SecureApduCommand apdu = (SecureApduCommand) new SecureApduCommand((byte)0x90, (byte)0x8D, (byte) 0x00, (byte) 0x00)
						.setCommandHeader(CustomModules.getUtility().append(new byte[][] {
							new byte[] {fileNumber},
							CustomModules.getUtility().intToBytes(offset, 3),
							CustomModules.getUtility().intToBytes(maxChunk.length, 3), 
						})).setCommandData(maxChunk);
				// For example, 500 bytes in a session go out as 224 bytes at offset 0, 224 at
				// offset 224, then 52 at offset 448.
				offset += sessionChunkLength;
				data = Arrays.copyOfRange(data, sessionChunkLength, data.length);
				return apdu;
			}
		}
		if (!session) {
			if (data.length > maxChunkLength) {
				maxChunk = Arrays.copyOfRange(data, 0, maxChunkLength);
				SecureApduCommand apdu = (SecureApduCommand) new SecureApduCommand((byte)0x90, (byte)0x8D, (byte) 0x00, (byte) 0x00)
						.setCommandHeader(CustomModules.getUtility().append(new byte[][] {
							new byte[] {fileNumber},
							CustomModules.getUtility().intToBytes(offset, 3),
							CustomModules.getUtility().intToBytes(maxChunk.length, 3), 
						})).setCommandData(maxChunk);
				// For example, 500 bytes without a session go out as 248 bytes at offset 0, 248 at
				// offset 248, then 4 at offset 496.
				offset += maxChunkLength;
				data = Arrays.copyOfRange(data, maxChunkLength, data.length);
				return apdu;
			}
		}
		
		// This marks the sequence as done, so the next handleResponse ends execution.
		lastChunkSent = true;
		
		return (SecureApduCommand) new SecureApduCommand((byte)0x90, (byte)0x8D, (byte) 0x00, (byte) 0x00)
				.setCommandHeader(CustomModules.getUtility().append(new byte[][] {
					new byte[] {fileNumber},
					CustomModules.getUtility().intToBytes(offset, 3),
					CustomModules.getUtility().intToBytes(data.length, 3), 
				})).setCommandData(data);
	}

	@Override
	public boolean isAuthenticationRequired() {
		// A value of 14 in either keyType or authFlag turns authentication off, and the two mode
		// methods below then return Plain.
		return keyType != 14 && authFlag != 14;
	}

	@Override
	public MFPCard.CommunicationMode getCommandCommunicationMode(boolean isLegacyCard) {
		if (keyType == 14 || authFlag == 14) {
			return MFPCard.CommunicationMode.Plain;
		} else {
			return commMode;
		}
	}

	@Override
	public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isLegacyCard) {
		if (keyType == 14 || authFlag == 14) {
			return MFPCard.CommunicationMode.Plain;
		} else {
			return commMode;
		}
	}

	@Override
	public Object returnResponse() {
		return null;
	}

	@Override
	public void handleResponse(ResponseStatus response) {
		ResponseValidator.validateResponse(response.getStatusWord());
		// After an earlier chunk, execution stays open so that another generateAPDU call follows.
		setExecutionOver(lastChunkSent);
	}
	private static final String[] strings;
// Decodes the XOR-masked message strings
static {
	  int i = -1;
	  String[] results = new String[4];
	  String[] res = results;
	  int did = 0;
	  String s = "";
	  decode:
	  while (true) {
    String st = s;
    int ii = i;
    int len = st.length();
    char[] data = st.toCharArray();
    for (int r = 0; len > r; r++) {
      switch (r % 5) {
        case 0: data[r] ^= 42;
          break;
        case 1: data[r] ^= 31;
          break;
        case 2: data[r] ^= 121;
          break;
        case 3: data[r] ^= 119;
          break;
        default:
          data[r] ^= 49;
      }
    }
    String f;
    f = String.valueOf(data);      res[did] = f.intern();
    // The loop makes four passes, storing into slots 0, 1, 2 and 3 in turn; the pass entered with
    // ii equal to 2 leaves the loop.
    switch (ii) {
    case 0:
      i = 1;
      s = "";
      res=results;
      did = 2;
      break;
    case 1:
      i = 2;
      s = "";
      res=results;
      did = 3;
      break;
    case 2:
      break decode;
    default:
      i = 0;
        s = "";
        res=results;
        did = 1;
    }

	  }
	  strings = results;
}
}
