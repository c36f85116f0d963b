/*
 * Reads a license XML file and computes a hex digest over the first element of one tag name. It
 * stores that digest as an attribute on the first element of another tag name. It then serializes
 * the document, zero-pads it to 16-byte blocks, encrypts it with the shared static cipher and key,
 * and overwrites the same file. Every tag, attribute, charset and algorithm name comes from the
 * strings table, which the static initializer builds through charArrayToString. All state is
 * static: licenseFilePath must be set through setLicenseAbsoluteFilePath before
 * generateInitialHashSignature runs, and document is written by that call and then read by
 * computeSignatureHash. Most failures are swallowed, printed, or logged at DEBUG through
 * customModules.
 */
package com.ralvelor.nfclib.license;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LicenseFileInterface {

	/**
	 * Name table read by index 0 to 20 across the methods, filled once in the static initializer.
	 */
	private static final String[] strings;
	private static String licenseFilePath ;
	/**
	 * Set by generateInitialHashSignature and read by computeSignatureHash, so the hash can only
	 * run after parsing.
	 */
	private static Document document;
	private static String xmlContent;
	private static boolean initialized;  
	private static byte[] key;
	/**
	 * One cipher instance for the class, re-initialized by every encryptBytes call.
	 */
	private static Cipher cipher;
	
	
	/**
	 * Supplies the logger for every DEBUG log here; no assignment appears in this class, so it has
	 * to be set before any failure path logs.
	 */
	static CustomModules customModules;
	
	/**
	 * The input must be plaintext XML, since it is parsed directly, and the encrypted result
	 * replaces it at the same path. Only IOException is caught.
	 */
	public static void generateInitialHashSignature() {
		try {
			byte[] licenseFileData = readFileBytes(licenseFilePath);
			xmlContent = new String(licenseFileData,Charset.forName(strings[5]));
			document = parseDocument(xmlContent);
			NodeList nodeList = document.getElementsByTagName(strings[4]);
			// item(0) is null when no such element exists; the cast and setAttribute then throw
			// NullPointerException, which is not caught here.
			Node signatureNode = nodeList.item(0);
			// Computed from the document before the attribute is set.
			String signatureHash = computeSignatureHash();
			Element signatureElement = (Element) signatureNode;
			signatureElement.setAttribute(strings[6], signatureHash);
			String updatedXml = documentToString(document);
			// encryptBytes returns null when it has logged a cipher exception.
			byte[] encryptedData = encryptBytes(updatedXml);
			FileOutputStream fileOut = new FileOutputStream(new File(licenseFilePath));
			fileOut.write(encryptedData);
			fileOut.close();
		} catch (IOException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[7], e.getMessage());
		}
	}
	
	
	/**
	 * Sizes the buffer from File.length() and reads until it is full. A missing file has length 0
	 * and gives an empty array, and I/O errors are swallowed, returning whatever bytes were
	 * filled.
	 */
	static byte[] readFileBytes(String filename) {
		File inputFile = new File(filename);
		byte[] inBytes = new byte[(int) inputFile.length()];
		InputStream inStream = null;
		try {
			inStream = new BufferedInputStream(new FileInputStream(inputFile));
			int offset = 0;
			int bytesReadCount;
			while (offset < inBytes.length) {
				bytesReadCount = inStream.read(inBytes, offset, inBytes.length - offset);
				// read may return fewer bytes than requested, so offset advances by the actual
				// count.
				if (bytesReadCount > 0) {
					offset += bytesReadCount;
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (inStream != null){
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
		return inBytes;
	}
	
	
	static {
		// Fills all 21 slots in order. i starts at -1, so the default branch writes s[0]; each
		// case k writes s[k+1] and moves i to k+1; case 19 writes s[20] and stops. Since every
		// case does the same work, the order of the case labels does not matter.
		String[] s = new String[21];
		{
			int i = -1;
			// s3 always holds the next value to store, decoded before the pass that stores it.
			String s3 = charArrayToString(stringToCharArray(""));
			
				for (;;) {
					switch (i) {
					case 0:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 10:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 11:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 12:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 13:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 14:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 15:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 16:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 17:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 18:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 1:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 2:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 3:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 4:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 5:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 6:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 7:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 8:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 9:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					case 19:
						s[i+1]= s3;break;
					default:
						s[i+1]= s3;i++;s3 = charArrayToString(stringToCharArray(""));continue;
					}
					// Reached only from case 19, because every other branch continues the loop.
					break;
				}

			
		}
		strings = s;

		// Base file name; setLicenseAbsoluteFilePath prepends a directory to it.
		licenseFilePath = charArrayToString(stringToCharArray("")); 
		document = null;
		xmlContent = null;
		initialized = false;
		key = new byte[] {};
		cipher = null;
		if(cipher == null){
			
			try {
				
				// If this fails, cipher stays null and the exception message is logged.
				cipher = Cipher.getInstance(charArrayToString(stringToCharArray("")));
			} catch (NoSuchAlgorithmException cce) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, charArrayToString(stringToCharArray("")), cce.getMessage());
			} catch (NoSuchPaddingException ioe) {
				customModules.getLogger().log(ILogger.LogLevel.DEBUG, charArrayToString(stringToCharArray("")), ioe.getMessage());
			}
		}
	}

	
	
	
	/**
	 * Used by nodeToString, documentToString and setLicenseAbsoluteFilePath to report on standard
	 * output.
	 */
	static void printMessage(String message) {
		System.out.println(message);
	}
	
	/**
	 * Uses the algorithm name strings[13] and a 16-byte zero IV. The text is zero-padded to a
	 * multiple of 16 bytes before doFinal, so the cipher input is always block-aligned. Returns
	 * null if any caught cipher exception occurs.
	 */
	private static byte[] encryptBytes(String xmlString){
		SecretKeySpec secretKey = new SecretKeySpec(key, strings[13] );
	    byte[] ivBytes = new byte[16];
	    Arrays.fill(ivBytes, (byte) 0);
	    byte[] encryptedBytes = null;
	    
	    byte[] originalBytes = padToBlock(xmlString.getBytes(Charset.forName(strings[17])), 0);

	    try {
	    	cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBytes));
			encryptedBytes = cipher.doFinal(originalBytes);
		} catch (InvalidKeyException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[18], e.getMessage());
		} catch (IllegalBlockSizeException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[14], e.getMessage());
		} catch (BadPaddingException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[16], e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			customModules.getLogger().log(ILogger.LogLevel.DEBUG, strings[15], e.getMessage());
		}
	    
	    return encryptedBytes;
	 }
	
	/**
	 * Serializes the first strings[0] element and returns its hex digest; it reads the static
	 * document.
	 */
	private static String computeSignatureHash() {
		NodeList nodeList = document.getElementsByTagName(strings[0]);
		Node signedInfoNode = nodeList.item(0);
		String signedInfoNStr = nodeToString(signedInfoNode);
		String md5Hash = md5Hex(signedInfoNStr);
		return md5Hash;
	}
	
	/**
	 * The digest algorithm is named by strings[20], and an unknown name is rethrown as
	 * NxpNfcLibException.
	 */
	private static String md5Hex(String signedInfoNStr) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(strings[20]);
			byte[] inputBytes = signedInfoNStr.getBytes(Charset.forName(strings[19]));
			md.update(inputBytes);
			byte[] mdbytes = md.digest();
			// Signum 1 reads the digest as unsigned. toString(16) drops leading zeros, so a first
			// byte of 0x0A gives 31 chars, and the loop adds one "0".
			BigInteger hex = new BigInteger(1, mdbytes);
			String hashStr = hex.toString(16);
			while(hashStr.length() < 32) {
				hashStr = "0" + hashStr;
			}
			return hashStr;
		} catch (NoSuchAlgorithmException e) {
			throw new NxpNfcLibException(e);
		}
	}
	
	/**
	 * Returns null on any configuration, parse or read failure, since every exception is
	 * swallowed.
	 */
	private static Document parseDocument(String xmlString) {
		Document document = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// refuse external entities; parsers without these features keep their defaults
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(xmlString));
			// A character stream is already decoded, so this encoding value does not change how
			// the text is read.
			inputSource.setEncoding(strings[12]);
			document = documentBuilder.parse(inputSource);
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		} catch (IOException e) {
		} 
		return document;
	}
	
	/**
	 * Identity transform of one node to text, with output property strings[10] set to strings[8].
	 * On TransformerException it prints strings[9] and returns whatever was written, which may be
	 * empty.
	 */
	private static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(strings[10], strings[8] );
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			printMessage(strings[9]);
		}
		String nodeStr = sw.toString();
		return nodeStr;
	}
	
	/**
	 * Same identity transform as nodeToString, but over the whole document with property
	 * strings[1] set to strings[3].
	 */
	private static String documentToString(Document xmlDocument) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(strings[1], strings[3]);
			t.transform(new DOMSource(xmlDocument), new StreamResult(sw));
		} catch (TransformerException te) {
			printMessage(strings[2]);
		}
		String nodeStr = sw.toString();
		return nodeStr;
	}
	
	/**
	 * Null or empty input is returned unchanged. Otherwise the data is copied into a longer array
	 * whose extra bytes stay 0.
	 */
	private static byte[] padToBlock(byte[] data, int padByteValue){
		if (data == null || data.length == 0) {
			return data;
		}
		// Rounds data length plus padByteValue up to a multiple of 16: 100 bytes with 0 gives (16
		// - 4) % 16 = 12, for a total of 112. A length of 32 gives 0, so an already aligned input
		// gets no extra block.
		int padding = (16 - (data.length + padByteValue) % 16) % 16;
		int finalLength = data.length + padByteValue + padding;
		byte[] blockBytes = new byte[finalLength];
		System.arraycopy(data, 0, blockBytes, 0, data.length);
		return blockBytes;
	}	
	
	
	/**
	 * Prepends path to the current licenseFilePath, so repeated calls stack prefixes. A null path
	 * prints strings[11] and leaves the path unchanged.
	 */
	public static void setLicenseAbsoluteFilePath(String path) {
		if(path != null){
			if(path.endsWith(File.separator) || path.endsWith("")){
				licenseFilePath = path+licenseFilePath;
				return;
			}
			licenseFilePath = path+File.separator +licenseFilePath;
			return;
		}	
		printMessage(strings[11]);
	}

	/**
	 * Inputs shorter than 2 chars have their first char XORed with '/'; longer inputs pass through
	 * unchanged.
	 */
	private static char[] stringToCharArray(String string) {
		char[] ch = string.toCharArray();
		if (ch.length < 2) {
			ch[0] ^= '/';
		}
		return ch;
	}

	/**
	 * XORs each char in place with one of five constants chosen by index mod 5, so positions 0, 5,
	 * 10 and so on share a constant. The caller's array is modified, and the result is interned.
	 */
	private static String charArrayToString(char[] ch) {
		for (int i = 0, length = ch.length; i < length; ++i) {
			char c = ch[i];
			switch (i % 5) {
			case 0:
				c ^= 0x55;
				break;
			case 1:
				c ^= 0x59;
				break;
			case 2:
				c ^= 41;
				break;
			case 3:
				c ^= 0x54;
				break;
			default:
				c ^= 47;
			}
			ch[i] = c;
		}
		return new String(ch).intern();
	}	
}
