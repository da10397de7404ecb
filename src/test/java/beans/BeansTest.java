/*
 * Robolectric tests of three bean rules: how SRAM takes alarm delays from the text of its raw
 * memory, which colour TempAlarmEvents chooses from alarm flags, and when MissionStatus reports a
 * rollover.
 */
package beans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.util.SparseIntArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of the beans that reading a button rests on. */
@RunWith(RobolectricTestRunner.class)
public class BeansTest {

	/**
	 * Puts each character of text into the raw memory at its own index, then runs the ASCII
	 * conversion and the delay parsing for the given device, in that order.
	 */
	private static SRAM sram(String text, String device) {
		SRAM sram = new SRAM();
		SparseIntArray raw = new SparseIntArray();
		for (int i = 0; i < text.length(); i++) {
			raw.put(i, text.charAt(i));
		}
		sram.setSramRaw(raw);
		sram.setSramASCII();
		sram.initTempos(device);
		return sram;
	}

	@Test
	public void alarmDelaysFromTheMemoryText() {
		// For DS1921G, the two numbers after the ?? marker are expected as delays: 0003 gives 3
		// and 0012 gives 12.
		SRAM ds1921 = sram("12345678??0003!!0012!!1!!0!!1!!text}}", "DS1921G");
		assertEquals(3, ds1921.getTempoBasse());
		assertEquals(12, ds1921.getTempoHaute());
		// The DS1923 text starts with 0x7F, and its fourth field, 0240, is expected as the high
		// humidity delay.
		SRAM ds1923 = sram("\u007f0060!!0120!!0180!!0240!!0!!0!!1!!}}", "DS1923");
		assertEquals(60, ds1923.getTempoBasse());
		assertEquals(240, ds1923.getTempoHauteHum());
		// Text that does not fit the device's layout gives 0 for both delays instead of failing.
		SRAM tooLong = sram("??123456!!1!!", "DS1922L");
		assertEquals(0, tooLong.getTempoBasse());
		assertEquals(0, tooLong.getTempoHaute());
		SRAM blank = sram("\u00ff\u00ff\u00ff", "DS1921G");
		assertEquals(0, blank.getTempoHaute());
	}

	@Test
	public void indicatorColours() {
		// indicatorColor is static, so every instance shares it, and the test expects green right
		// after construction.
		TempAlarmEvents events = new TempAlarmEvents();
		assertEquals("green", TempAlarmEvents.indicatorColor);
		events.setIndicatorColor(true, true);
		assertEquals("red", TempAlarmEvents.indicatorColor);
		events.setIndicatorColor(false, true);
		assertEquals("orange", TempAlarmEvents.indicatorColor);
		// With four flags, the second and fourth together give orange, the second and third give
		// red, and all false returns to green.
		events.setIndicatorColor(false, true, false, true);
		assertEquals("orange", TempAlarmEvents.indicatorColor);
		events.setIndicatorColor(false, true, true, false);
		assertEquals("red", TempAlarmEvents.indicatorColor);
		events.setIndicatorColor(false, false, false, false);
		assertEquals("green", TempAlarmEvents.indicatorColor);
	}

	@Test
	public void rolloverOccursPastTheMemory() {
		MissionStatus status = new MissionStatus();
		status.setRolloverEnable(1);
		status.setMissionSamples(2048);
		status.setDeviceSamplesCounter(2048);
		assertFalse(status.isRolloverOccurred());
		// With rollover enabled, 2048 samples is not yet a rollover, but 2049 is.
		status.setMissionSamples(2049);
		status.setDeviceSamplesCounter(2049);
		assertTrue(status.isRolloverOccurred());
	}
}
