/*
 * Stand-in for the DS9490R USB 1-Wire adapter (a DS2490 bridge and its ID chip) and the iButtons
 * on its bus, for Robolectric: plug() puts the adapter into Robolectric's UsbManager, and
 * ShadowDS2490Connection answers the DS2490's control and bulk transfers over this bus.
 *
 * Where the controller and this stand-in must agree beyond ibutton-facts.md:
 * - a 1-Wire reset with NTF leaves one result byte in the status packet: 0xA5 when a slave
 *   answered with a presence pulse, 0x01 when none did;
 * - read memory with CRC (0xA5, 0x69): the first page's CRC16 covers the command byte, TA1, TA2
 *   and the data (not the password), each later page's CRC its data alone;
 * - read scratchpad (0xAA) answers TA1, TA2 and E/S, E/S being the offset of the last byte written;
 * - DS1921G: a read that starts at 0x0210 ends the mission; writes reach 0x0000-0x0213;
 * - DS1922/DS1923: while MIP is 0, writes reach 0x0200-0x0213 and 0x0216-0x0218; the general-
 *   purpose memory is always writable; start mission takes 0x0200-0x0205 as the time stamp.
 */
package ds9490r;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class DS9490R {

	/** The adapter's own ID chip; its printed serial is what the app stores as approved. */
	public static final OneWireButton ID_CHIP = new OneWireButton(0x81, 0x0000123456789AL);
	/** The slaves on the 1-Wire bus. */
	public static final List<OneWireButton> bus = new ArrayList<OneWireButton>();
	static UsbDevice device;

	/** Plugs the adapter in, with or without the user's permission, the ID chip alone on its bus. */
	public static UsbDevice plug(boolean permission) {
		UsbEndpoint status = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 1);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint in = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "DS2490", 0xFF, 0, 0);
		usbInterface.setEndpoints(new Parcelable[]{status, out, in});
		UsbConfiguration configuration = new UsbConfiguration(1, "DS9490R", 0, 50);
		configuration.setInterfaces(new Parcelable[]{usbInterface});
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04FA, 0x2490, 0xFF, 0, 0, "Maxim",
				"DS9490R", "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false,
				false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "DS9490R";
					}
				});
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
		bus.clear();
		bus.add(ID_CHIP);
		return device;
	}

	/** The user grants the permission that the app asked for. */
	public static void grant() throws Exception {
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
		ShadowUsbPermission.requested.send(RuntimeEnvironment.getApplication(), 0,
				new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
						.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}
}
