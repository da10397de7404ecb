/*
 * Stand-in for the system's USB permission dialog (see DS9490R): keeps the app's request until
 * DS9490R.grant() answers it.
 */
package ds9490r;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {

	static PendingIntent requested;

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
		// Never answers, even with permission held, whereas UsbManager then sends the intent at
		// once.
		requested = pendingIntent;
	}
}
