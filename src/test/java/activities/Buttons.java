package activities;

import ds9490r.DS9490R;
import ds9490r.OneWireButton;

/** Puts buttons on the stand-in adapter's bus, with the memory a test needs. */
public class Buttons {

	/**
	 * Shared by every test in the JVM and never reset, so each button gets a ROM serial that no
	 * earlier button used.
	 */
	private static long serial = 0x100;

	/** A button of that family on the bus; for family 0x41 the configuration byte tells the model. */
	public static OneWireButton on(int family, int configuration) {
		OneWireButton button = new OneWireButton(family, serial++);
		// Only family 0x41 has its model chosen by this byte, so other families leave it zero.
		if (family == 0x41) {
			button.memory[0x226] = (byte) configuration;
		}
		DS9490R.bus.add(button);
		return button;
	}

	/**
	 * Each value is cast to its low byte, so 0x1FF is stored as 0xFF. The bytes land at address,
	 * address + 1, and so on.
	 */
	public static void put(OneWireButton button, int address, int... values) {
		for (int i = 0; i < values.length; i++) {
			button.memory[address + i] = (byte) values[i];
		}
	}

	/**
	 * The text starts at address 0. Characters above U+00FF keep only their low byte.
	 */
	public static void text(OneWireButton button, String text) {
		for (int i = 0; i < text.length(); i++) {
			button.memory[i] = (byte) text.charAt(i);
		}
	}

	/**
	 * A DS1921G whose mission runs since 2026-12-01 08:00 at one sample every rate minutes, with
	 * these thresholds, memory text and logged temperatures.
	 */
	public static OneWireButton ds1921(double low, double high, int rate, String text, double... temps) {
		OneWireButton button = on(0x21, 0);
		put(button, 0x200, 0x00, 0x30, 0x10, 0x02, 0x01, 0x12, 0x26);
		// Thresholds are stored as (t + 40) * 2; for example -5 gives 70 and 30 gives 140. The int
		// cast truncates, so only halves of a degree are exact.
		put(button, 0x20B, (int) ((low + 40) * 2), (int) ((high + 40) * 2), rate);
		put(button, 0x214, 0x20, 0x00, 0x08, 0x01, 0x12, 0x26);
		// The sample count is written twice as three bytes, low byte first, at 0x21A and 0x21D.
		// The shift gives the second byte.
		put(button, 0x21A, temps.length, temps.length >> 8, 0, temps.length, temps.length >> 8, 0);
		for (int i = 0; i < temps.length; i++) {
			// One byte per sample from 0x1000, in the same (t + 40) * 2 form; 20.0 gives 120.
			put(button, 0x1000 + i, (int) ((temps[i] + 40) * 2));
		}
		text(button, text);
		return button;
	}

	/**
	 * A DS1922 (configuration 0x40, 0x60, 0x80) or DS1923 (0x20) logging in 8 bits since
	 * 2026-12-01 08:00:00 at one sample a minute; a DS1923 entry is a temperature byte, then a
	 * humidity byte (HRH).
	 */
	public static OneWireButton ds1922(int configuration, int lowRaw, int highRaw, int lowHum, int highHum,
			String text, int... log) {
		OneWireButton button = on(0x41, configuration);
		boolean ds1923 = configuration == 0x20;
		// A DS1923 entry takes two bytes, so four log bytes are two samples. With an odd length
		// the last byte is written but not counted.
		int samples = ds1923 ? log.length / 2 : log.length;
		put(button, 0x200, 0x00, 0x30, 0x10, 0x01, 0x12, 0x26, 1, 0, lowRaw, highRaw, lowHum, highHum);
		put(button, 0x210, 3, ds1923 ? 3 : 0, 0x01, ds1923 ? 0x03 : 0x01, 0, 0x02);
		put(button, 0x219, 0x00, 0x00, 0x08, 0x01, 0x12, 0x26);
		// Same three-byte count format as the DS1921, at 0x220 and 0x223.
		put(button, 0x220, samples, samples >> 8, 0, samples, samples >> 8, 0);
		put(button, 0x1000, log);
		text(button, text);
		return button;
	}

	/** The ROM id as the app prints it: CRC first, family code last. */
	public static String printed(OneWireButton button) {
		StringBuilder sb = new StringBuilder();
		// The ROM bytes are walked from index 7 down, so the last byte is printed first. The mask
		// keeps each byte as two hex digits.
		for (int i = 7; i >= 0; i--) {
			sb.append(String.format("%02X", button.rom[i] & 0xFF));
		}
		return sb.toString();
	}
}
