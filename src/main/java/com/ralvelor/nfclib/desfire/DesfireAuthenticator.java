/*
 * Runs a three-pass AES challenge-response with the card through the DefaultApduTransceiver
 * singleton and, on success, derives encryption and MAC session keys and passes them to
 * AuthSessionManager. The constructor takes AES-CBC and AES-ECB ciphers, a logger and the
 * transceive handler from CustomModules, and installs that handler on the singleton, which other
 * code using it will then share. enableLegacyMode has to be called before authenticate to select
 * the variant that sends INS 0x77 without padding.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.util.Arrays;

final class DesfireAuthenticator
{

  DesfireAuthenticator()
  {
  }

  private ICrypto crypto;
  private ICryptoGram cbcCrypto;
  private ICryptoGram ecbCrypto;
  private IKeyData sessionKey;
  private ApduTransceiver transceiver;
  private ILogger logger;
  private int keyNo;
  /**
   * When true, authenticate sends INS 0x77 with only the key number and takes the whole second
   * response as the rotated RndA.
   */
  private boolean legacyMode = false;

  DesfireAuthenticator(CustomModules customModules)
  {
    this.crypto = customModules.getCrypto();
    this.cbcCrypto = crypto.getAESCrypto(ICrypto.CryptAlgoMode.CBC);
    this.ecbCrypto = crypto.getAESCrypto(ICrypto.CryptAlgoMode.ECB);
    this.logger = customModules.getLogger();
    DefaultApduTransceiver.INSTANCE.setApduHandler(customModules.getTransceive());
    this.transceiver = DefaultApduTransceiver.INSTANCE;
  }

  public final void authenticate(byte keyNo, byte[] padding, Object sessionKey)
  {
    CustomModules.getUtility().byteToHexString(padding);

    this.keyNo = keyNo;
    byte[] keyNoArray = {keyNo};
    if(padding == null){
        padding = new byte[0];
    }
    ApduCommand2 authenticationCommand = null;
    if(legacyMode) {
        authenticationCommand = new ApduCommand2((byte) 0x90, (byte) 0x77, (byte) 0x00, (byte) 0x00);
        authenticationCommand.setData(keyNoArray);
    } else {
        // Non-legacy data is key number, padding length, then padding; a null padding becomes
        // empty, giving {keyNo, 0x00}.
        byte[] commandData = CustomModules.getUtility().append(keyNoArray, new byte[]{(byte) padding.length}, padding);
        authenticationCommand = new ApduCommand2((byte) 0x90, (byte) 0x71, (byte) 0x00, (byte) 0x00);
        authenticationCommand.setData(commandData);
    }

    ResponseAPDU re = transceiver.transceive(authenticationCommand);
    // Has to be assigned before the first cipher call below, since cipher encrypts and decrypts
    // with this key.
    this.sessionKey = (IKeyData) sessionKey;
    ApduCommand2.checkResponse(re.getStatusWord());

    if (re.getData() == null || re.getData().length != 16)
    {
      throw new InvalidResponseLengthException("Invalid length of response!");
    }

    byte[] encRndB = re.getData();
    // The card's 16-byte RndB is decrypted with AES-CBC and a zero IV under the given key.
    byte[] decRndB = cipher(encRndB, false);
    CustomModules.getUtility().byteToHexString(decRndB);
    byte[] rotatedRndB = CustomModules.getUtility().rotateOneByteLeft(decRndB);
    byte[] randomA = crypto.generateRandom(16);
    CustomModules.getUtility().byteToHexString(randomA);

    // Sends RndA followed by RndB rotated left by one byte, encrypted as 32 bytes; the card's
    // reply is later compared with RndA rotated the same way.
    byte[] payload = cipher(CustomModules.getUtility().concat(randomA, rotatedRndB), true);
    CustomModules.getUtility().byteToHexString(payload);
    ApduCommand2 apdu = new ApduCommand2((byte) 0x90, (byte) 0xAF, (byte) 0x00, (byte) 0x00);
    apdu.setData(payload);

    re = transceiver.transceive(apdu);
    ApduCommand2.checkResponse(re.getStatusWord());
    byte[] rotatedRndA = null;
    if(legacyMode) {
        rotatedRndA = cipher(re.getData(), false);
        CustomModules.getUtility().byteToHexString(rotatedRndA);
    } else {
        // The 32-byte plaintext holds a 4-byte value stored with the key number as auth context,
        // then the 16-byte rotated RndA at offsets 4 to 19.
        byte[] sessionKeyData = cipher(re.getData(), false);
        CustomModules.getUtility().byteToHexString(sessionKeyData);
        if(sessionKeyData.length != 32) {
            throw new InvalidResponseLengthException("Invalid length of response!");
        }
        AuthSessionManager.getInstance().setAuthContext(this.keyNo, Arrays.copyOfRange(sessionKeyData, 0, 4));
        rotatedRndA = Arrays.copyOfRange(sessionKeyData, 4, 20);
    }
    if (!Arrays.equals(CustomModules.getUtility().rotateOneByteLeft(randomA), rotatedRndA))
    {
      throw new SecurityException("Mismatch in random challenge exchanged!");
    }

    byte[] header = new byte[]
    {
        (byte) 0xA5, (byte) 0x5A
    };

    byte[] header1 = new byte[]
    {
        (byte) 0x5A, (byte) 0xA5
    };

    byte[] counter = new byte[]
    {
        (byte) 0x00, (byte) 0x01
    };
    byte[] counter1 = new byte[]
        {
            (byte) 0x00, (byte) 0x80
        };

    // Builds 26 bytes: RndA[0..1], then RndA[2..7] XOR RndB[0..5], then RndB[6..15], then
    // RndA[8..15].
    byte[] concatedForCMAC = CustomModules.getUtility().append(Arrays.copyOfRange(randomA, 0, 2), CustomModules.getUtility().xor(Arrays.copyOfRange(randomA, 2, 8),
        Arrays.copyOfRange(decRndB, 0, 6)), Arrays.copyOfRange(decRndB, 6, 16),
        Arrays.copyOfRange(randomA, 8, 16)
    );

    // Each 32-byte CMAC input is a 2-byte label (A55A for encryption, 5AA5 for MAC), then 0001,
    // 0080 and the 26 bytes above; its CMAC under the authentication key becomes that session key.
    byte[] plain = CustomModules.getUtility().append(header, counter, counter1, concatedForCMAC);
    CustomModules.getUtility().byteToHexString(plain);
    byte[] plain1 = CustomModules.getUtility().append(header1, counter, counter1, concatedForCMAC);
    CustomModules.getUtility().byteToHexString(plain1);
    byte[] sessionKeyEnc = ecbCrypto.getCMAC(this.sessionKey, plain);
    CustomModules.getUtility().byteToHexString(sessionKeyEnc);
    byte[] sessionKeyMac = ecbCrypto.getCMAC(this.sessionKey, plain1);
    CustomModules.getUtility().byteToHexString(sessionKeyMac);

    AuthSessionManager.getInstance().startAesAuth(sessionKeyEnc,
        sessionKeyMac, cbcCrypto, ecbCrypto);
  }

  /**
   * A new zero IV is made on each call, so no chaining state carries over between messages.
   */
  private byte[] cipher(byte[] data, boolean doEncipher)
  {
    byte[] iv = new byte[16];
    Arrays.fill(iv, (byte) 0x00);
    return doEncipher ?
        cbcCrypto.encrypt(sessionKey, iv, data) :
        cbcCrypto.decrypt(sessionKey, iv, data);
  }

  final DesfireAuthenticator enableLegacyMode() {
      this.legacyMode = true;
      return this;
  }
}
