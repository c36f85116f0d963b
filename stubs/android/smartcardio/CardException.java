package android.smartcardio;

/**
 * Stands in for android.smartcardio.CardException of the SAM reader's smart card API (a device's
 * API, not served here): a failure to reach the reader, the card or the channel.
 */
public class CardException extends Exception {

	private static final long serialVersionUID = 1L;

	public CardException(String message) {
		super(message);
	}
}
