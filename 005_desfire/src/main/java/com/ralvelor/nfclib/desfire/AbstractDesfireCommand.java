/*
 * Base for DESFire APDU commands that carries a completion flag, false at construction, which
 * subclasses set once they have handled the card's response.
 */
package com.ralvelor.nfclib.desfire;

abstract class AbstractDesfireCommand implements ApduCommand {
   private boolean executionOver;
   private final String simpleName = this.getClass().getSimpleName();

   AbstractDesfireCommand() {
      this.executionOver = false;
   }

   @Override
   public boolean isExecutionOver() {
      return this.executionOver;
   }

   protected void setExecutionOver(boolean executionOver) {
      this.executionOver = executionOver;
   }
}
