package activities;

import ds9490r.DS9490R;
import ds9490r.OneWireButton;

/** Puts buttons on the stand-in adapter's bus, with the memory a test needs. */
public class Buttons {

	private static long serial = 0x100;

	/** A button of that family on the bus; for family 0x41 the configuration byte tells the model. */
	public static OneWireButton on(int family, int configuration) {
		OneWireButton button = new OneWireButton(family, serial++);
		if (family == 0x41) {
			button.memory[0x226] = (byte) configuration;
		}
		DS9490R.bus.add(button);
		return button;
	}

	public static void put(OneWireButton button, int address, int... values) {
		for (int i = 0; i < values.length; i++) {
			button.memory[address + i] = (byte) values[i];
		}
	}

	public static void text(OneWireButton button, String text) {
		for (int i = 0; i < text.length(); i++) {
			button.memory[i] = (byte) text.charAt(i);
		}
	}

	/** The ROM id as the app prints it: CRC first, family code last. */
	public static String printed(OneWireButton button) {
		StringBuilder sb = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			sb.append(String.format("%02X", button.rom[i] & 0xFF));
		}
		return sb.toString();
	}
}
