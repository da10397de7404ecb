/*
 * Checks how the controller orders and converts logged samples by filling a button's memory,
 * pressing the alarm button and matching the summary dialog's text.
 */
package activities;

import com.evvovia.thermotrackMobileEdition.R;

import ds9490r.DS9490R;
import ds9490r.OneWireButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** How the controller lays the logged samples out: rollover order and the 16-bit formats. */
@RunWith(RobolectricTestRunner.class)
public class DatalogTest {

	@Before
	public void prepare() throws Exception {
		Host.prepare();
		DS9490R.plug(true);
		Host.approveAdapter();
	}

	@Test
	public void ds1921RolloverKeepsTheLast2048InTimeOrder() {
		OneWireButton button = Buttons.ds1921(-40, 85, 1, "??0!!0!!}}");
		// 0x08 at 0x20E is the bit the DS1921 mission screen sets when rollover is checked; a
		// count of 2050 over 2048 slots puts the newest sample, number 2049, in slot 1.
		Buttons.put(button, 0x20E, 0x08);
		Buttons.put(button, 0x21A, 2050 & 0xFF, 2050 >> 8);
		for (int i = 0; i < 2048; i++) {
			Buttons.put(button, 0x1000 + i, 120);
		}
		// A raw DS1921 value v reads v / 2 - 40, so 130 is 25.0 °C and 100 is 10.0 °C.
		Buttons.put(button, 0x1002, 100);
		Buttons.put(button, 0x1001, 130);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		String summary = Host.dialogText();
		assertTrue(summary, summary.contains(" : 10.0\u00b0C\n") && summary.contains(" : 25.0\u00b0C\n")
				&& summary.contains(" : 2026-12-02 18:09:00 25.0\u00b0C"));
	}

	@Test
	public void ds1923SixteenBitTemperatureAndHumidity() {
		OneWireButton button = Buttons.ds1922(0x20, 0, 255, 0, 255, "\u007f0!!0!!0!!0!!0!!0!!1!!}}",
				0x52, 0x80, 0x80, 0x40);
		Buttons.put(button, 0x213, 0x0F);
		// With a count of 1 the four log bytes form one entry: (82 * 256 + 128) / 512 - 41 gives
		// 0.25 °C.
		Buttons.put(button, 0x220, 1, 0, 0, 1);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		double rh = ((128 * 256 + 64) / 16 * 5.02 / 4096 - 0.958) / 0.0307;
		String summary = Host.dialogText();
		assertTrue(summary, summary.contains(" : 2026-12-01 08:00:00 0.25\u00b0C/" + rh + "%"));
	}
}
