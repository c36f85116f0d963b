/*
 * Checks a 16-byte block of card data against a fixed set of known signature patterns, and
 * separately tests its first byte against 0x04. Two static tables are filled once in the static
 * initializer: signatures mapped to vendor labels, and an ordered list of masks. detectCloneCard
 * ANDs the input with each mask in turn and compares the result against every signature. It stops
 * at the first match, logs the vendor label and returns true; if no mask produces a match it
 * returns false.
 */
package com.ralvelor.nfclib.clonedetection;

import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.NxpLogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * NXP Classic clone detection class.
 */
public class ClassicCloneDetection {

	/**
	 * Every signature is 16 bytes and starts with five zero bytes, which is what the masked input
	 * holds in those positions, since all masks zero them.
	 */
	private static final byte[] fudanSignatureA = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x20, 0x04, 0x00, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x69, 0x69 };
	private static final byte[] fudanSignatureB = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69 };
	private static final byte[] fudanSignatureC = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x18, 0x02, 0x00, 0x46, 0x44, 0x53, 0x37, 0x30, 0x56, 0x30, 0x31 };
	private static final byte[] fudanSignatureD = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x1D };

	private static final byte[] tks50SignatureA = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x88, 0x04, 0x00, (byte) 0x85, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte[] tks50SignatureB = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x88, 0x04, 0x00, (byte) 0x85, 0x00, (byte) 0xB4, 0x2E, (byte) 0xF0, (byte) 0xBB, 0x6A, (byte) 0xA8 };

	private static final byte[] huaHongSignatureA = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x88, 0x04, 0x00, (byte) 0x85, 0x00, 0x00, 0x00, 0x04, 0x13, 0x45, 0x01 };
	private static final byte[] huaHongSignatureB = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, (byte) 0x85, 0x00, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF };

	private static final byte[] giantecSignatureA = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x18, 0x02, 0x00, (byte) 0x8F, 0x56, 0x70, 0x1A, 0x56, 0x70, 0x1A, 0x01 };
	private static final byte[] giantecSignatureB = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x69, 0x73, 0x73, 0x69, 0x35, 0x36, 0x34, 0x30 };
	private static final byte[] giantecSignatureC = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x69, 0x73, 0x73, 0x69, 0x35, 0x36, 0x35, 0x30 };

	private static final byte[] quanraySignatureA = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, (byte) 0x99, (byte) 0x81, (byte) 0x85, 0x65, 0x78, (byte) 0x82, 0x65, (byte) 0x89 };
	private static final byte[] quanraySignatureB = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x90, 0x00, 0x00 };
	private static final byte[] quanraySignatureC = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x30, 0x00, 0x00, (byte) 0xD3, 0x48, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private static final byte[] quanraySignatureD = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x10, 0x01, 0x00, 0x4F, 0x48, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private static final byte[] unknownSignatureA = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x12, 0x13, 0x14, 0x15, 0x16, 0x17, 0x18, 0x19 };
	private static final byte[] unknownSignatureB = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x85, 0x2A, (byte) 0x80, (byte) 0xCD, 0x48, 0x00, 0x00, (byte) 0xE1, 0x10, 0x12, 0x00 };
	private static final byte[] unknownSignatureC = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, 0x23, 0x56, 0x00, 0x00, 0x00, 0x11, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] unknownSignatureD = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x48, 0x00, 0x00, (byte) 0xE1, 0x10, 0x12, 0x00 };
	private static final byte[] unknownSignatureE = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x80, (byte) 0x80, 0x40, 0x06, 0x26, 0x36, 0x46, 0x56, 0x66, 0x76, (byte) 0x86 };
	private static final byte[] unknownSignatureF = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, (byte) 0xB9, 0x46, (byte) 0xB9, 0x20, 0x10, 0x05, 0x06, 0x00 };
	private static final byte[] unknownSignatureG = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x88, 0x04, 0x00, 0x46, (byte) 0x91, 0x01, 0x3E, 0x3E, (byte) 0xED, (byte) 0xB4, (byte) 0xA6 };
	private static final byte[] unknownSignatureH = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x04, 0x00, (byte) 0x98, 0x42, 0x44, 0x34, 0x41, 0x42, 0x4F, 0x00 };
	private static final byte[] unknownSignatureI = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x88, 0x04, 0x00, (byte) 0xC8, 0x10, 0x00, 0x20, 0x00, 0x00, 0x00, 0x16 };

	/**
	 * A 0xFF byte keeps that input byte and a 0x00 byte clears it, so each mask chooses which of
	 * the 16 positions must agree with a signature. Mask A keeps positions 5 to 15, B keeps 5 to 8
	 * and 15, C keeps 5 to 9 and 13 to 15, D drops 6 and 8, and E drops 15.
	 */
	private static final byte[] cloneMaskA = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] cloneMaskB = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF };
	private static final byte[] cloneMaskC = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] cloneMaskD = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
	private static final byte[] cloneMaskE = { 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00 };

	/**
	 * Array keys hash and compare by identity, so a lookup by array content would miss;
	 * detectCloneCard instead scans the keys with Arrays.equals. Several keys share one label.
	 */
	private static Map<byte[], String> cloneVendorsBySignature = new HashMap<byte[], String>();
	/**
	 * List order is the order detectCloneCard tries the masks in, starting with the widest one.
	 */
	private static ArrayList<byte[]> cloneMasks = new ArrayList<byte[]>();

	static {
		cloneVendorsBySignature.put(fudanSignatureA, "Fudan");
		cloneVendorsBySignature.put(fudanSignatureB, "Fudan");
		cloneVendorsBySignature.put(fudanSignatureC, "Fudan");
		cloneVendorsBySignature.put(fudanSignatureD, "Fudan");

		cloneVendorsBySignature.put(tks50SignatureA, "TKS50");
		cloneVendorsBySignature.put(tks50SignatureB, "TKS50");

		cloneVendorsBySignature.put(huaHongSignatureA, "HuaHong");
		cloneVendorsBySignature.put(huaHongSignatureB, "HuaHong");

		cloneVendorsBySignature.put(giantecSignatureA, "Giantec");
		cloneVendorsBySignature.put(giantecSignatureB, "Giantec");
		cloneVendorsBySignature.put(giantecSignatureC, "Giantec");

		cloneVendorsBySignature.put(quanraySignatureA, "Quanray Electronics");
		cloneVendorsBySignature.put(quanraySignatureB, "Quanray Electronics");
		cloneVendorsBySignature.put(quanraySignatureC, "Quanray Electronics");
		cloneVendorsBySignature.put(quanraySignatureD, "Quanray Electronics");

		cloneVendorsBySignature.put(unknownSignatureA, "Unknown");
		cloneVendorsBySignature.put(unknownSignatureB, "Unknown");
		cloneVendorsBySignature.put(unknownSignatureC, "Unknown");
		cloneVendorsBySignature.put(unknownSignatureD, "Unknown");
		cloneVendorsBySignature.put(unknownSignatureE, "Unknown");
		cloneVendorsBySignature.put(unknownSignatureF, "Unknown");
		cloneVendorsBySignature.put(unknownSignatureG, "Unknown");
		cloneVendorsBySignature.put(unknownSignatureH, "Unknown");
		cloneVendorsBySignature.put(unknownSignatureI, "Unknown");

		// Adding a mask here also makes its masked input be compared against every signature.
		cloneMasks.add(cloneMaskA);
		cloneMasks.add(cloneMaskB);
		cloneMasks.add(cloneMaskC);
		cloneMasks.add(cloneMaskD);
		cloneMasks.add(cloneMaskE);
	}

	/**
	 * detect clone card tag type
	 *
	 * @param cardInfo card data of at least 16 bytes, masked and compared against known clone signatures
	 * @return true if the masked data matches a known clone signature
	 */
	public static boolean detectCloneCard(byte[] cardInfo) throws CloneDetectedException {
		boolean result = false;
		// Masks are tried in list order, and the loop ends at the first mask whose masked input
		// equals a signature.
		for (byte[] cloneMask : cloneMasks) {
			// This is the caller's array itself; it is only read, never written.
			byte[] uid7b = cardInfo;

			// A fresh array per mask keeps one mask's result from leaking into the next. It has
			// the same 16-byte length as the signatures, so Arrays.equals compares equal-length
			// arrays.
			byte[] uid7BAndMask = new byte[16];
			// Reads 16 bytes of the input, so a shorter array throws
			// ArrayIndexOutOfBoundsException and a null one throws NullPointerException. Example
			// with mask B: input bytes 5 to 8 of 88 04 00 85 and byte 15 of 00 mask to
			// tks50SignatureA, whatever bytes 9 to 14 hold.
			for (int i = 0; i < cloneMask.length; i++) {
				uid7BAndMask[i] = (byte) (cloneMask[i] & uid7b[i]);
			}


			// Every mapped label is non-empty, so the name stays empty only when no signature
			// matched.
			String vendor = "";
			// HashMap gives no iteration order, so if two signatures were equal, either label
			// could be reported.
			for (Object cloneSignature : cloneVendorsBySignature.keySet()) {
				// The masked bytes are compared by content, while the get below works because it
				// receives the same key object.
				if (Arrays.equals(uid7BAndMask, (byte[])cloneSignature)) {
					vendor = cloneVendorsBySignature.get(cloneSignature);
					break;
				}
			}

			if (!vendor.isEmpty()) {
				NxpLogUtils.d("Clone", vendor);
				result = true;
				// Once a vendor is found, the remaining masks are skipped.
				break;
			}
		}

		// This is false only when none of the five masks gave a masked input equal to any
		// signature.
		return result;
	}

	/**
	 *
	 * check NXP tag
	 *
	 * @param cardInfo card data whose first byte is the manufacturer code
	 * @return true if the manufacturer byte is not the NXP one
	 */
	public static boolean checkNxpCard(byte[] cardInfo)
			throws CloneDetectedException {
		//Byte which signifies the manufacturer - NXP
		if (cardInfo[0] != (byte) 0x04) {
			// True means the first byte differs from 0x04. An empty array throws
			// ArrayIndexOutOfBoundsException before this point is reached.
			return true;
		} else {
			return false;
		}
	}
	
}
