package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;

final class MifareIdentityDesfireCard extends IsoCardBase {
   
   private boolean savedFlag=false;
   
   MifareIdentityDesfireCard(CustomModules modules) {
      super(modules);
      // Frame size is fixed at 128 for this card.
      setPICCFrameSize(PICCFrameSize.PICC_FRAME_SIZE_128);
   }
   
   @Override
   final boolean isSupportedCommand(int commandCode) {
      // Reports every command code as unsupported.
      return false;
   }
   
   // maps the native read and write data instructions to their alternative codes
   @Override
   final byte translateInstruction(byte ins){
      // 0xBD maps to 0xAD and 0x3D maps to 0x8D; all other instructions keep the base mapping.
      switch(ins){
      case (byte) 0xBD:
         return (byte) 0xAD;
      case 0x3D:
         return (byte) 0x8D;
      default:
         return super.translateInstruction(ins);
      }
   }
   
   @Override 
   public byte[] isoSelectFile(boolean enableChaining, byte selector, boolean verbose, byte[] selectData){
      
      // Chaining is off only for the select. The previous setting is restored even if the
      // select throws.
      savedFlag = chainingEnabled;
      chainingEnabled=false;
      try {
         byte[] ret=super.isoSelectFile(enableChaining, selector, verbose, selectData);
         return ret;
      } finally {
         chainingEnabled=savedFlag;
      }
   }
}
