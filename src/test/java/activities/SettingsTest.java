/*
 * Robolectric tests of the Settings activity. Each test runs Host.prepare() and then builds a
 * fresh activity. It changes preferences directly and checks the summaries shown and the values
 * stored in shared preferences. It also checks the toasts from onBackPressed and which activity
 * gets started.
 */
package activities;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.evvovia.thermotrackMobileEdition.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Settings settings;

	@Before
	public void open() throws Exception {
		Host.prepare();
		// setup() takes the activity through create, start and resume, so its preferences exist
		// before findPreference is called.
		settings = Robolectric.buildActivity(Settings.class).setup().get();
	}

	@Test
	public void choicesShowAndStore() {
		ListPreference destination = (ListPreference) settings.findPreference("pref_destination");
		destination.setValue("csv");
		assertEquals("CSV", destination.getSummary().toString());

		// After choosing the other destination, the test expects the URL given to Host.type to be
		// stored under pref_another_destination and also shown as the summary.
		destination.setValue("another destination");
		Host.type("http://127.0.0.1:8080/upload");
		assertEquals("http://127.0.0.1:8080/upload", Host.prefs().getString("pref_another_destination", ""));
		assertEquals("http://127.0.0.1:8080/upload", destination.getSummary().toString());

		CheckBoxPreference pdf = (CheckBoxPreference) settings.findPreference("pref_pdf");
		pdf.setChecked(true);
		// The checkbox state is expected to be mirrored as the strings Vrai/Faux in a separate
		// string preference.
		assertEquals("Vrai", Host.prefs().getString("pref_pdfvalue", ""));
		pdf.setChecked(false);
		assertEquals("Faux", Host.prefs().getString("pref_pdfvalue", ""));

		ListPreference language = (ListPreference) settings.findPreference("pref_language");
		language.setValue("Japanese");
		assertEquals("Japanese", language.getSummary().toString());
	}

	@Test
	public void backNeedsDestinationAndCompanyId() {
		// Back is refused one missing setting at a time: first the destination, then the company
		// id, each with its own toast.
		settings.onBackPressed();
		assertEquals(settings.getString(R.string.warning_pref_destination), ShadowToast.getTextOfLatestToast());
		((ListPreference) settings.findPreference("pref_destination")).setValue("csv");
		settings.onBackPressed();
		assertEquals(settings.getString(R.string.warning_pref_idCompany), ShadowToast.getTextOfLatestToast());
		EditTextPreference company = (EditTextPreference) settings.findPreference("pref_idCompany");
		// An id made only of spaces must count as missing, so back starts no activity.
		company.setText("   ");
		settings.onBackPressed();
		assertNull(Host.started(settings));
		company.setText("ACME");
		settings.onBackPressed();
		assertEquals(IButtonReaderActivity.class.getName(), Host.started(settings).getComponent().getClassName());
	}

	@Test
	public void homeButton() {
		// The button must open the same screen as a successful back.
		Host.press(settings, R.id.button);
		assertEquals(IButtonReaderActivity.class.getName(), Host.started(settings).getComponent().getClassName());
	}
}
