/*
 * Wraps an ICode tag as an ICardLite. Reads and writes use single block commands with flag 0, and
 * the write length must equal the block size the tag reported at construction. authenticate
 * branches on the tag's card type. ICodeDNA splits the key into a key id and an AES key for
 * authenticateMAM. SLIX2, SLIXS and SLIS take a 4-byte password, get a random number from the tag,
 * append it to itself, XOR the result with the password, and send it as the read (flag 0) or write
 * (flag 1) password. For other card types authenticate sends nothing.
 */
package com.ralvelor.nfclib.lite;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.defaultimpl.KeyData;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.icode.IICode;
import com.ralvelor.nfclib.icode.IICodeDNA;
import com.ralvelor.nfclib.icode.IICodeSLIS;
import com.ralvelor.nfclib.icode.IICodeSLIX2;
import com.ralvelor.nfclib.icode.IICodeSLIXS;
import com.ralvelor.nfclib.interfaces.ICardLite;
import com.ralvelor.nfclib.interfaces.IReader;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

final class ICodeLiteCard implements ICardLite {

	private IICode code = null;
	/**
	 * The value 4 only holds until the constructor replaces it with code.getBlocksize().
	 */
	private int blockSize = 4;
	private static final byte[] defaultKey= {(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00};
	private static final byte[] defaultPassword = {(byte) 0X00,(byte) 0X00,(byte) 0X00,(byte) 0X00,};

	private CustomModules modules;
	ICodeLiteCard(IICode code, CustomModules module) {
		this.code = code;
		blockSize = code.getBlocksize();
		this.modules = module;
	}

	@Override
	public final void write(int pageAddr, byte[] data) {
		if(data == null)
			throw new UsageException("Data should not be null.");	
		// The length must match exactly, so with a block size of 4 both 3-byte and 5-byte arrays
		// are rejected.
		if(data.length!=blockSize)
			throw new UsageException("ICode family won't support writing more than "+blockSize+" bytes of data at once.");

		byte flag = 0;
		// Casting to byte keeps only the low 8 bits, so an address of 256 reaches block 0; read
		// casts the same way.
		code.writeSingleBlock(flag, (byte)pageAddr, data);
	}

	@Override
	/**
	 * This method reads given length of 4 byte buffer from reader.
	 * @param pageAddr
	 * @param len (No of bytes to be read from buffer)
	 *            This can be max 4 bytes. 
	 * @return the first len bytes of the block
	 */
	public final byte[] read(int pageAddr, int len) {
		// The limit of 4 is fixed and does not follow blockSize.
		if(len > 4 || len == 0)
			throw new UsageException("ICode family won't support reading more than 4 bytes of data at once.");

		byte flag = 0;
		byte[] data = code.readSingleBlock(flag, (byte) pageAddr);
		// copyOfRange pads with zeros if the returned block is shorter than len.
		return Arrays.copyOfRange(data,0,len);
	}

	@Override
	public final void authenticate(int flag, byte[] key) {
		if(code.getType() == CardType.ICodeDNA)
		{	
			byte keyId;
			byte[] aesKey;
			if(key!=null)
			{	
				// Layout is key[0] as the key id and the rest as the AES key, so 17 bytes give a
				// 16-byte key and longer input gives a longer key.
				if(key.length < 17)
					throw new UsageException("KeyID and AES Key combined length should be [KEYID(1 byte) + AES Key(16 bytes)] 17 bytes.");

				keyId = key[0];
				aesKey = Arrays.copyOfRange(key, 1, key.length);
			}
			else
			{
				keyId = 0x00;
				// A null key means key id 0 and the shared default AES key.
				aesKey  = defaultKey ;
			}

			KeyData keyData = new KeyData();
			keyData.setKey(new SecretKeySpec(aesKey, "AES"));
			((IICodeDNA) code).authenticateMAM(keyId, keyData, (byte)0x20);
		} else if(code.getType() == CardType.ICodeSLIX2) {
			byte[] password;
			if(key!=null)
			{	
				if(key.length != 4)
					throw new UsageException("Password length should be 4 bytes.");
				password = key;
			}
			else 
			{
				password = defaultPassword;
			}
		// The password is XORed with the doubled random number before sending
		switch(flag)
		{
		case 0:
		{
		    IICodeSLIX2 cardSLIX2 =  (IICodeSLIX2) code; 
			byte[] random = cardSLIX2.getRandomNumber();
			// The random number is doubled by appending it to itself before the XOR; for example,
			// a 2-byte random value becomes 4 bytes, the length of the password.
			random =  CustomModules.getUtility().append(new byte[][]{random, random});
			byte[] randomPass = CustomModules.getUtility().xor(random, password);
			cardSLIX2.setPasswordRead(randomPass);
		}
		break;
		case 1:
		{
		    IICodeSLIX2 cardSLIX2 =  (IICodeSLIX2) code; 
			byte[] random = cardSLIX2.getRandomNumber();
			random =  CustomModules.getUtility().append(new byte[][]{random, random});
			byte[] randomPass = CustomModules.getUtility().xor(random, password);
			cardSLIX2.setPasswordWrite(randomPass);
		}
		break;
		default:
			// Only 0 (read password) and 1 (write password) are accepted for SLIX2.
			throw new UsageException("index parameter should be either 0 0r 1, where 0 means authenticate for read and 1 for write.");
		}
		 	
		}else if(code.getType() == CardType.ICodeSLIXS) {
			byte[] password;
			if(key!=null)
			{	
				if(key.length != 4)
					throw new UsageException("Password length should be 4 bytes.");
				password = key;
			}
			else 
			{
				password = defaultPassword;
			}
		// Same password scheme as SLIX2, with the SLIXS interface.
		switch(flag)
		{
		case 0:
		{
		    IICodeSLIXS cardSLIXS =  (IICodeSLIXS) code; 
			byte[] random = cardSLIXS.getRandomNumber();
			random =  CustomModules.getUtility().append(new byte[][]{random, random});
			byte[] randomPass = CustomModules.getUtility().xor(random, password);
			cardSLIXS.setPasswordRead(randomPass);
		}
		break;
		case 1:
		{
		    IICodeSLIXS cardSLIXS =  (IICodeSLIXS) code; 
			byte[] random = cardSLIXS.getRandomNumber();
			random =  CustomModules.getUtility().append(new byte[][]{random, random});
			byte[] randomPass = CustomModules.getUtility().xor(random, password);
			cardSLIXS.setPasswordWrite(randomPass);
		}
		break;
		default:
			throw new UsageException("index parameter should be either 0 0r 1, where 0 means authenticate for read and 1 for write.");
		}
	}else if(code.getType() == CardType.ICodeSLIS) {
			byte[] password;
			if(key!=null)
			{	
				if(key.length != 4)
					throw new UsageException("Password length should be 4 bytes.");
				password = key;
			}
			else 
			{
				password = defaultPassword;
			}
		// Same password scheme again, with the SLIS interface.
		switch(flag)
		{
		case 0:
		{
		    IICodeSLIS cardSLIS =  (IICodeSLIS) code; 
			byte[] random = cardSLIS.getRandomNumber();
			random =  CustomModules.getUtility().append(new byte[][]{random, random});
			byte[] randomPass = CustomModules.getUtility().xor(random, password);
			cardSLIS.setPasswordRead(randomPass);
		}
		break;
		case 1:
		{
		    IICodeSLIS cardSLIS =  (IICodeSLIS) code; 
			byte[] random = cardSLIS.getRandomNumber();
			random =  CustomModules.getUtility().append(new byte[][]{random, random});
			byte[] randomPass = CustomModules.getUtility().xor(random, password);
			cardSLIS.setPasswordWrite(randomPass);
		}
		break;
		}
	}

	}

	@Override
	public final CardType getCardType() {
		return code.getType();
	}
	
	@Override
	public final IReader getReader(){
		return code.getReader();
	}
}
