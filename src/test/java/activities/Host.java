package activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evvovia.thermotrackMobileEdition.R;

import ds9490r.DS9490R;
import ds9490r.OneWireButton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that the phone and its user play: runtime permissions granted, the phone's
 * storage shape, background tasks run as they are queued, and reading what a dialog shows.
 */
public class Host {

	public static final String PACKAGE = "com.evvovia.thermotrackMobileEdition";

	public static Application prepare() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		Path link = Paths.get("/sdcard/Android/data/" + PACKAGE + "/files");
		Files.createDirectories(link.getParent());
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, app.getExternalFilesDir(null).toPath());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return app;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores the stand-in adapter's serial as approved, as the app's approval path does. */
	public static void approveAdapter() {
		StringBuilder serial = new StringBuilder();
		for (int i = 7; i >= 0; i--) {
			serial.append(String.format("%02X", DS9490R.ID_CHIP.rom[i] & 0xFF));
		}
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_snadapt", serial + ";").putBoolean("pref_first_time_run", false).commit();
	}

	/** The text of the dialog shown last, or null. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		TextView text = dialog.findViewById(R.id.textView1);
		if (text != null) {
			return text.getText().toString();
		}
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
	}
}
