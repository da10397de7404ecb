package usb;

import android.util.Log;

/**
 * Log helper of the USB side.
 */
public class L {

	/**
	 * Every message goes out at error level under the single tag "USB".
	 */
	public static void e(String message) {
		Log.e("USB", message);
	}
}
