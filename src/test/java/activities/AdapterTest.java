/*
 * Robolectric tests that run the main screen against a simulated adapter and 1-Wire bus. DS9490R
 * plugs the adapter in, with or without permission, and Buttons.on puts a button with a family
 * code and a second value on its bus. Each test presses a screen button and checks the results
 * text, the dialog, or the activity that was started.
 */
package activities;

import android.net.ConnectivityManager;
import android.content.Context;

import com.evvovia.thermotrackMobileEdition.R;

import ds9490r.DS9490R;
import ds9490r.OneWireButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The adapter, the 1-Wire bus and the button's identity, through the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

	@Before
	public void prepare() throws Exception {
		// Every test starts from Host.prepare with the first-run flag set to false.
		Host.prepare();
		Host.prefs().edit().putBoolean("pref_first_time_run", false).commit();
	}

	@Test
	public void noAdapter() {
		// Approval without a plugged adapter: the press shows pbadapt and no controller is
		// created.
		Host.approveAdapter();
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.downloadButton);
		assertEquals(main.getString(R.string.pbadapt), Host.text(main, R.id.results));
		assertNull(main.getsUsbController());
	}

	@Test
	public void adapterNotApproved() {
		// Plugged but never approved: pbadapt, no dialog, and pref_snadapt stays empty.
		DS9490R.plug(true);
		Buttons.on(0x21, 0);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		assertEquals(main.getString(R.string.pbadapt), Host.text(main, R.id.results));
		assertNull(Host.dialogText());
		assertEquals("", Host.prefs().getString("pref_snadapt", ""));

		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the same press shows pbadaptinternet in a dialog instead.
		shadowOf(network).setActiveNetworkInfo(null);
		Host.press(main, R.id.alarmButton);
		assertEquals(main.getString(R.string.pbadaptinternet), Host.dialogText());
	}

	@Test
	public void buttonProblems() {
		DS9490R.plug(true);
		Host.approveAdapter();
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		// The checks run in sequence on one screen: an empty bus, then an unknown family 0x10.
		assertEquals(main.getString(R.string.no_button_detected), Host.text(main, R.id.results));

		OneWireButton unknown = Buttons.on(0x10, 0);
		Host.press(main, R.id.alarmButton);
		assertEquals(main.getString(R.string.error), Host.text(main, R.id.results));
		DS9490R.bus.remove(unknown);

		OneWireButton ds1921 = Buttons.on(0x21, 0);
		main.findViewById(R.id.alarmButton).performClick();
		// Two looper tasks run before the 0x21 button is removed, so it vanishes partway through
		// the read.
		shadowOf(main.getMainLooper()).runOneTask();
		shadowOf(main.getMainLooper()).runOneTask();
		DS9490R.bus.remove(ds1921);
		Host.idle();
		assertEquals(main.getString(R.string.button_is_not_working), Host.text(main, R.id.results));

		// A 0x41 button with second value 0x00 ends on the not-compatible message.
		Buttons.on(0x41, 0x00);
		Host.press(main, R.id.alarmButton);
		assertEquals(main.getString(R.string.button_is_not_working_compatible), Host.text(main, R.id.results));
	}

	@Test
	public void missionButtonOpensTheButtonsScreen() {
		DS9490R.plug(true);
		Host.approveAdapter();
		IButtonReaderActivity main = Host.main();
		// Second values 0x40, 0x60 and 0x80 open the DS1922 screen, and 0x20 opens the DS1923 one.
		int[][] buttons = {{0x21, 0}, {0x41, 0x40}, {0x41, 0x60}, {0x41, 0x80}, {0x41, 0x20}};
		Class<?>[] screens = {missionDS1921.class, missionDS1922.class, missionDS1922.class, missionDS1922.class,
				missionDS1923.class};
		// Only indexes 1 to 3, the DS1922 rows, are read; index 0 is never checked.
		String[] high = {"85 \u00b0C", "85 \u00b0C", "125 \u00b0C", "140 \u00b0C"};
		for (int i = 0; i < buttons.length; i++) {
			DS9490R.plug(true);
			Buttons.on(buttons[i][0], buttons[i][1]);
			Host.press(main, R.id.missionButton);
			assertEquals(screens[i].getName(), Host.started(main).getComponent().getClassName());
			if (screens[i] == missionDS1922.class) {
				missionDS1922 screen = Robolectric.buildActivity(missionDS1922.class).setup().get();
				assertEquals(high[i], Host.summary(screen, "pref_highlevel"));
			}
		}
	}

	@Test
	public void ds18b20Temperature() {
		DS9490R.plug(true);
		Host.approveAdapter();
		OneWireButton probe = Buttons.on(0x28, 0);
		IButtonReaderActivity main = Host.main();
		// Both values are exact in sixteenths of a degree, so the printed text has no rounding.
		probe.temperature = 21.5;
		Host.press(main, R.id.alarmButton);
		assertEquals("DS18B20 : 21.5 \u00b0C", Host.text(main, R.id.results));
		probe.temperature = -10.125;
		Host.press(main, R.id.alarmButton);
		assertEquals("DS18B20 : -10.125 \u00b0C", Host.text(main, R.id.results));
	}

	@Test
	public void aboutShowsTheAdapterSerial() {
		DS9490R.plug(true);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertEquals(Buttons.printed(DS9490R.ID_CHIP), Host.text(about, R.id.USBSN));
		// The family code comes last in the printed id, so characters 14 and 15 read "81".
		assertEquals("81", Host.text(about, R.id.USBSN).substring(14));
		Host.press(about, R.id.home);
		assertEquals(IButtonReaderActivity.class.getName(), Host.started(about).getComponent().getClassName());
	}

	@Test
	public void permissionAskedThenGranted() throws Exception {
		DS9490R.plug(false);
		Host.approveAdapter();
		Buttons.on(0x21, 0);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.missionButton);
		assertEquals(main.getString(R.string.pbadapt), Host.text(main, R.id.results));
		// Before grant the press shows pbadapt; after grant and idling, the same press opens the
		// DS1921 screen.
		DS9490R.grant();
		Host.idle();
		Host.press(main, R.id.missionButton);
		assertEquals(missionDS1921.class.getName(), Host.started(main).getComponent().getClassName());
	}
}
