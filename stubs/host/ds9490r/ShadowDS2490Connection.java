/*
 * Stand-in for the DS2490 bridge of the DS9490R (see DS9490R): answers the vendor control
 * requests and the EP1/EP2/EP3 transfers the way the chip does, over the slaves of DS9490R.bus.
 */
package ds9490r;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowDS2490Connection extends ShadowUsbDeviceConnection {

	private final Deque<Byte> ep2 = new ArrayDeque<Byte>();
	private final Deque<Byte> ep3 = new ArrayDeque<Byte>();
	private final List<Byte> results = new ArrayList<Byte>();
	// 1-Wire bus state
	private OneWireButton selected;
	private List<OneWireButton> searching;
	private int state;
	private int searchBit;
	private int searchPhase;
	private final byte[] matched = new byte[8];
	private static final int ROM_COMMAND = 0, MATCH = 1, FUNCTION = 2, SEARCH = 3;

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
			int length, int timeout) {
		if (request == 0x00) {
			if (value == 0x0000 || value == 0x0009) {
				ep2.clear();
			}
			if (value == 0x0000 || value == 0x0008) {
				ep3.clear();
			}
			return 0;
		}
		// Mode commands (request 0x02) and other requests fail with -1 in this stub, whereas the
		// DS2490 accepts mode commands that set speed, pull-up and similar options.
		if (request != 0x01) {
			return -1;
		}
		boolean result = (value & 0x0200) == 0;
		if ((value & 0x0100) != 0) {
			reset();
		}
		switch (value & 0x00F6) {
			case 0x42:
				boolean presence = reset();
				if ((value & 0x0400) != 0) {
					results.add((byte) (presence ? 0xA5 : 0x01));
				}
				return 0;
			case 0x20:
				int bit = touchBit((value >> 3) & 1);
				if (result) {
					ep3.add((byte) bit);
				}
				return 0;
			case 0x52:
				int read = touchByte(index & 0xFF);
				if (result) {
					ep3.add((byte) read);
				}
				return 0;
			case 0x74:
				for (int i = 0; i < index && !ep2.isEmpty(); i++) {
					int answer = touchByte(ep2.poll() & 0xFF);
					if (result) {
						ep3.add((byte) answer);
					}
				}
				return 0;
			case 0x64:
				touchByte(index & 0xFF);
				for (int i = 0; i < 8 && !ep2.isEmpty(); i++) {
					touchByte(ep2.poll() & 0xFF);
				}
				return 0;
			default:
				return -1;
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		switch (endpoint.getEndpointNumber()) {
			case 1:
				// Only the status flags (byte 8, set to idle) and the two buffer counts are filled
				// in. The DS2490 reports its mode settings in the other header bytes, which stay
				// zero here.
				byte[] status = new byte[16 + results.size()];
				status[8] = 0x20;
				status[12] = (byte) ep2.size();
				status[13] = (byte) ep3.size();
				for (int i = 0; i < results.size(); i++) {
					status[16 + i] = results.get(i);
				}
				results.clear();
				int n = Math.min(length, status.length);
				System.arraycopy(status, 0, buffer, 0, n);
				return n;
			case 2:
				for (int i = 0; i < length; i++) {
					ep2.add(buffer[i]);
				}
				return length;
			default:
				int count = 0;
				while (count < length && !ep3.isEmpty()) {
					buffer[count++] = ep3.poll();
				}
				return count;
		}
	}

	private boolean reset() {
		state = ROM_COMMAND;
		selected = null;
		for (OneWireButton slave : DS9490R.bus) {
			slave.reset();
		}
		return !DS9490R.bus.isEmpty();
	}

	private int touchByte(int written) {
		switch (state) {
			case ROM_COMMAND:
				if (written == 0xF0) {
					state = SEARCH;
					searching = new ArrayList<OneWireButton>(DS9490R.bus);
					searchBit = 0;
					searchPhase = 0;
				} else if (written == 0x55) {
					state = MATCH;
					searchBit = 0;
				} else if (written == 0xCC && DS9490R.bus.size() == 1) {
					state = FUNCTION;
					selected = DS9490R.bus.get(0);
				}
				return written;
			case MATCH:
				matched[searchBit++] = (byte) written;
				if (searchBit == 8) {
					state = FUNCTION;
					for (OneWireButton slave : DS9490R.bus) {
						if (java.util.Arrays.equals(slave.rom, matched)) {
							selected = slave;
						}
					}
				}
				return written;
			case FUNCTION:
				return selected == null ? written : selected.exchange(written);
			default:
				return written;
		}
	}

	/** Search ROM: each slave left sends its bit, then its complement; the master's bit selects. */
	private int touchBit(int written) {
		if (state != SEARCH) {
			return written;
		}
		int phase = searchPhase;
		searchPhase = (searchPhase + 1) % 3;
		if (phase < 2) {
			int wired = 1;
			for (OneWireButton slave : searching) {
				wired &= slave.bit(searchBit) ^ phase;
			}
			return wired;
		}
		List<OneWireButton> left = new ArrayList<OneWireButton>();
		for (OneWireButton slave : searching) {
			if (slave.bit(searchBit) == written) {
				left.add(slave);
			}
		}
		searching = left;
		searchBit++;
		return written;
	}
}
