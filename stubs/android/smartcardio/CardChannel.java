package android.smartcardio;

/**
 * Stands in for android.smartcardio.CardChannel of the SAM reader's smart card API: the logical
 * channel that carries APDUs to the card in the reader. The card (a SAM) is whatever answers
 * {@link #transmit}.
 */
public abstract class CardChannel {

	public abstract ResponseAPDU transmit(CommandAPDU command) throws CardException;
}
