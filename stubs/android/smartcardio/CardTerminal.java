package android.smartcardio;

/**
 * Stands in for android.smartcardio.CardTerminal of the SAM reader's smart card API: a reader,
 * holding the card put into it (null when empty).
 */
public class CardTerminal {

	private final Card card;

	public CardTerminal(Card card) {
		this.card = card;
	}

	/**
	 * Connects to the card in the reader.
	 *
	 * @param protocol the protocol, "*" for any
	 * @return the card
	 * @throws CardException when the reader holds no card
	 */
	public Card connect(String protocol) throws CardException {
		if (card == null) {
			throw new CardException("No card present");
		}
		return card;
	}
}
