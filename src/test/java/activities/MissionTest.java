/*
 * Programs buttons on the DS9490R bus through the mission screens, relaunch and stop, then checks
 * the bytes the app wrote into their memory. prepare plugs and approves the adapter, and each test
 * adds a button, opens the matching screen from the main screen, enters values through the Host
 * prompts and sends. send expects the finished dialog and a return to the main screen. The
 * assertions then read the memory text, thresholds, rates and control bits at fixed addresses.
 */
package activities;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.evvovia.thermotrackMobileEdition.R;

import ds9490r.DS9490R;
import ds9490r.OneWireButton;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Programming a button: the mission screens, relaunch and stop. */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {

	@Before
	public void prepare() throws Exception {
		Host.prepare();
		DS9490R.plug(true);
		Host.approveAdapter();
	}

	/**
	 * Reads the first length bytes as characters, masking each to 0 to 255 so that bytes above 127
	 * keep their value.
	 */
	private static String text(OneWireButton button, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append((char) (button.memory[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Packs a two-digit value as BCD, so 47 becomes 4 << 4 | 7 = 0x47.
	 */
	private static int bcd(int value) {
		return value / 10 << 4 | value % 10;
	}

	/** Opens the button's mission screen the way the user does, from the main screen. */
	private static <T extends PreferenceActivity> T open(Class<T> screen) {
		// The mission button must start the screen class that fits the button on the bus; the
		// screen is then built directly, because the recorded intent is only inspected.
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.missionButton);
		assertEquals(screen.getName(), Host.started(main).getComponent().getClassName());
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static void send(PreferenceActivity screen) {
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_fini), Host.dialogText());
		Host.ok();
		assertEquals(IButtonReaderActivity.class.getName(), Host.started(screen).getComponent().getClassName());
	}

	private static OneWireButton programDs1921() {
		OneWireButton button = Buttons.on(0x21, 0);
		missionDS1921 screen = open(missionDS1921.class);
		Host.enter(screen, "pref_samplerate", "10");
		Host.enter(screen, "pref_highlevel", "30");
		Host.enter(screen, "pref_lowlevel", "-5");
		Host.enter(screen, "pref_highleveltempo", "20");
		Host.enter(screen, "pref_lowleveltempo", "30");
		Host.enter(screen, "pref_cab", "15");
		Host.enter(screen, "pref_NVRAM", "Hello");
		((CheckBoxPreference) screen.findPreference("pref_rollover")).setChecked(true);
		send(screen);
		return button;
	}

	@Test
	public void ds1921Mission() {
		OneWireButton button = programDs1921();
		// Thresholds are stored as (t + 40) * 2, so -5 gives 70 and 30 gives 140, which is read
		// masked because it is negative as a byte. 10 is the rate, 15 the start delay, 0x08 the
		// rollover bit, and 0x20 the bit that stopping clears.
		assertEquals("12345678??0003!!0002!!1!!15!!1!!Hello}}", text(button, 39));
		assertEquals(70, button.memory[0x20B]);
		assertEquals(140, button.memory[0x20C] & 0xFF);
		assertEquals(10, button.memory[0x20D]);
		assertEquals(0x08, button.memory[0x20E] & 0x88);
		assertEquals(15, button.memory[0x212]);
		assertEquals(0x20, button.memory[0x214] & 0x20);
		assertEquals(bcd(Calendar.getInstance().get(Calendar.YEAR) % 100), button.memory[0x206] & 0xFF);
	}

	@Test
	public void ds1922Mission() {
		OneWireButton button = Buttons.on(0x41, 0x60);
		missionDS1922 screen = open(missionDS1922.class);
		// The rate and resolution prompts carry a unit spinner, and position 0 is picked for both
		// before typing or answering OK.
		Host.choose(screen, "pref_samplerate");
		Host.unit(0);
		Host.type("30");
		Host.choose(screen, "pref_resolution");
		Host.unit(0);
		Host.ok();
		Host.enter(screen, "pref_highlevel", "50");
		Host.enter(screen, "pref_lowlevel", "10");
		Host.enter(screen, "pref_highleveltempo", "60");
		Host.enter(screen, "pref_lowleveltempo", "90");
		((CheckBoxPreference) screen.findPreference("pref_suta")).setChecked(true);
		Host.enter(screen, "pref_NVRAM", "Line 1\nLine 2");
		send(screen);
		assertEquals("22T??0090!!0060!!1!!0!!1!!Line 1!RC!Line 2}}", text(button, 44));
		// The rate 30 lands at 0x206; on this model the thresholds 10 and 50 become 22 and 102,
		// two raw steps per degree.
		assertEquals(30, button.memory[0x206]);
		assertEquals(22, button.memory[0x208]);
		assertEquals(102, button.memory[0x209]);
		assertEquals(3, button.memory[0x210]);
		assertEquals(0x03, button.memory[0x212]);
		assertEquals(0x25, button.memory[0x213]);
		assertEquals(0x02, button.memory[0x215] & 0x0A);

		// Each further model, sent with only its defaults, must write 2 low and 252 high; the
		// adapter is plugged again first so that the new button is the one read.
		int[][] variants = {{0x40, 252, 2}, {0x80, 252, 2}};
		for (int[] variant : variants) {
			DS9490R.plug(true);
			button = Buttons.on(0x41, variant[0]);
			send(open(missionDS1922.class));
			assertEquals(variant[1], button.memory[0x209] & 0xFF);
			assertEquals(variant[2], button.memory[0x208]);
		}
	}

	@Test
	public void ds1923Mission() {
		OneWireButton button = Buttons.on(0x41, 0x20);
		// These preset bytes must survive, because pref_synchro is unchecked before sending.
		Buttons.put(button, 0x200, 0x11, 0x22, 0x09);
		missionDS1923 screen = open(missionDS1923.class);
		Host.enter(screen, "pref_samplerate", "2");
		Host.enter(screen, "pref_highlevel", "40");
		Host.enter(screen, "pref_lowlevel", "0");
		Host.enter(screen, "pref_highlevelhum", "80");
		Host.enter(screen, "pref_lowlevelhum", "20");
		Host.enter(screen, "pref_highleveltempo", "4");
		Host.enter(screen, "pref_highleveltempohum", "2");
		Host.choose(screen, "pref_resolutionhum");
		Host.unit(0);
		Host.ok();
		((CheckBoxPreference) screen.findPreference("pref_synchro")).setChecked(false);
		send(screen);
		assertEquals("\u007f0000!!0240!!0000!!0120!!0!!0!!1!!}}", text(button, 36));
		// Temperatures 0 and 40 become (t + 41) * 2 = 82 and 162; the humidity thresholds 20 and
		// 80 are written as 80 and 174.
		assertEquals(0x11, button.memory[0x200]);
		assertEquals(2, button.memory[0x206]);
		assertEquals(82, button.memory[0x208]);
		assertEquals(162, button.memory[0x209] & 0xFF);
		assertEquals(80, button.memory[0x20A]);
		assertEquals(174, button.memory[0x20B] & 0xFF);
		assertEquals(3, button.memory[0x211]);
		assertEquals(0x01, button.memory[0x212]);
		assertEquals(0x0B, button.memory[0x213]);
		assertEquals(0x02, button.memory[0x215] & 0x02);
	}

	@Test
	public void wrongButtonForTheScreen() {
		OneWireButton ds1921 = Buttons.on(0x21, 0);
		missionDS1922 ds1922Screen = Robolectric.buildActivity(missionDS1922.class).setup().get();
		Host.press(ds1922Screen, R.id.button);
		assertEquals(ds1922Screen.getString(R.string.m_pbmauvaisbutton), Host.dialogText());
		missionDS1923 ds1923Screen = Robolectric.buildActivity(missionDS1923.class).setup().get();
		Host.press(ds1923Screen, R.id.button);
		assertEquals(ds1923Screen.getString(R.string.m_pbmauvaisbutton), Host.dialogText());
		assertEquals(0, ds1921.memory[0x20D] | ds1921.memory[0]);

		// Starts over with a freshly plugged adapter so that only the DS1922 is found.
		DS9490R.plug(true);
		OneWireButton ds1922 = Buttons.on(0x41, 0x40);
		missionDS1921 ds1921Screen = Robolectric.buildActivity(missionDS1921.class).setup().get();
		Host.press(ds1921Screen, R.id.button);
		assertEquals(ds1921Screen.getString(R.string.m_pbmauvaisbutton), Host.dialogText());
		assertEquals(0, ds1922.memory[0x206] | ds1922.memory[0]);
	}

	@Test
	public void relaunchKeepsTheSettings() {
		// Relaunch must start a new mission that keeps the stored thresholds, rate, resolution
		// byte and memory text, while the sample count at 0x220 goes back to 0.
		OneWireButton button = Buttons.ds1922(0x40, 122, 142, 0, 0, "22L??0120!!0060!!0!!0!!1!!x}}", 122, 130);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.relaunchButton);
		assertEquals(main.getString(R.string.new_mission_is_set), Host.text(main, R.id.results));
		assertEquals(0x02, button.memory[0x215] & 0x02);
		assertEquals(0, button.memory[0x220]);
		assertEquals(1, button.memory[0x206]);
		assertEquals(122, button.memory[0x208]);
		assertEquals(142, button.memory[0x209] & 0xFF);
		assertEquals(0x01, button.memory[0x213]);
		assertEquals("22L??0120!!0060!!0!!0!!1!!x}}", text(button, 29));
	}

	/** The user takes the button off as the given background task of a press starts. */
	private static void takeOffAt(OneWireButton button, int task) {
		// Counts the background tasks handed to the executor and removes the button just before
		// the chosen one runs; it replaces the direct executor from Host.prepare for the rest of
		// the test.
		int[] started = {0};
		ShadowPausedAsyncTask.overrideExecutor(runnable -> {
			if (++started[0] == task) {
				DS9490R.bus.remove(button);
			}
			runnable.run();
		});
	}

	@Test
	public void missionNotSetWhenTheButtonIsTakenOff() {
		OneWireButton button = Buttons.on(0x21, 0);
		missionDS1921 screen = open(missionDS1921.class);
		// Taking the button off as the fifth task of a send starts gives the not-working dialog;
		// cutting relaunch at its sixth task puts the same message in the results line.
		takeOffAt(button, 5);
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.button_is_not_working), Host.dialogText());

		button = Buttons.ds1922(0x40, 122, 142, 0, 0, "22L??0120!!0060!!0!!0!!1!!x}}", 122, 130);
		IButtonReaderActivity main = Host.main();
		takeOffAt(button, 6);
		Host.press(main, R.id.relaunchButton);
		assertEquals(main.getString(R.string.button_is_not_working), Host.text(main, R.id.results));
	}

	@Test
	public void stopEndsTheMission() {
		OneWireButton button = Buttons.ds1921(0, 30, 10, "??0!!0!!}}", 20);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.stopButton);
		assertEquals(main.getString(R.string.stopped_button), Host.text(main, R.id.results));
		assertEquals(0, button.memory[0x214] & 0x20);
	}

	@Test
	public void downloadAfterMission() throws Exception {
		OneWireButton button = programDs1921();
		// Gives the programmed button two samples; raw 101 reads 101 / 2 - 40 = 10.5 °C and must
		// reach the upload next to the rate, start delay and thresholds from programDs1921.
		Buttons.put(button, 0x21A, 2);
		Buttons.put(button, 0x1000, 100, 101);
		Portal portal = new Portal();
		Host.prefs().edit().putString("pref_destination", "another destination")
				.putString("pref_another_destination", portal.url()).commit();
		Host.press(Host.main(), R.id.downloadButton);
		portal.stop();
		String xml = portal.uploads.get(0);
		assertTrue(xml, xml.contains("<minutesbetweenconversions>10_Min</minutesbetweenconversions>")
				&& xml.contains("<startdelay>15_Min</startdelay>") && xml.contains("<threshold>-5.000</threshold>")
				&& xml.contains("<threshold>30.000</threshold>") && xml.contains("<temp>10.5</temp>"));
	}
}
