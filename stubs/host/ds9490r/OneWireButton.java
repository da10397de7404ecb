package ds9490r;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for one 1-Wire slave on the DS9490R's bus (see DS9490R): the adapter's ID chip
 * (family 0x81), a DS1921G (0x21), a DS1922L/T/E or DS1923 (0x41, told apart by the
 * configuration byte at 0x226 that a test writes) or a DS18B20 (0x28). It keeps its memory image
 * and obeys the function commands of ibutton-facts.md byte by byte; it logs nothing by itself.
 */
public class OneWireButton {

	public final byte[] rom = new byte[8];
	public final byte[] memory;
	/** DS18B20: the temperature that a convert command puts into the scratchpad. */
	public double temperature;

	private final int family;
	private final byte[] scratchpad = new byte[32];
	private final List<Integer> received = new ArrayList<Integer>();
	private final Deque<Integer> out = new ArrayDeque<Integer>();
	private int ta;
	private int es;
	private int readAt = -1;
	private boolean withCrc;
	private int crcSeed;
	private boolean writing;
	private boolean emclr;

	public OneWireButton(int family, long serial) {
		this.family = family;
		rom[0] = (byte) family;
		for (int i = 1; i < 7; i++) {
			rom[i] = (byte) (serial >> (8 * (i - 1)));
		}
		int crc = 0;
		for (int i = 0; i < 7; i++) {
			crc ^= rom[i] & 0xFF;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 1) == 1 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
			}
		}
		rom[7] = (byte) crc;
		memory = new byte[family == 0x21 ? 0x1800 : family == 0x41 ? 0x3000 : 0];
	}

	int bit(int index) {
		return (rom[index / 8] >> (index % 8)) & 1;
	}

	void reset() {
		received.clear();
		out.clear();
		readAt = -1;
		writing = false;
	}

	/** One byte time slot of a function command: the byte written, the byte read back. */
	int exchange(int written) {
		if (!out.isEmpty() || readAt >= 0) {
			if (out.isEmpty()) {
				nextPage();
			}
			return written & out.poll();
		}
		if (writing) {
			if ((ta & 31) + received.size() - 3 < 32) {
				es = (ta & 31) + received.size() - 3;
				scratchpad[es] = (byte) written;
			}
			received.add(written);
			return written;
		}
		received.add(written);
		command();
		return written;
	}

	private int at(int i) {
		return received.get(i);
	}

	private void command() {
		int code = at(0);
		int size = received.size();
		boolean logger = family == 0x21 || family == 0x41;
		if (family == 0x28) {
			// Only convert (0x44) and read scratchpad (0xBE) are answered. A real DS18B20 also
			// takes write scratchpad (0x4E), and its conversion takes time, where this one is
			// instant.
			if (code == 0x44) {
				int raw = (int) Math.round(temperature * 16);
				scratchpad[0] = (byte) raw;
				scratchpad[1] = (byte) (raw >> 8);
			} else if (code == 0xBE) {
				byte[] data = {scratchpad[0], scratchpad[1], 0x4B, 0x46, 0x7F, (byte) 0xFF, 0x0C, 0x10};
				int crc = 0;
				for (byte d : data) {
					out.add(d & 0xFF);
					crc ^= d & 0xFF;
					for (int b = 0; b < 8; b++) {
						crc = (crc & 1) == 1 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
					}
				}
				out.add(crc);
			}
		} else if (logger && code == 0x0F && size == 3) {
			ta = at(1) | at(2) << 8;
			writing = true;
		} else if (logger && code == 0xAA) {
			out.add(ta & 0xFF);
			out.add(ta >> 8);
			out.add(es);
		} else if ((family == 0x21 && code == 0x55 && size == 4) || (family == 0x41 && code == 0x99 && size == 12)) {
			if ((at(1) | at(2) << 8) == ta && at(3) == es) {
				copyScratchpad();
			}
		} else if ((family == 0x21 && (code == 0xF0 || code == 0xA5) && size == 3)
				|| (family == 0x41 && code == 0x69 && size == 11)) {
			readAt = at(1) | at(2) << 8;
			withCrc = code != 0xF0;
			crcSeed = crc16(0, new int[]{code, at(1), at(2)});
			if (family == 0x21 && readAt == 0x0210) {
				memory[0x214] &= ~0x20;
			}
		} else if (family == 0x21 && code == 0x3C && emclr) {
			emclr = false;
			fill(0x215, 0x21D);
			fill(0x220, 0x280);
			fill(0x800, 0x880);
			fill(0x1000, 0x1800);
			memory[0x214] = (byte) ((memory[0x214] & ~0x07) | 0x40);
		} else if (family == 0x41 && size == 10 && (code == 0x96 || code == 0xCC || code == 0x33)) {
			boolean running = (memory[0x215] & 0x02) != 0;
			if (code == 0x33) {
				memory[0x215] &= ~0x02;
			} else if (code == 0x96 && !running) {
				memory[0x214] = 0;
				fill(0x219, 0x223);
				memory[0x215] |= 0x08;
			} else if (code == 0xCC && !running && (memory[0x215] & 0x08) != 0) {
				memory[0x215] = (byte) ((memory[0x215] | 0x02) & ~0x08);
				System.arraycopy(memory, 0x200, memory, 0x219, 6);
			}
		}
	}

	private void fill(int from, int to) {
		for (int i = from; i < to; i++) {
			memory[i] = 0;
		}
	}

	private void copyScratchpad() {
		boolean running = (memory[0x215] & 0x02) != 0;
		for (int a = ta; a <= (ta & ~31) + es; a++) {
			boolean register = family == 0x21 ? a <= 0x213
					: a < 0x200 || (!running && (a <= 0x213 || (a >= 0x216 && a <= 0x218)));
			if (register) {
				memory[a] = scratchpad[a & 31];
			}
		}
		int end = (ta & ~31) + es;
		if (family == 0x21 && ta <= 0x20E && end >= 0x20E && (memory[0x20E] & 0x40) != 0) {
			emclr = true;
		}
		// DS1921G: a non-zero sample rate written with MIP 0 and MEMCLR 1 starts the mission
		if (family == 0x21 && ta <= 0x20D && end >= 0x20D && memory[0x20D] != 0
				&& (memory[0x214] & 0x60) == 0x40) {
			memory[0x214] = (byte) ((memory[0x214] | 0x20) & ~0x40);
			memory[0x215] = memory[0x201];
			memory[0x216] = memory[0x202];
			memory[0x217] = memory[0x204];
			memory[0x218] = memory[0x205];
			memory[0x219] = memory[0x206];
		}
	}

	/** Queues the rest of the page being read, then its inverted CRC16 on a read with CRC. */
	private void nextPage() {
		int end = (readAt | 31) + 1;
		int[] page = new int[end - readAt];
		for (int a = readAt; a < end; a++) {
			page[a - readAt] = a < memory.length ? memory[a] & 0xFF : 0xFF;
			out.add(page[a - readAt]);
		}
		if (withCrc) {
			int crc = ~crc16(crcSeed, page) & 0xFFFF;
			out.add(crc & 0xFF);
			out.add(crc >> 8);
			crcSeed = 0;
		}
		readAt = end;
	}

	private static int crc16(int crc, int[] data) {
		for (int d : data) {
			for (int b = 0; b < 8; b++, d >>= 1) {
				boolean mix = ((crc ^ d) & 1) == 1;
				crc >>>= 1;
				if (mix) {
					crc ^= 0xA001;
				}
			}
		}
		return crc;
	}
}
