package activities;

import android.app.Activity;
import android.content.Intent;

import com.evvovia.thermotrackMobileEdition.R;

import ds9490r.DS9490R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as its user does; not part of the test suite (README: the start
 * command). It plays the host's part only: the runtime permissions granted and the DS9490R
 * stand-in plugged in, with no adapter approval stored. It prints what the main screen shows,
 * then presses the main screen's views named in -Dbuttons (ids such as downloadButton,
 * alarmButton, missionButton, settings) and prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.prepare();
		// Plugged in before the activity is built, so the adapter is already present when the main
		// screen starts.
		DS9490R.plug(true);
		IButtonReaderActivity main = Robolectric.buildActivity(IButtonReaderActivity.class).setup().get();
		Host.idle();
		show(main, "start");
		// An unset or empty -Dbuttons splits into one empty name, which is skipped, as are names
		// left empty by doubled commas.
		for (String name : System.getProperty("buttons", "").split(",")) {
			if (!name.isEmpty()) {
				// A name with no such id resolves to 0.
				Host.press(main, main.getResources().getIdentifier(name, "id", Host.PACKAGE));
				show(main, name);
			}
		}
	}

	private static void show(Activity main, String step) {
		System.out.println("[" + step + "] " + Host.text(main, R.id.results) + " | "
				+ Host.text(main, R.id.files_saved_counter));
		String dialog = Host.dialogText();
		if (dialog != null) {
			System.out.println("[" + step + "] dialog: " + dialog);
		}
		// The loop ends only when Host.started returns null, so each call must hand over the next
		// intent that was started.
		for (Intent started = Host.started(main); started != null; started = Host.started(main)) {
			System.out.println("[" + step + "] opened: " + started);
		}
	}
}
