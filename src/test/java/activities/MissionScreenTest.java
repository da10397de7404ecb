/*
 * Enters values into the prompts of the three mission screens and checks how each summary bounds
 * them and which error dialog the send button shows when the settings do not fit together.
 */
package activities;

import com.evvovia.thermotrackMobileEdition.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The checks of the mission screens' dialogs, before anything reaches a button. */
@RunWith(RobolectricTestRunner.class)
public class MissionScreenTest {

	@Before
	public void prepare() throws Exception {
		Host.prepare();
	}

	@Test
	public void ds1921Checks() {
		missionDS1921 screen = Robolectric.buildActivity(missionDS1921.class).setup().get();
		// 300 is not kept and the summary reads 1 Mins, while an empty entry leaves the earlier 10
		// in place.
		Host.enter(screen, "pref_samplerate", "300");
		assertEquals("1 Mins", Host.summary(screen, "pref_samplerate"));
		Host.enter(screen, "pref_samplerate", "10");
		Host.enter(screen, "pref_samplerate", "");
		assertEquals("10 Mins", Host.summary(screen, "pref_samplerate"));
		Host.enter(screen, "pref_highlevel", "90");
		assertEquals("85 \u00b0C", Host.summary(screen, "pref_highlevel"));

		// A low threshold of 0 above a high of -10 gives the temperature error; once that is
		// corrected, a high-level delay of 15 at a rate of 10 gives the delay error.
		Host.enter(screen, "pref_highlevel", "-10");
		Host.enter(screen, "pref_lowlevel", "0");
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_pbtemp), Host.dialogText());

		Host.enter(screen, "pref_lowlevel", "-20");
		Host.enter(screen, "pref_highleveltempo", "15");
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_pbtempo), Host.dialogText());
	}

	@Test
	public void ds1922DelaysFollowTheRateUnit() {
		missionDS1922 screen = Robolectric.buildActivity(missionDS1922.class).setup().get();
		// The 90-minute delay still shows as 90 Mins after the rate becomes 60, yet sending
		// rejects it with the delay error.
		Host.enter(screen, "pref_lowleveltempo", "90");
		Host.enter(screen, "pref_samplerate", "60");
		assertEquals("90 Mins", Host.summary(screen, "pref_lowleveltempo"));
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_pbtempo), Host.dialogText());
	}

	@Test
	public void ds1923HumidityThresholds() {
		missionDS1923 screen = Robolectric.buildActivity(missionDS1923.class).setup().get();
		// 120 is shown as 100 %, and a low humidity threshold of 30 above a high of 20 gives the
		// humidity error.
		Host.enter(screen, "pref_highlevelhum", "120");
		assertEquals("100 %", Host.summary(screen, "pref_highlevelhum"));
		Host.enter(screen, "pref_highlevelhum", "20");
		Host.enter(screen, "pref_lowlevelhum", "30");
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_pbhum), Host.dialogText());
	}
}
