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
		Host.choose(screen, "pref_samplerate");
		Host.type("300");
		assertEquals("1 Mins", Host.summary(screen, "pref_samplerate"));
		Host.choose(screen, "pref_samplerate");
		Host.type("10");
		Host.choose(screen, "pref_samplerate");
		Host.type("");
		assertEquals("10 Mins", Host.summary(screen, "pref_samplerate"));
		Host.choose(screen, "pref_highlevel");
		Host.type("90");
		assertEquals("85 \u00b0C", Host.summary(screen, "pref_highlevel"));

		Host.choose(screen, "pref_highlevel");
		Host.type("-10");
		Host.choose(screen, "pref_lowlevel");
		Host.type("0");
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_pbtemp), Host.dialogText());

		Host.choose(screen, "pref_lowlevel");
		Host.type("-20");
		Host.choose(screen, "pref_highleveltempo");
		Host.type("15");
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_pbtempo), Host.dialogText());
	}

	@Test
	public void ds1922DelaysFollowTheRateUnit() {
		missionDS1922 screen = Robolectric.buildActivity(missionDS1922.class).setup().get();
		Host.choose(screen, "pref_lowleveltempo");
		Host.type("90");
		Host.choose(screen, "pref_samplerate");
		Host.type("60");
		assertEquals("90 Mins", Host.summary(screen, "pref_lowleveltempo"));
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_pbtempo), Host.dialogText());
	}

	@Test
	public void ds1923HumidityThresholds() {
		missionDS1923 screen = Robolectric.buildActivity(missionDS1923.class).setup().get();
		Host.choose(screen, "pref_highlevelhum");
		Host.type("120");
		assertEquals("100 %", Host.summary(screen, "pref_highlevelhum"));
		Host.choose(screen, "pref_highlevelhum");
		Host.type("20");
		Host.choose(screen, "pref_lowlevelhum");
		Host.type("30");
		Host.press(screen, R.id.button);
		assertEquals(screen.getString(R.string.m_pbhum), Host.dialogText());
	}
}
