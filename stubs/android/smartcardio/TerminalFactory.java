package android.smartcardio;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for android.smartcardio.TerminalFactory of the SAM reader's smart card API: the
 * readers attached to the device. A reader is attached with {@link #attach} (plugging it in) and
 * taken away with {@link #detachAll}.
 */
public final class TerminalFactory {

	private static final List<CardTerminal> attached = new ArrayList<CardTerminal>();

	private TerminalFactory() {
	}

	public static TerminalFactory getDefault(Context context) {
		return new TerminalFactory();
	}

	public List<CardTerminal> terminals() {
		return new ArrayList<CardTerminal>(attached);
	}

	public static void attach(CardTerminal terminal) {
		attached.add(terminal);
	}

	public static void detachAll() {
		attached.clear();
	}
}
