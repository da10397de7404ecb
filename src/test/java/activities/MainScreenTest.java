/*
 * Drives the main and settings screens through first start, language choice and the mail and
 * delete buttons for Data.csv. Each test sets the preferences or files it needs, then builds the
 * main screen, and builds it again after any change it expects the screen to show.
 */
package activities;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.View;

import com.evvovia.thermotrackMobileEdition.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Application app;

	@Before
	public void prepare() throws Exception {
		app = Host.prepare();
	}

	@Test
	public void startAsksPermissionsThenOpensSettingsOnFirstRun() {
		// With the read permission withdrawn, start-up requests it, and Settings opens only after
		// the permission result arrives.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		IButtonReaderActivity main = Host.main();
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
				shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("Files to upload: 0", Host.text(main, R.id.files_saved_counter));
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Grants the permission, then replies to request code 234 with empty arrays; Settings must
		// start next and the first-run flag must be cleared.
		main.onRequestPermissionsResult(234, new String[0], new int[0]);
		assertEquals(Settings.class.getName(), Host.started(main).getComponent().getClassName());

		assertFalse(Host.prefs().getBoolean("pref_first_time_run", true));
	}

	@Test
	public void languageChosenInSettings() {
		// The language is stored through the settings screen's own list preference, and the
		// first-run flag is cleared so the main screen does not go to Settings.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		((ListPreference) settings.findPreference("pref_language")).setValue("Fran\u00e7ais");
		Host.prefs().edit().putBoolean("pref_first_time_run", false).commit();
		IButtonReaderActivity main = Host.main();
		assertEquals("Lire les alarmes", Host.text(main, R.id.alarmButton));
		assertEquals("T\u00e9l\u00e9charger", Host.text(main, R.id.downloadButton));
		assertEquals("Fichiers \u00e0 envoyer : 0", Host.text(main, R.id.files_saved_counter));

		((ListPreference) settings.findPreference("pref_language")).setValue("Japanese");
		// A fresh main screen built after the value changes shows the new language's label.
		assertEquals("\u30a2\u30e9\u30fc\u30e0\u3092\u8aad\u3080", Host.text(Host.main(), R.id.alarmButton));
	}

	@Test
	public void csvMailAndDelete() throws Exception {
		// With no Data.csv yet, the plain mail button only shows the empty-file message.
		Host.prefs().edit().putBoolean("pref_first_time_run", false).putString("pref_destination", "csv")
				.putString("pref_mailpdf", "boss@mail.example").commit();
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.mailButtoncsv);
		assertEquals(main.getString(R.string.csv_Empty), Host.dialogText());

		// Once Data.csv exists, a rebuilt screen shows the colored mail button, which starts a
		// chooser around a mail intent holding the saved address and the file-provider URI of
		// Data.csv.
		File csv = new File(app.getExternalFilesDir(null), "Data.csv");
		try (FileWriter writer = new FileWriter(csv)) {
			writer.write("SN : 1\n");
		}
		main = Host.main();
		assertEquals(View.VISIBLE, main.findViewById(R.id.mailButtoncsvcolored).getVisibility());
		Host.press(main, R.id.mailButtoncsvcolored);
		Intent chooser = Host.started(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[]{"boss@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.parse("content://com.evvovia.fileprovider/files/Data.csv"),
				mail.getParcelableExtra(Intent.EXTRA_STREAM));

		// Delete asks first; only after OK is the file gone and the plain mail button back.
		Host.press(main, R.id.deleteButtoncsv);
		assertEquals(main.getString(R.string.csv_Delete), Host.dialogText());
		Host.ok();
		assertFalse(csv.exists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mailButtoncsv).getVisibility());
	}
}
