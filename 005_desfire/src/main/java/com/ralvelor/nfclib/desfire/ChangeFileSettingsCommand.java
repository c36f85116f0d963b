/*
 * Builds a single APDU for one file number and chooses plain communication, or the file's own mode
 * when its access rights require authentication. Handling the response checks the status word and
 * then marks the command finished.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

class ChangeFileSettingsCommand extends AbstractDesfireCommand {
   private final byte fileNumber;
   private final int fileSize;
   private final MFPDESFireFile.FileSettings fileSettings;

   ChangeFileSettingsCommand(byte fileNumber, int fileSize, MFPDESFireFile.FileSettings fileSettings) {
      this.fileNumber = fileNumber;
      this.fileSize = fileSize;
      this.fileSettings = fileSettings;
   }

   @Override
   public SecureApduCommand generateAPDU(MFPCard.APDUFormat format) {
      byte parameter = 0;
      // CLA 0x90 (-112), INS 0x0C (12), both parameters zero; the data holds only the file number,
      // and the response field is preset to fileSize as four bytes from intToBytes.
      SecureApduCommand command = new SecureApduCommand((byte) -112, (byte) 12, parameter, parameter);
      command.setData(new byte[]{this.fileNumber});
      command.setResponse(CustomModules.getUtility().intToBytes(this.fileSize, 4));
      return command;
   }

   @Override
   public MFPCard.CommunicationMode getCommandCommunicationMode(boolean flag) {
      if (this.isAuthenticationRequired()) {
         return this.fileSettings.getCommunicationMode();
      }
      return MFPCard.CommunicationMode.Plain;
   }

   @Override
   public MFPCard.CommunicationMode getResponseCommunicationMode(boolean flag) {
      if (this.isAuthenticationRequired()) {
         return this.fileSettings.getCommunicationMode();
      }
      return MFPCard.CommunicationMode.Plain;
   }

   @Override
   public boolean isAuthenticationRequired() {
      // 14 (0x0E) marks free access
      byte freeAccess = 14;
      // Either write or read-write access at 0x0E skips authentication: write 0x0E with read-write
      // 0x01 gives false, and true is returned only when neither is 0x0E.
      if (this.fileSettings.getWriteAccess() == freeAccess) {
         return false;
      }
      return this.fileSettings.getReadWriteAccess() != freeAccess;
   }

   @Override
   public Object returnResponse() {
      return null;
   }

   @Override
   public void handleResponse(ResponseStatus response) {
      ApduLogger.checkStatusWord(response.getStatusWord());
      this.setExecutionOver(true);
   }
}
