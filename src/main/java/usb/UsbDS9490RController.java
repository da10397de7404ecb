/*
 * Drives a DS2490 USB to 1-Wire bridge through vendor control requests on endpoint 0 and bulk
 * transfers on EP1 (status), EP2 (out) and EP3 (in), and builds the iButton work on top of that.
 * The 1-Wire steps are reset, bit, block and match ROM. They combine into CRC-checked memory reads
 * and scratchpad writes, and those in turn serve the bus search, identification, mission reads and
 * programming. Results are kept in fields for later steps, so the call order matters:
 * initUsbDevice, getAddresses, then saveMissionStatus, saveSRAM, saveDatalog, saveTempAlarmEvents
 * and getThermochron.
 */
package usb;

import activities.Download;
import activities.IButtonReaderActivity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;

import beans.Datalog;
import beans.MissionStatus;
import beans.SRAM;
import beans.TempAlarmEvents;
import beans.Thermochron;

import com.evvovia.thermotrackMobileEdition.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import tools.HumLog;
import tools.TempLog;
import tools.TimeDate;

/**
 * Drives a DS9490R (DS2490 USB to 1-Wire bridge) and the iButtons on its 1-Wire bus: search,
 * identity, reading of the mission status, memory, datalog and alarms, and mission programming.
 */
public class UsbDS9490RController {

	/**
	 * The same action names the permission PendingIntent and the receiver's filter, so the two
	 * must stay equal.
	 */
	private static final String ACTION_USB_PERMISSION = "usb.USB_PERMISSION";
	/**
	 * Timeout in milliseconds for every control and bulk transfer.
	 */
	private static final int TIMEOUT = 1000;
	// DS2490 vendor requests and their command values
	private static final int CONTROL_CMD = 0x00;
	private static final int COMM_CMD = 0x01;
	private static final int RESET_DEVICE = 0x0000;
	private static final int ONE_WIRE_RESET = 0x0C4B;
	private static final int READ_BIT = 0x0029;
	/**
	 * writeBit ORs the bit value, shifted left by 3, into this request value.
	 */
	private static final int WRITE_BIT = 0x0221;
	/**
	 * Sent with the byte count as index; block keeps each count at 64 or less.
	 */
	private static final int BLOCK_IO = 0x1075;
	/**
	 * select sends this with index 0x55 after the 8 ROM bytes have been queued on EP2.
	 */
	private static final int MATCH_ACCESS = 0x0065;
	// Passwords are disabled: any 8 bytes are taken
	private static final byte[] PASSWORD = new byte[8];

	/**
	 * Set by getAddresses, with the adapter's family 0x81 entry moved to index 0, so the button
	 * sits at index 1. Empty until a search has run.
	 */
	public byte[][] ROM_NO_LIST = new byte[0][];
	public int deviceCount;
	/**
	 * Replaced by each saveMissionStatus. saveDatalog and saveTempAlarmEvents read it and add
	 * statistics to it.
	 */
	public MissionStatus missionStatus;
	/**
	 * Holds the text of the last DS18B20 reading, or the error string.
	 */
	public String monTest = "";

	/**
	 * Static, so it outlives the instance. It holds the result of the last saveDatalog and is
	 * returned by getDatalog.
	 */
	private static Datalog datalog;
	/**
	 * Counter appended to the file names that getThermochron builds, so two names made in the same
	 * millisecond still differ.
	 */
	private static int files;
	private SRAM sram;
	private TempAlarmEvents tempAlarmEvents;
	/**
	 * ROM of the last saveMissionStatus. getThermochron prints it as the serial.
	 */
	private byte[] romRead;
	private String deviceName;
	/**
	 * Six values passed in order to TimeDate, read from the mission time stamp registers. For a
	 * DS1921G the first value is 0. Null until saveMissionStatus reads the registers.
	 */
	private int[] stamp;

	private final Activity activity;
	private final IUsbConnectionHandler handler;
	private final UsbManager usbManager;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint epStatus;
	private UsbEndpoint epOut;
	private UsbEndpoint epIn;
	/**
	 * Registered only while permission is being asked; stop unregisters it.
	 */
	private BroadcastReceiver permissionReceiver;

