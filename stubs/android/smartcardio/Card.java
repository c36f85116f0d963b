package android.smartcardio;

/**
 * Stands in for android.smartcardio.Card of the SAM reader's smart card API: the card in a reader
 * once connected, with its basic channel.
 */
public class Card {

	private final CardChannel basicChannel;

	public Card(CardChannel basicChannel) {
		this.basicChannel = basicChannel;
	}

	public CardChannel getBasicChannel() {
		return basicChannel;
	}
}
