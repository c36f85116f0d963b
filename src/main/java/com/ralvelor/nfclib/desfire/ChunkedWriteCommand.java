/*
 * An ISO UPDATE BINARY (INS 0xD6) write in plain mode. CommandProcessor drives it by calling
 * buildCommand over and over until handleResponse marks it complete. Each build takes up to 248
 * bytes from the front of data and moves offset forward by the same amount. Because data and
 * offset change between calls, one instance serves exactly one write. Both mode getters throw when
 * a session exists, which stops the exchange before any frame is transmitted.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.UsageException;

import java.util.Arrays;

final class ChunkedWriteCommand extends MfpCommand {
   
   private byte[] data;
   private byte[] header;
   private int offset;
   private final int maxChunkSize=248;
   private boolean lastChunk;
   
   /**
    * Writes the data in frames of at most 248 bytes; each call of
    * buildCommand sends the next frame.
    */
   ChunkedWriteCommand(byte header[],int dataOffset,byte[] data) {
      // The header is stored reversed, and buildCommand reads its byte 1, so a non-null header
      // needs at least 2 bytes.
      this.header = header == null ? null : CustomModules.getUtility().reverseBytes(header);
      this.offset = dataOffset;
      this.data = data;
   }
   
   
   @Override
   public ApduCommand buildCommand() {
      ApduCommand apduCommand=null;
      byte tagId;
      if (offset < 0x0) {
         throw new UsageException("Offset should be equal or greater than 0");
      }
      if (data == null || data.length <= 0x0) {
         throw new UsageException("Data should be greater than 0");
      }
      if(header == null){
         // With no header, P1 takes the high byte of the offset with bit 8 cleared, and P2 takes
         // the low byte. For example, offset 0x0123 gives P1 0x01 and P2 0x23.
         tagId = (byte) (((byte) (offset >> 8)) & 0x7f);
      }
      else{
         // With a header, bit 8 of P1 is set and its low 5 bits come from the header (the short EF
         // identifier form in ISO 7816-4); P2 carries the offset.
         tagId = (byte) (0x80 | ((header[1]) & 0x1f));
         
      }
      byte[]remaining=data;
      // For example, 300 bytes at offset 0 with no header: the first APDU sends 248 bytes with P2
      // 0x00, and the next sends 52 bytes with P2 0xF8.
      if(data.length > maxChunkSize)
      {
         data =  Arrays.copyOfRange(remaining, 0, maxChunkSize);
         apduCommand =  (ApduCommand) new ApduCommand((byte) 0x00, (byte) 0xD6, tagId, (byte) offset)
         .setData(data);
         offset+=maxChunkSize;
         data =  Arrays.copyOfRange(remaining, maxChunkSize, remaining.length);
         
      }
      else{
         // The last frame only sets this flag; the command counts as complete once handleResponse
         // has accepted that frame's status word.
         lastChunk = true;
         apduCommand =  (ApduCommand) new ApduCommand((byte) 0x00, (byte) 0xD6, tagId, (byte) offset)
         .setData(data);
      }
      return apduCommand;
   }
   
   @Override
   public boolean requiresAuthentication() {
      return false;
   }
   
   @Override
   public MFPCard.CommunicationMode getCommunicationMode(boolean isSessionEstablished) {
      // CommandProcessor calls this after buildCommand but before transceive, so a session in
      // place stops the write before anything is sent.
      if (isSessionEstablished) {
         throw new UsageException("Command not supported in authenticated mode !!");
      }
      return MFPCard.CommunicationMode.Plain;
   }
   
   @Override
   public MFPCard.CommunicationMode getResponseCommunicationMode(boolean isSessionEstablished) {
      if (isSessionEstablished) {
         throw new UsageException("Command not supported in authenticated mode !!");
      }
      return MFPCard.CommunicationMode.Plain;
   }
   
   @Override
   public Object getExtraData() {
      return null;
   }
   
   @Override
   public void handleResponse(ResponseAPDU response) {
      
      ApduCommand2.checkResponse(response.getStatusWord()); 
      // A frame's status word is checked before completion is recorded, so the loop ends only
      // after the last frame has been accepted.
      setCompleted(lastChunk);
   }
}
