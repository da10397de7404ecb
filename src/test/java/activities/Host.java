package activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evvovia.thermotrackMobileEdition.R;

import ds9490r.DS9490R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that the phone and its user play: runtime permissions granted, background tasks
 * run as they are queued, and reading what a dialog shows.
 */
public class Host {

	public static final String PACKAGE = "com.evvovia.thermotrackMobileEdition";

	public static Application prepare() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted up front so that no test stops at a runtime permission prompt unless it denies
		// one itself.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
		// Each AsyncTask background step runs at once on the calling thread. Its results are
		// posted to the main looper and run by idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return app;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The main screen, as the launcher starts it. */
	public static IButtonReaderActivity main() {
		// setup() takes the activity through create, start and resume. Each call builds a new
		// activity, so it reads the preferences current at that moment.
		return Robolectric.buildActivity(IButtonReaderActivity.class).setup().get();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses a view, then lets the tasks it starts run to their end. */
	public static void press(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Answers the dialog shown last with its OK button. */
	public static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks the unit of the prompt shown last. */
	public static void unit(int position) {
		((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner)).setSelection(position);
	}

	/** Types into the prompt shown last, then answers OK. */
	public static void type(String input) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextDialogUserInput)).setText(input);
		ok();
	}

	/** Clicks a preference of a settings or mission screen. */
	public static void choose(PreferenceActivity screen, String key) {
		Preference preference = screen.findPreference(key);
		// Calls the listener directly instead of clicking, so a preference without a click
		// listener throws NullPointerException here.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		idle();
	}

	/** Chooses a preference and types its value into the prompt. */
	public static void enter(PreferenceActivity screen, String key, String value) {
		choose(screen, key);
		type(value);
	}

	public static String summary(PreferenceActivity screen, String key) {
		return screen.findPreference(key).getSummary().toString();
	}

	public static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Stores the stand-in adapter's serial as approved, as the app's approval path does. */
	public static void approveAdapter() {
		String serial = Buttons.printed(DS9490R.ID_CHIP);
		// The trailing ";" is part of the stored value. Clearing the first-run flag keeps the main
		// screen from opening Settings.
		prefs().edit().putString("pref_snadapt", serial + ";").putBoolean("pref_first_time_run", false).commit();
	}

	/** The text of the dialog shown last, or null. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		// Dialogs with the app's own layout show their text in textView1. Plain AlertDialogs fall
		// back to their message.
		TextView text = dialog.findViewById(R.id.textView1);
		if (text != null) {
			return text.getText().toString();
		}
		CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
		return message == null ? null : message.toString();
	}
}