	public UsbDS9490RController(Activity activity, IUsbConnectionHandler handler, int vid, int pid) {
		this.activity = activity;
		this.handler = handler;
		this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// The loop overwrites on each match, so with several matching adapters the last one listed
		// is used.
		for (UsbDevice d : usbManager.getDeviceList().values()) {
			if (d.getVendorId() == vid && d.getProductId() == pid) {
				device = d;
			}
		}
		if (device == null) {
			// With no device, nothing else is set up, and every later bus call finds connection
			// null.
			handler.onDeviceNotFound();
		} else if (!usbManager.hasPermission(device)) {
			// The receiver only records the granted device; initUsbDevice must still be called to
			// open it.
			permissionReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					}
				}
			};
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			// The overload that takes an export flag exists from API 33.
			if (Build.VERSION.SDK_INT >= 33) {
				activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				activity.registerReceiver(permissionReceiver, filter);
			}
			// The explicit package keeps the broadcast inside the app. FLAG_MUTABLE lets the
			// system add the permission extras that onReceive reads.
			Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName());
			usbManager.requestPermission(device, PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_MUTABLE));
		}
	}

	/**
	 * Releases the connection and the permission receiver; safe to call more than once.
	 */
	public void stop() {
		// The interface is released before close, and connection is nulled so a repeated call
		// skips this block. The handler is notified on every call.
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
		if (permissionReceiver != null) {
			activity.unregisterReceiver(permissionReceiver);
			permissionReceiver = null;
		}
		handler.onUsbStopped();
	}

	/**
	 * Opens the adapter, claims its interface, finds EP1, EP2 and EP3 and resets the DS2490.
	 */
	public void initUsbDevice() {
		// Returns quietly while permission is pending. connection then stays null, so comm returns
		// false and the bus methods fail.
		if (device == null || !usbManager.hasPermission(device)) {
			return;
		}
		connection = usbManager.openDevice(device);
		if (connection == null) {
			return;
		}
		usbInterface = device.getInterface(0);
		connection.claimInterface(usbInterface, true);
		// Endpoints are picked by number, not by direction.
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			switch (ep.getEndpointNumber()) {
				case 1: epStatus = ep; break;
				case 2: epOut = ep; break;
				case 3: epIn = ep; break;
			}
		}
		// 0x40 is a host-to-device vendor request to the device, per the USB standard.
		connection.controlTransfer(0x40, CONTROL_CMD, RESET_DEVICE, 0, null, 0, TIMEOUT);
	}

	// ---------------------------------------------------------------- 1-Wire through the DS2490

	private boolean comm(int value, int index) {
		// controlTransfer returns a negative value on failure. Without a connection the request is
		// not sent.
		return connection != null
				&& connection.controlTransfer(0x40, COMM_CMD, value, index, null, 0, TIMEOUT) >= 0;
	}

	/** 1-Wire reset; true when a slave answered with a presence pulse. */
	private boolean reset() {
		if (!comm(ONE_WIRE_RESET, 1)) {
			return false;
		}
		byte[] status = new byte[32];
		// Bytes past the first 16 of the EP1 packet are checked one by one. A byte other than 0xA5
		// with bit 0 set fails the reset; for example, n = 17 with status[16] = 0x01 gives false.
		// Fewer than 16 bytes read also gives false.
		int n = connection.bulkTransfer(epStatus, status, status.length, TIMEOUT);
		for (int i = 16; i < n; i++) {
			if (status[i] != (byte) 0xA5 && (status[i] & 0x01) != 0) {
				return false;
			}
		}
		return n >= 16;
	}

	private int readBit() {
		byte[] bit = new byte[1];
		comm(READ_BIT, 0);
		// A failed read counts as 1. In the search, a 1/1 pair aborts the pass instead of
		// producing a wrong id.
		return connection.bulkTransfer(epIn, bit, 1, TIMEOUT) == 1 ? bit[0] & 1 : 1;
	}

	private void writeBit(int bit) {
		// The bit must be 0 or 1; for example, bit 1 gives 0x0221 | 0x08 = 0x0229.
		comm(WRITE_BIT | (bit << 3), 0);
	}

	/** Sends the bytes on the 1-Wire and returns the bytes read back, or null on a failure. */
	private byte[] block(byte[] data) {
		// Works in chunks of at most 64: queue a chunk on EP2, start BLOCK_IO for n bytes, then
		// collect n bytes from EP3, which may take several short reads. For example, 100 bytes go
		// as 64 then 36. On any failure the partial result is dropped.
		byte[] result = new byte[data.length];
		for (int off = 0; off < data.length; off += 64) {
			int n = Math.min(64, data.length - off);
			if (connection == null
					|| connection.bulkTransfer(epOut, Arrays.copyOfRange(data, off, off + n), n, TIMEOUT) != n
					|| !comm(BLOCK_IO, n)) {
				return null;
			}
			for (int got = 0; got < n; ) {
				byte[] buffer = new byte[n - got];
				int read = connection.bulkTransfer(epIn, buffer, buffer.length, TIMEOUT);
				if (read <= 0) {
					return null;
				}
				System.arraycopy(buffer, 0, result, off + got, read);
				got += read;
			}
		}
		return result;
	}

	/** Reset and match ROM; true when the button answered the reset. */
	private boolean select(byte[] rom) {
		if (connection == null || !reset()) {
			return false;
		}
		// rom must hold at least 8 bytes.
		return connection.bulkTransfer(epOut, rom, 8, TIMEOUT) == 8 && comm(MATCH_ACCESS, 0x55);
	}

	private byte[] command(byte[] rom, byte[] bytes) {
		// Each command does its own reset and select, so two calls never share one selection.
		return select(rom) ? block(bytes) : null;
	}

	/** A command byte followed by the password and a 0xFF (DS1922/DS1923 mission commands). */
	private boolean passwordCommand(byte[] rom, int code) {
		// 10-byte frame: command code, the 8 password bytes, then 0xFF.
		byte[] bytes = new byte[10];
		bytes[0] = (byte) code;
		System.arraycopy(PASSWORD, 0, bytes, 1, 8);
		bytes[9] = (byte) 0xFF;
		return command(rom, bytes) != null;
	}

	/**
	 * The 1-Wire CRC-8, bit-reflected and seeded with 0. A ROM id is valid when the CRC of its
	 * first 7 bytes equals byte 7.
	 */
	private static int crc8(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
			}
		}
		return crc;
	}

	/**
	 * Reflected CRC-16 with a caller-given seed, so one CRC can run on across calls.
	 */
	private static int crc16(int crc, byte[] data, int off, int length) {
		for (int i = off; i < off + length; i++) {
			crc ^= data[i] & 0xFF;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return crc;
	}

	/**
	 * The bytes sent when reading: all ones leave the bus free for the slave to drive.
	 */
	private static byte[] filled(int length) {
		byte[] bytes = new byte[length];
		Arrays.fill(bytes, (byte) 0xFF);
		return bytes;
	}

	/**
	 * Reads memory with the CRC-checked read command (0xA5 on a DS1921G, 0x69 with password on
	 * a DS1922/DS1923); null when the button does not answer or a page's CRC is wrong.
	 */
	private byte[] readMemory(byte[] rom, int address, int length) {
		boolean ds1921 = rom[0] == 0x21;
		// 3 header bytes (command and address, low byte first) for a DS1921G, or 11 with the
		// password.
		byte[] head = new byte[ds1921 ? 3 : 11];
		head[0] = (byte) (ds1921 ? 0xA5 : 0x69);
		head[1] = (byte) address;
		head[2] = (byte) (address >> 8);
		if (!ds1921) {
			System.arraycopy(PASSWORD, 0, head, 3, 8);
		}
		// first is the number of bytes up to the end of the first 32-byte page, and pages is the
		// number of whole pages after it. For example, address 0x0213 gives first = 13 and, for
		// length 1, pages = 0. Address 0x0000 with length 512 gives 32 + 15 × 32.
		int first = 32 - (address & 31);
		int pages = Math.max(0, (length - first + 31) / 32);
		if (command(rom, head) == null) {
			return null;
		}
		// The device follows each page with 2 CRC bytes, which sets the buffer size.
		byte[] in = block(filled(first + 2 + 34 * pages));
		if (in == null) {
			return null;
		}
		byte[] data = new byte[first + 32 * pages];
		// The first page's CRC covers the 3 command and address bytes, but not the password, plus
		// the data. Each later page restarts from 0.
		int crc = crc16(0, head, 0, 3);
		for (int page = 0, pos = 0, at = 0; page <= pages; page++) {
			int size = page == 0 ? first : 32;
			crc = crc16(page == 0 ? crc : 0, in, pos, size);
			// The device sends the inverted CRC, low byte first.
			if ((~crc & 0xFFFF) != ((in[pos + size] & 0xFF) | (in[pos + size + 1] & 0xFF) << 8)) {
				return null;
			}
			System.arraycopy(in, pos, data, at, size);
			pos += size + 2;
			at += size;
		}
		// Whole pages are read, so the result is cut back to the requested length.
		return Arrays.copyOf(data, length);
	}

	/** Writes through the scratchpad, one page part at a time: write, read back, copy. */
	private boolean writeMemory(byte[] rom, int address, byte[] data) {
		for (int off = 0; off < data.length; ) {
			int at = address + off;
			// Each chunk stops at a page end; for example, 25 bytes at 0x0200 fit in one chunk of
			// 25.
			int n = Math.min(32 - (at & 31), data.length - off);
			byte[] write = new byte[3 + n];
			write[0] = 0x0F;
			write[1] = (byte) at;
			write[2] = (byte) (at >> 8);
			System.arraycopy(data, off, write, 3, n);
			// Reads the scratchpad state back. Index 0 is the echoed 0xAA; indexes 1 and 2 are the
			// target address, which must match what was written, and index 3 completes the copy
			// authorization.
			byte[] scratchpad = command(rom, write) == null ? null
					: command(rom, new byte[]{(byte) 0xAA, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
			if (scratchpad == null || scratchpad[1] != write[1] || scratchpad[2] != write[2]) {
				return false;
			}
			// The copy repeats the three bytes read back. A DS1922/DS1923 uses 0x99 plus the
			// password, giving 12 bytes. A chunk only advances once all three steps pass.
			byte[] copy = Arrays.copyOf(new byte[]{0x55, scratchpad[1], scratchpad[2], scratchpad[3]},
					rom[0] == 0x21 ? 4 : 12);
			if (rom[0] != 0x21) {
				copy[0] = (byte) 0x99;
				System.arraycopy(PASSWORD, 0, copy, 4, 8);
			}
			if (command(rom, copy) == null) {
				return false;
			}
			off += n;
		}
		return true;
	}

	// ---------------------------------------------------------------- the bus and the button

	/**
	 * Searches the 1-Wire bus (Maxim application note 187) and lists the ROM ids found, the
	 * adapter's own ID chip (family 0x81) first.
	 */
	public void getAddresses() {
		List<byte[]> found = new ArrayList<byte[]>();
		byte[] last = new byte[8];
		int lastDiscrepancy = 0;
		boolean lastDevice = false;
		// Each pass resets the bus and sends 0xF0, then walks the 64 id bits. The search ends
		// after the last device, on any failure, or when a CRC is bad.
		while (!lastDevice && connection != null && reset() && block(new byte[]{(byte) 0xF0}) != null) {
			byte[] id = new byte[8];
			int discrepancy = 0;
			for (int bit = 0; bit < 64 && id != null; bit++) {
				int idBit = readBit();
				int complement = readBit();
				int direction;
				// Both bits are 1 when no device answered, so the pass is dropped.
				if (idBit == 1 && complement == 1) {
					id = null;
					break;
				} else if (idBit != complement) {
					direction = idBit;
				} else {
					// On a conflict the pass follows the previous id below the last discrepancy,
					// takes 1 at it and 0 above it. Each 0 taken becomes the new discrepancy,
					// counted from 1.
					direction = bit + 1 < lastDiscrepancy ? (last[bit / 8] >> (bit % 8)) & 1
							: (bit + 1 == lastDiscrepancy ? 1 : 0);
					if (direction == 0) {
						discrepancy = bit + 1;
					}
				}
				// Bits are stored least significant first within each byte.
				id[bit / 8] |= direction << (bit % 8);
				writeBit(direction);
			}
			if (id == null || crc8(id, 7) != (id[7] & 0xFF)) {
				break;
			}
			found.add(id);
			last = id;
			lastDiscrepancy = discrepancy;
			// With no 0 branch left, the search is done. For example, two ids that first differ at
			// bit index 4 take 0 there on pass one (discrepancy 5) and 1 on pass two, which then
			// ends.
			lastDevice = discrepancy == 0;
		}
		for (int i = 0; i < found.size(); i++) {
			// The adapter's ID chip is moved to the front, leaving the button at index 1.
			if (found.get(i)[0] == (byte) 0x81) {
				found.add(0, found.remove(i));
			}
		}
		ROM_NO_LIST = found.toArray(new byte[0][]);
		deviceCount = ROM_NO_LIST.length;
	}

	/**
	 * 21 for a DS1921G, 2223 for a DS1922/DS1923, 28 for a DS18B20, 0 with no button, -1 for
	 * another family. The button is the first entry after the adapter.
	 */
	public int isButtonRecognize() {
		// Fewer than 2 entries means the bus holds at most the adapter.
		if (deviceCount < 2) {
			return 0;
		}
		// Both screens' rom_id_used are set before the family check, so they are set even when -1
		// is returned.
		IButtonReaderActivity.rom_id_used = 1;
		Download.rom_id_used = 1;
		switch (ROM_NO_LIST[1][0]) {
			case 0x21: return 21;
			case 0x41: return 2223;
			case 0x28: return 28;
			default: return -1;
		}
	}

	public boolean isButtonWorking(byte[] rom) {
		// True when 32 bytes at 0x0200 come back with good CRCs.
		return readMemory(rom, 0x0200, 32) != null;
	}

	public String getDeviceName(byte[] rom) {
		if (rom[0] == 0x21) {
			return "DS1921G";
		}
		// Other families, or a failed read, yield 0, which name maps to "incompatible button".
		byte[] config = rom[0] == 0x41 ? readMemory(rom, 0x0226, 1) : null;
		return name(config == null ? 0 : config[0] & 0xFF);
	}

	private static String name(int configuration) {
		switch (configuration) {
			case 0x20: return "DS1923";
			case 0x40: return "DS1922L";
			case 0x60: return "DS1922T";
			case 0x80: return "DS1922E";
			default: return "incompatible button";
		}
	}

	/** Ends the access to the button with a 1-Wire reset. */
	public void resetButtonAccess(byte[] rom) {
		// Does nothing without a connection.
		if (connection != null) {
			reset();
		}
	}

	/** Converts and reads a DS18B20; monTest then holds the temperature in degrees Celsius. */
	public boolean lectureDS18B20(byte[] rom) {
		byte[] read = new byte[10];
		Arrays.fill(read, (byte) 0xFF);
		read[0] = (byte) 0xBE;
		// The conversion command 0x44 and the read 0xBE are two separate selections. The read
		// sends 9 0xFF bytes after the command byte.
		byte[] scratchpad = command(rom, new byte[]{0x44}) == null ? null : command(rom, read);
		// Index 0 is the echoed command byte, so the CRC covers indexes 1 to 8 against index 9.
		if (scratchpad == null || crc8(Arrays.copyOfRange(scratchpad, 1, 10), 8) != (scratchpad[9] & 0xFF)) {
			monTest = activity.getString(R.string.error);
			return false;
		}
		// Signed 16-bit little endian divided by 16; the division binds before the string
		// concatenation. For example, 0x0158 = 344 gives 21.5, and 0xFF5E = -162 gives -10.125.
		monTest = "DS18B20 : " + (short) ((scratchpad[2] << 8) | (scratchpad[1] & 0xFF)) / 16.0 + " \u00b0C";
		return true;
	}

	// ---------------------------------------------------------------- reading a button

	/** The ROM id as printed: CRC first, family code last. */
	private static String printed(byte[] rom) {
		// Bytes from index 7 down to 0, so the family code ends the string.
		StringBuilder sb = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			sb.append(String.format("%02X", rom[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * For example, 0x59 gives 59; toBcd turns 59 back into 0x59 and expects 0 to 99.
	 */
	private static int bcd(byte b) {
		return (b >> 4 & 0x0F) * 10 + (b & 0x0F);
	}

	private static byte toBcd(int value) {
		return (byte) (value / 10 << 4 | value % 10);
	}

	/**
	 * Little endian; for example, 0x10, 0x27 gives 10000.
	 */
	private static int number(byte[] r, int at, int size) {
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = value << 8 | (r[at + i] & 0xFF);
		}
		return value;
	}

	/** Temperature offset K of the DS1922/DS1923 conversions. */
	private static double offset(String name) {
		// Temperature is raw / 2 + K: -1 for DS1922T, 14 for DS1922E, -41 for any other name.
		return name.equals("DS1922T") ? -1 : name.equals("DS1922E") ? 14 : -41;
	}

	private static double humidity(double adval) {
		// Linear from the sensor voltage; for example, raw 100 × 5.02 / 256 = 1.961 V gives about
		// 32.7.
		return (adval - 0.958) / 0.0307;
	}

	public MissionStatus getMissionStatus() {
		return missionStatus;
	}

	public void saveMissionStatus_download(byte[] rom) {
		saveMissionStatus(rom);
	}

	/** Reads the button's registers into a new missionStatus. */
	public void saveMissionStatus(byte[] rom) {
		// romRead and deviceName are stored before the read. If the read fails, missionStatus
		// keeps only the serial and the name.
		romRead = rom;
		deviceName = getDeviceName(rom);
		missionStatus = new MissionStatus();
		missionStatus.setSerialNumber(printed(rom));
		missionStatus.setDeviceName(deviceName);
		boolean ds1921 = rom[0] == 0x21;
		// 32 register bytes for a DS1921G, 64 otherwise, always starting at 0x0200.
		byte[] r = readMemory(rom, 0x0200, ds1921 ? 32 : 64);
		if (r == null) {
			return;
		}
		TimeDate clock;
		if (ds1921) {
			missionStatus.setMissionInProgress((r[0x14] & 0x20) != 0 ? 1 : 0);
			missionStatus.setSampleRate(r[0x0D] & 0xFF);
			missionStatus.setRolloverEnable((r[0x0E] & 0x08) != 0 ? 1 : 0);
			missionStatus.setStartDelay(number(r, 0x12, 2));
			stamp = new int[]{0, bcd(r[0x15]), bcd((byte) (r[0x16] & 0x3F)), bcd(r[0x17]),
					bcd((byte) (r[0x18] & 0x1F)), 2000 + bcd(r[0x19])};
			clock = new TimeDate(bcd(r[0]), bcd(r[1]), bcd((byte) (r[2] & 0x3F)), bcd(r[4]),
					bcd((byte) (r[5] & 0x1F)), 2000 + bcd(r[6]));
			missionStatus.setMissionSamples(number(r, 0x1A, 3));
			missionStatus.setDeviceSamplesCounter(number(r, 0x1D, 3));
			// For example, raw 130 gives 130 / 2 - 40 = 25.0.
			missionStatus.setLowThreshold((r[0x0B] & 0xFF) / 2.0 - 40);
			missionStatus.setHightemperature((r[0x0C] & 0xFF) / 2.0 - 40);
			missionStatus.setresoTemp("8_bit");
		} else {
			double k = offset(deviceName);
			missionStatus.setMissionInProgress((r[0x15] & 0x02) != 0 ? 1 : 0);
			missionStatus.setSampleRate(number(r, 0x06, 2));
			missionStatus.setSampleRateUnit((r[0x12] & 0x02) != 0 ? "_Sec" : "_Min");
			missionStatus.setRolloverEnable((r[0x13] & 0x10) != 0 ? 1 : 0);
			missionStatus.setStartDelay(number(r, 0x16, 3));
			stamp = new int[]{bcd(r[0x19]), bcd(r[0x1A]), bcd((byte) (r[0x1B] & 0x3F)), bcd(r[0x1C]),
					bcd((byte) (r[0x1D] & 0x1F)), 2000 + bcd(r[0x1E])};
			clock = new TimeDate(bcd(r[0]), bcd(r[1]), bcd((byte) (r[2] & 0x3F)), bcd(r[3]),
					bcd((byte) (r[4] & 0x1F)), 2000 + bcd(r[5]));
			missionStatus.setMissionSamples(number(r, 0x20, 3));
			missionStatus.setDeviceSamplesCounter(number(r, 0x23, 3));
			// For example, DS1922L raw 132 gives 132 / 2 - 41 = 25.0.
			missionStatus.setLowThreshold((r[0x08] & 0xFF) / 2.0 + k);
			missionStatus.setHightemperature((r[0x09] & 0xFF) / 2.0 + k);
			missionStatus.setLowHumThreshold(humidity((r[0x0A] & 0xFF) * 5.02 / 256));
			missionStatus.setHighHum(humidity((r[0x0B] & 0xFF) * 5.02 / 256));
			missionStatus.setresoTemp((r[0x13] & 0x04) != 0 ? "16_bit" : "8_bit");
			missionStatus.setresoHum((r[0x13] & 0x08) != 0 ? "16_bit" : "8_bit");
		}
		// Both stamps are the mission start stored in stamp.
		missionStatus.setMissionTimeStamp(timeAt(0));
		missionStatus.setMissionTimeStampDeb(timeAt(0));
		missionStatus.setCurrentTime(clock);
		ArrayList<Byte> raw = new ArrayList<Byte>();
		// Only the first 32 register bytes are kept raw, even when 64 were read.
		for (int i = 0; i < 32; i++) {
			raw.add(r[i]);
		}
		missionStatus.initStatusRaw(raw);
	}

	/** The time of the mission time stamp plus the given number of seconds. */
	private TimeDate timeAt(int seconds) {
		return new TimeDate(stamp[0], stamp[1], stamp[2], stamp[3], stamp[4], stamp[5]).addSeconds(seconds);
	}

	/** Reads the 512 bytes of general-purpose memory into a new SRAM. */
	public int saveSRAM(byte[] rom) {
		// If the read fails, raw stays empty and 0 is returned.
		sram = new SRAM();
		byte[] memory = readMemory(rom, 0x0000, 512);
		SparseIntArray raw = new SparseIntArray();
		for (int i = 0; memory != null && i < memory.length; i++) {
			raw.put(i, memory[i] & 0xFF);
		}
		sram.setSramRaw(raw);
		sram.setSramASCII();
		sram.setSramHEX();
		sram.initTempos(deviceName == null ? getDeviceName(rom) : deviceName);
		return raw.size();
	}

	public static Datalog getDatalog() {
		return datalog;
	}

	/**
	 * Reads the logged samples in time order, rollover included, into a new Datalog, and puts
	 * the mission statistics into missionStatus.
	 */
	public int saveDatalog(byte[] rom) {
		boolean ds1921 = rom[0] == 0x21;
		boolean ds1923 = "DS1923".equals(deviceName);
		// Needs a missionStatus filled by saveMissionStatus, unit and resolution strings included.
		int samples = (int) missionStatus.getMissionSamples();
		// Seconds per sample. The DS1921G rate is always in minutes; for example, a DS1922 with
		// rate 10 "_Min" gives 600.
		int rate = (int) missionStatus.getSampleRate()
				* (missionStatus.getSampleRateUnit().equals("_Sec") && !ds1921 ? 1 : 60);
		String reso = missionStatus.getresoTemp();
		String resoHum = missionStatus.getresoHum();
		int tempSize = ds1921 || reso.equals("8_bit") ? 1 : 2;
		int humSize = !ds1923 ? 0 : resoHum.equals("8_bit") ? 1 : 2;
		Datalog log = ds1921 ? new Datalog(timeAt(0), rate, samples)
				: ds1923 ? new Datalog(timeAt(0), rate, samples, reso, resoHum)
				: new Datalog(timeAt(0), rate, samples, reso);
		int capacity = (int) log.getMaxLogs();
		// After a rollover the oldest kept sample is samples - capacity. For example, capacity
		// 2048 with samples 2100 gives first = 52 and count = 2048. Without rollover, first is 0.
		int first = samples > capacity && missionStatus.isRolloverEnabled() ? samples - capacity : 0;
		int count = Math.min(samples, capacity);
		int entry = tempSize + humSize;
		// Entries are packed from 0x1000, temperature bytes before humidity bytes.
		byte[] memory = count == 0 ? new byte[0] : readMemory(rom, 0x1000, count * entry);
		if (memory == null) {
			memory = new byte[0];
			count = 0;
		}
		double k = ds1921 ? -40 : offset(deviceName);
		SparseArray<Double> logs = new SparseArray<Double>();
		SparseArray<Double> logsHum = new SparseArray<Double>();
		ArrayList<TempLog> withTime = new ArrayList<TempLog>();
		ArrayList<HumLog> humWithTime = new ArrayList<HumLog>();
		double sum = 0;
		double sumHum = 0;
		for (int i = 0; i < count; i++) {
			// The ring wraps: with first 52 and capacity 2048, i = 1996 reads slot 0.
			int at = ((first + i) % capacity) * entry;
			// For example, DS1922L 16-bit bytes 0x84, 0x80 give 66 - 41 + 0.25 = 25.25.
			double t = (memory[at] & 0xFF) / 2.0 + k + (tempSize == 2 ? (memory[at + 1] & 0xFF) / 512.0 : 0);
			// Each sample's time is its index times rate, in seconds after the mission stamp.
			String time = timeAt((first + i) * rate).toStringXML();
			logs.put(i, t);
			withTime.add(new TempLog(time, t));
			// min and max merge with whatever missionStatus already holds.
			missionStatus.setminTemp(Math.min(missionStatus.getminTemp(), t));
			missionStatus.setmaxTemp(Math.max(missionStatus.getmaxTemp(), t));
			missionStatus.setmissionLastTemp(t);
			missionStatus.setmissionLastTimeStamp(time);
			sum += t;
			if (ds1923) {
				int h = at + tempSize;
				double adval = humSize == 1 ? (memory[h] & 0xFF) * 5.02 / 256
						: ((memory[h] & 0xFF) * 256 + (memory[h + 1] & 0xFF)) / 16 * 5.02 / 4096;
				double rh = humidity(adval);
				logsHum.put(i, rh);
				humWithTime.add(new HumLog(time, rh));
				missionStatus.setminHum(Math.min(missionStatus.getminHum(), rh));
				missionStatus.setmaxHum(Math.max(missionStatus.getmaxHum(), rh));
				missionStatus.setmissionLastHum(rh);
				sumHum += rh;
			}
		}
		if (count > 0) {
			// Rounded to two decimals, and only when samples exist.
			missionStatus.setmoyTemp(Math.round(sum / count * 100) / 100.0);
			missionStatus.setmoyHum(Math.round(sumHum / count * 100) / 100.0);
		}
		log.saveLogs(logs);
		log.saveLogsWithTime(withTime);
		if (ds1923) {
			log.saveLogsHum(logsHum);
			log.saveLogsHumWithTime(humWithTime);
		}
		datalog = log;
		return count;
	}

	public int saveTempAlarmEvents_Download(byte[] rom) {
		return saveTempAlarmEvents(rom);
	}

	/**
	 * Sets the alarm indicator: red when a run of samples stays past a threshold for at least
	 * the alarm delay kept in the SRAM (samples on a DS1921G, seconds on a DS1922/DS1923),
	 * orange when a threshold is passed for less than that, green otherwise.
	 */
	public int saveTempAlarmEvents(byte[] rom) {
		tempAlarmEvents = new TempAlarmEvents();
		// Seconds per sample, or 1 for a DS1921G, so runs there are counted in samples.
		int unit = rom[0] == 0x21 ? 1
				: (int) missionStatus.getSampleRate() * (missionStatus.getSampleRateUnit().equals("_Sec") ? 1 : 60);
		// Needs datalog, sram and missionStatus from the earlier save steps.
		int[] low = runs(datalog.getLogs(), missionStatus.getLowThreshold(), false, sram.getTempoBasse(), unit);
		int[] high = runs(datalog.getLogs(), missionStatus.getHighThreshold(), true, sram.getTempoHaute(), unit);
		boolean red = low[0] + high[0] > 0;
		boolean orange = low[1] + high[1] > 0;
		tempAlarmEvents.setNumLow(low[0] + low[1]);
		tempAlarmEvents.setNumHigh(high[0] + high[1]);
		missionStatus.setalarmWithDepTempo(red);
		missionStatus.setalarmWithoutTempo(orange);
		if ("DS1923".equals(deviceName)) {
			SparseArray<Double> hums = datalog.getLogsHum();
			int[] lowHum = runs(hums, missionStatus.getLowHumThreshold(), false, sram.getTempoBasseHum(), unit);
			int[] highHum = runs(hums, missionStatus.getHighHumThreshold(), true, sram.getTempoHauteHum(), unit);
			boolean redHum = lowHum[0] + highHum[0] > 0;
			boolean orangeHum = lowHum[1] + highHum[1] > 0;
			missionStatus.setalarmHumWithDepTempo(redHum);
			missionStatus.setalarmHumWithoutTempo(orangeHum);
			tempAlarmEvents.setIndicatorColor(red, redHum, orange, orangeHum);
		} else {
			tempAlarmEvents.setIndicatorColor(red, orange);
		}
		// Returns the number of runs of every length, low and high together.
		return tempAlarmEvents.getNumLow() + tempAlarmEvents.getNumHigh();
	}

	/** Counts the runs past a threshold: [0] those lasting at least the delay, [1] the others. */
	private static int[] runs(SparseArray<Double> values, double threshold, boolean above, int delay, int unit) {
		int[] count = new int[2];
		int run = 0;
		// The loop goes one step past the end so a run still open at the last sample is counted.
		// For example, 30, 31, 20, 32 above 29 with unit 300 and delay 600 gives [1, 1].
		for (int i = 0; i <= values.size(); i++) {
			if (i < values.size() && (above ? values.valueAt(i) > threshold : values.valueAt(i) < threshold)) {
				run++;
			} else if (run > 0) {
				count[run * unit >= delay ? 0 : 1]++;
				run = 0;
			}
		}
		return count;
	}

	public Thermochron getThermochron() {
		// Needs romRead, which saveMissionStatus sets.
		return new Thermochron(missionStatus, datalog, sram, printed(romRead), deviceName, tempAlarmEvents,
				activity, "TTME_" + System.currentTimeMillis() + "_" + (++files) + ".xml",
				deviceName);
	}

	// ---------------------------------------------------------------- programming a button

	public boolean missionDS1921(byte[] rom, Boolean synchro, double low, double high, double sampleRate,
			double startDelay, double rollover, String nvram) {
		// The DS1921G is fixed to minutes, 8-bit and suta "0", with no humidity.
		return program(rom, synchro, low, high, 0, 0, sampleRate, startDelay, rollover, "_Min", "8_bit",
				"8_bit", "0", nvram);
	}

	public boolean missionDS1922(byte[] rom, Boolean synchro, double low, double high, double sampleRate,
			double startDelay, double rollover, String sampleRateUnit, String resolution, String suta,
			String nvram) {
		return program(rom, synchro, low, high, 0, 0, sampleRate, startDelay, rollover, sampleRateUnit,
				resolution, "8_bit", suta, nvram);
	}

	public boolean missionDS1923(byte[] rom, Boolean synchro, double low, double high, double lowHum,
			double highHum, double sampleRate, double startDelay, double rollover, String sampleRateUnit,
			String resolution, String resolutionHum, String suta, String nvram) {
		return program(rom, synchro, low, high, lowHum, highHum, sampleRate, startDelay, rollover,
				sampleRateUnit, resolution, resolutionHum, suta, nvram);
	}

	/** A new mission with the settings read by saveMissionStatus; the memory text stays. */
	public boolean relaunch(byte[] rom, boolean synchro, double low, double high, double sampleRate,
			double startDelay, double rollover, String sampleRateUnit, String resoTemp, double lowHum,
			double highHum, String resoHum, String deviceName) {
		// The suta bit 0x20 of 0x0213 is the same bit that program writes into that register.
		byte[] control = rom[0] == 0x21 ? null : readMemory(rom, 0x0213, 1);
		String suta = control != null && (control[0] & 0x20) != 0 ? "1" : "0";
		// nvram is null, so general memory is left untouched.
		return program(rom, synchro, low, high, lowHum, highHum, sampleRate, startDelay, rollover,
				sampleRateUnit, resoTemp, resoHum == null ? "8_bit" : resoHum, suta, null);
	}

	private boolean program(byte[] rom, boolean synchro, double low, double high, double lowHum,
			double highHum, double sampleRate, double startDelay, double rollover, String unit, String reso,
			String resoHum, String suta, String nvram) {
		String name = getDeviceName(rom);
		boolean ds1921 = rom[0] == 0x21;
		// end the running mission
		if (ds1921 ? readMemory(rom, 0x0210, 1) == null : !passwordCommand(rom, 0x33)) {
			return false;
		}
		// Each char is cut to its low 8 bits; at most 512 are written from address 0.
		if (nvram != null) {
			byte[] text = new byte[Math.min(512, nvram.length())];
			for (int i = 0; i < text.length; i++) {
				text[i] = (byte) nvram.charAt(i);
			}
			if (!writeMemory(rom, 0x0000, text)) {
				return false;
			}
		}
		// On a DS1921G, 0x40 is written at 0x020E and then 0x3C is sent; a failure of either
		// aborts.
		if (ds1921 && (!writeMemory(rom, 0x020E, new byte[]{0x40}) || command(rom, new byte[]{0x3C}) == null)) {
			return false;
		}
		// The register page is read, changed and written back, so bytes not set here keep their
		// values.
		byte[] r = readMemory(rom, 0x0200, 32);
		if (r == null) {
			return false;
		}
		Calendar now = Calendar.getInstance();
		// Two-digit year, matching the 2000 + bcd read in saveMissionStatus.
		int year = now.get(Calendar.YEAR) % 100;
		int month = now.get(Calendar.MONTH) + 1;
		if (ds1921) {
			if (synchro) {
				// The DS1921G clock has a day-of-week byte at index 3, stored as Calendar's 1 to 7
				// without BCD.
				byte[] clock = {toBcd(now.get(Calendar.SECOND)), toBcd(now.get(Calendar.MINUTE)),
						toBcd(now.get(Calendar.HOUR_OF_DAY)), (byte) now.get(Calendar.DAY_OF_WEEK),
						toBcd(now.get(Calendar.DAY_OF_MONTH)), toBcd(month), toBcd(year)};
				System.arraycopy(clock, 0, r, 0, 7);
			}
			// Inverse of the read: 25 °C gives (25 + 40) × 2 = 130, clamped to 0..255.
			r[0x0B] = (byte) Math.max(0, Math.min(255, Math.round((low + 40) * 2)));
			r[0x0C] = (byte) Math.max(0, Math.min(255, Math.round((high + 40) * 2)));
			// Only one byte is kept here, and the start delay takes two, low byte first.
			r[0x0D] = (byte) sampleRate;
			r[0x0E] = (byte) ((rollover == 1 ? 0x08 : 0) | 0x03);
			r[0x12] = (byte) startDelay;
			r[0x13] = (byte) ((int) startDelay >> 8);
			// Writes 0x0200 to 0x0213, then expects bit 0x20 at 0x0214, the bit that
			// saveMissionStatus reads as mission in progress.
			return writeMemory(rom, 0x0200, Arrays.copyOf(r, 0x14)) && missionRunning(rom, 0x214, 0x20);
		}
		double k = offset(name);
		if (synchro) {
			byte[] clock = {toBcd(now.get(Calendar.SECOND)), toBcd(now.get(Calendar.MINUTE)),
					toBcd(now.get(Calendar.HOUR_OF_DAY)), toBcd(now.get(Calendar.DAY_OF_MONTH)), toBcd(month),
					toBcd(year)};
			System.arraycopy(clock, 0, r, 0, 6);
		}
		boolean ds1923 = name.equals("DS1923");
		r[0x06] = (byte) sampleRate;
		r[0x07] = (byte) ((int) sampleRate >> 8);
		// For example, DS1922L at 25 °C gives (25 + 41) × 2 = 132.
		r[0x08] = (byte) Math.max(0, Math.min(255, Math.round((low - k) * 2)));
		r[0x09] = (byte) Math.max(0, Math.min(255, Math.round((high - k) * 2)));
		// Inverse of humidity(); for example, 50 % gives 2.493 V × 256 / 5.02 ≈ 127.
		r[0x0A] = (byte) Math.max(0, Math.min(255, Math.round((lowHum * 0.0307 + 0.958) * 256 / 5.02)));
		r[0x0B] = (byte) Math.max(0, Math.min(255, Math.round((highHum * 0.0307 + 0.958) * 256 / 5.02)));
		r[0x10] = 0x03;
		r[0x11] = (byte) (ds1923 ? 0x03 : 0);
		// Bit 0x02 is the one saveMissionStatus reads as "_Sec".
		r[0x12] = (byte) (unit.equals("_Sec") ? 0x03 : 0x01);
		// Same bits saveMissionStatus reads back: 0x04 and 0x08 for 16-bit, 0x10 for rollover.
		// relaunch reads 0x20.
		r[0x13] = (byte) (0x01 | (ds1923 ? 0x02 : 0) | (reso.equals("16_bit") ? 0x04 : 0)
				| (ds1923 && resoHum.equals("16_bit") ? 0x08 : 0) | (rollover == 1 ? 0x10 : 0)
				| (suta.equals("1") ? 0x20 : 0));
		// Three bytes, low first, matching number(r, 0x16, 3).
		r[0x16] = (byte) startDelay;
		r[0x17] = (byte) ((int) startDelay >> 8);
		r[0x18] = (byte) ((int) startDelay >> 16);
		// Writes 0x0200 to 0x0218, sends 0x96 then 0xCC, and checks bit 0x02 at 0x0215. The chain
		// stops at the first failure.
		return writeMemory(rom, 0x0200, Arrays.copyOf(r, 0x19)) && passwordCommand(rom, 0x96)
				&& passwordCommand(rom, 0xCC) && missionRunning(rom, 0x215, 0x02);
	}

	private boolean missionRunning(byte[] rom, int register, int bit) {
		byte[] status = readMemory(rom, register, 1);
		// A failed read also gives false.
		return status != null && (status[0] & bit) != 0;
	}

	/** Ends the running mission. */
	public void stopMissionStatus(byte[] rom) {
		// Same end step as program uses; the result is ignored.
		if (rom[0] == 0x21) {
			readMemory(rom, 0x0210, 1);
		} else {
			passwordCommand(rom, 0x33);
		}
	}
}
