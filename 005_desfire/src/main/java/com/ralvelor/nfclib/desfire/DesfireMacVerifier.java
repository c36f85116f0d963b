/*
 * Checks an 8-byte truncated MAC for a DESFire exchange in two steps: a session key is first
 * derived as a MAC under the caller's key over input built from firstPart and the byte-reversed
 * secondPart, then the message is MACed under that session key. verifyResponseCmac uses the
 * library's AES crypto object and, for an empty message, hands off to cmacMatches, which computes
 * the empty-message CMAC directly through javax.crypto. verifyCommandCmac builds a fixed 16-byte
 * derivation block and uses MacCalculator. All paths keep the odd-indexed bytes of the 16-byte
 * result and compare them with expectedMac.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class DesfireMacVerifier {
   /**
    * Lookup table for the log tags, log prefixes and cipher names used below, filled once when the
    * class loads.
    */
   private static final String[] strings;

   static {
      String[] decoded = new String[19];
      for (int index = 0; index < decoded.length; index++) {
         decoded[index] = decode("");
      }
      strings = decoded;
   }

   /**
    * Each character is XORed with a key chosen by its index modulo 5, so positions 0 and 5 share a
    * key; the result is interned.
    */
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 29;
               break;
            case 1:
               key = 28;
               break;
            case 2:
               key = 95;
               break;
            case 3:
               key = 94;
               break;
            default:
               key = 85;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   static boolean verifyResponseCmac(CustomModules modules, byte[] message, byte[] firstPart, byte[] secondPart,
                                     byte[] key, byte[] expectedMac) {
      // Starts empty so that either part can be missing; with both present, [A1 A2] and [B1 B2 B3]
      // give A1 A2 B3 B2 B1.
      byte[] derivationInput = {};
      if (firstPart != null && firstPart.length > 0) {
         derivationInput = CustomModules.getUtility().append(new byte[][]{derivationInput, firstPart});
      }
      if (secondPart != null && secondPart.length > 0) {
         derivationInput = CustomModules.getUtility()
               .append(new byte[][]{derivationInput, CustomModules.getUtility().reverseBytes(secondPart)});
      }
      modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[4],
            strings[6] + CustomModules.getUtility().byteToHexString(derivationInput));

      ICryptoGram aesCrypto = modules.getCrypto().getAESCrypto(ICrypto.CryptAlgoMode.ECB);
      derivationInput = aesCrypto.addPadding(derivationInput, ICryptoGram.PaddingMethod.METHOD1, 0);
      IKeyData keyData = aesCrypto.getKeyInfo(key);
      byte[] sessionKey = aesCrypto.getCMAC(keyData, derivationInput);
      modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[7],
            strings[3] + CustomModules.getUtility().byteToHexString(sessionKey));
      IKeyData sessionKeyData = aesCrypto.getKeyInfo(sessionKey);

      // Without a message, the MAC over an empty input is checked instead
      if (message == null || message.length == 0) {
         // The session key goes to cmacMatches, which computes the CMAC of an empty message
         // itself, instead of passing an empty array to getCMAC.
         return cmacMatches(sessionKey, expectedMac);
      }

      byte[] mac = aesCrypto.getCMAC(sessionKeyData, message);
      modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[0],
            strings[2] + CustomModules.getUtility().byteToHexString(mac));
      // Keep the odd-indexed bytes of the 16-byte MAC
      for (int source = 1, target = 0; source < 16; source += 2, target++) {
         mac[target] = mac[source];
      }
      // After the loop, bytes 0..7 hold m1, m3, ..., m15 of the MAC m0..m15; the copy drops the
      // leftover upper half.
      mac = Arrays.copyOfRange(mac, 0, 8);
      modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[1],
            strings[5] + CustomModules.getUtility().byteToHexString(mac));
      // Arrays.equals is false when expectedMac is null or not exactly 8 bytes long.
      return Arrays.equals(expectedMac, mac);
   }

   /**
    * Computes a CMAC over an empty message: it derives subkeys K1 and K2 from the encryption of a
    * zero block, XORs K2 into the single padded block, encrypts it, and truncates as the other
    * paths do.
    */
   private static boolean cmacMatches(byte[] key, byte[] expectedMac) {
      byte[] firstSubkey = new byte[16];
      byte[] secondSubkey = new byte[16];
      // Rb constant for 128-bit blocks, XORed in after a shift whenever the bit shifted out was 1.
      byte[] constantRb = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -121};
      // An empty message pads to one full block of 0x80 followed by fifteen zero bytes.
      byte[] paddingBlock = {-128, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      try {
         Cipher cipher = Cipher.getInstance(strings[8] + ICrypto.CryptAlgoMode.ECB.toString() + strings[9]);
         Key secretKey = new SecretKeySpec(key, strings[10]);
         cipher.init(Cipher.ENCRYPT_MODE, secretKey);
         int blockSize = cipher.getBlockSize();
         byte[] encryptedZero = cipher.doFinal(new byte[blockSize]);

         // Subkey derivation for the padded last block
         System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(encryptedZero), 0, firstSubkey, 0,
               firstSubkey.length);
         if ((encryptedZero[0] & 0x80) != 0) {
            firstSubkey = CustomModules.getUtility().xor(firstSubkey, constantRb);
         }
         System.arraycopy(CustomModules.getUtility().shiftOneBitLeft(firstSubkey), 0, secondSubkey, 0,
               firstSubkey.length);
         // firstSubkey[0] is tested after its own optional XOR; Rb changes only the last byte, so
         // this is still the top bit that the next shift drops.
         if ((firstSubkey[0] & 0x80) != 0) {
            secondSubkey = CustomModules.getUtility().xor(secondSubkey, constantRb);
         }

         // With no full blocks before it, the padded block XOR K2 is the whole CMAC input,
         // encrypted once in ECB with no chaining.
         byte[] lastBlock = CustomModules.getUtility().xor(secondSubkey, paddingBlock);
         byte[] mac = cipher.doFinal(lastBlock);
         // Keep the odd-indexed bytes of the 16-byte MAC
         for (int source = 1, target = 0; source < 16; source += 2, target++) {
            mac[target] = mac[source];
         }
         mac = Arrays.copyOfRange(mac, 0, 8);
         return Arrays.equals(expectedMac, mac);
      } catch (IllegalBlockSizeException e) {
         throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
      } catch (BadPaddingException e) {
         throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
      } catch (InvalidKeyException e) {
         throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
      } catch (NoSuchPaddingException e) {
         throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
      } catch (NoSuchAlgorithmException e) {
         throw new com.ralvelor.nfclib.exceptions.SecurityException(e.getMessage());
      }
   }

   static boolean verifyCommandCmac(CustomModules modules, byte[] message, byte[] firstPart, byte[] secondPart,
                                    byte[] key, byte[] expectedMac) {
      // Fixed layout: bytes 0-3 are 00 01 00 80, firstPart starts at byte 4, reversed secondPart
      // follows it, any gap stays zero, and bytes 14-15 are set to 1E E1 last.
      byte[] derivationInput = new byte[16];
      derivationInput[0] = 0;
      derivationInput[1] = 1;
      derivationInput[2] = 0;
      derivationInput[3] = -128;
      if (firstPart != null && firstPart.length > 0) {
         System.arraycopy(firstPart, 0, derivationInput, 4, firstPart.length);
      }
      if (secondPart != null && secondPart.length > 0) {
         secondPart = CustomModules.getUtility().reverseBytes(secondPart);
         int offset = firstPart == null ? 0 : firstPart.length;
         // Offset is firstPart's length, so a 4-byte firstPart and a 6-byte secondPart fill bytes
         // 4-13 exactly. Combined lengths of 11 or 12 run into bytes 14-15, which the next lines
         // overwrite, and beyond 12 arraycopy throws IndexOutOfBoundsException.
         System.arraycopy(secondPart, 0, derivationInput, 4 + offset, secondPart.length);
      }
      derivationInput[derivationInput.length - 2] = 30;
      derivationInput[derivationInput.length - 1] = -31;
      modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[16],
            strings[14] + CustomModules.getUtility().byteToHexString(derivationInput));

      MacCalculator macCalculator = new MacCalculator(key, 0);
      // The first MAC, under the caller's key, turns the derivation block into the session key;
      // the message is then MACed under that key with no empty-message special case.
      byte[] sessionKey = macCalculator.doMac(derivationInput);
      modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[11],
            strings[17] + CustomModules.getUtility().byteToHexString(sessionKey));

      macCalculator = new MacCalculator(sessionKey, 0);
      byte[] mac = macCalculator.doMac(message);
      modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[12],
            strings[13] + CustomModules.getUtility().byteToHexString(mac));
      // Keep the odd-indexed bytes of the 16-byte MAC
      for (int source = 1, target = 0; source < 16; source += 2, target++) {
         mac[target] = mac[source];
      }
      mac = Arrays.copyOfRange(mac, 0, 8);
      modules.getLogger().log(ILogger.LogLevel.DEBUG, strings[15],
            strings[18] + CustomModules.getUtility().byteToHexString(mac));
      return Arrays.equals(expectedMac, mac);
   }
}
