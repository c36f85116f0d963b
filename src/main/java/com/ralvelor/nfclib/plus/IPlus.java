package com.ralvelor.nfclib.plus;

import com.ralvelor.nfclib.interfaces.ICard;
import com.ralvelor.nfclib.interfaces.IOriginalityChecker;
import com.ralvelor.nfclib.interfaces.IReader;

public interface IPlus extends ICard, IOriginalityChecker {

	public enum SubType {
		PLUS_S, 
		PLUS_X, 
		PLUS_SE, 
		UNKNOWN
	}
	
	
	public enum SecurityLevel {
		SL0, SL3, UNKNOWN
	}
	
	/**
	 * CommandSet to be used for EV1 
	 */
	public enum CommandSet {
		/**  iso command*/
		ISO, 
		/** native command*/
		Native
	}

	/**
	 * Holds card details.
	 */
	public class CardDetails {

		/**
		 * Contains card name.
		 */		
		public  String cardName;

		/**
		 * Contains list of historical bytes.
		 */		
		public byte[] historicalBytes;		

		/**
		 * Contains maximum transceive length.
		 */
		public int maxTranscieveLength;

		/**
		 * Contains card ATQA bytes.
		 */
		public byte[] atqa;

		/**
		 * Contains card SAK byte.
		 */
		public short sak;

		/**
		 * Contains card total memory available
		 */
		public int totalMemory;

		/**
		 * Contains card delivery type. 
		 */
		public  String deliveryType;

		/**
		 * Contains card security level. 
		 */
		public  String securityLevel;

		/**
		 * Contains vendor ID.
		 */
		public int vendorID;

		/**
		 * Holds UID byte array
		 */
		public byte[] uid;
	}

	/**
	 * Returns IReader reference
	 * @return IReader
	 */
	IReader getReader();

	/**
	 * Returns the card details
	 * @return card details
	 */
	CardDetails getCardDetails();

	/**
	 *  Returns if card is Plus card or not
	 * @return true if the card is a Plus card
	 */
	boolean isCardPlus();
	  
	/**
	 * Returns the Plus sub type
	 * @return sub type of the card
	 */
	SubType getPlusType();
}
