/*
 * Reads buttons through the main and Download screens and checks the summary dialog, the alarm
 * indicator, the results line, the CSV file and what reaches a local Portal. prepare plugs and
 * approves the adapter, starts the Portal and points the other-destination preference at its URL,
 * so downloads go there unless a test changes the destination. The Portal is stopped after each
 * test.
 */
package activities;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvovia.thermotrackMobileEdition.R;

import ds9490r.DS9490R;
import ds9490r.OneWireButton;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a button: read alarms, download and upload, the Download screen. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {

	private Application app;
	private Portal portal;

	@Before
	public void prepare() throws Exception {
		app = Host.prepare();
		DS9490R.plug(true);
		Host.approveAdapter();
		portal = new Portal();
		Host.prefs().edit().putString("pref_destination", "another destination")
				.putString("pref_another_destination", portal.url()).putString("pref_idCompany", "ACME").commit();
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/**
	 * Turns a raw 8-bit humidity byte into percent, as the summaries are expected to: 150 gives
	 * (2.941 - 0.958) / 0.0307, about 64.6.
	 */
	private static double rh(int hrh) {
		return (hrh * 5.02 / 256 - 0.958) / 0.0307;
	}

	/**
	 * Identifies the alarm colour by the drawable resource the indicator image was created from.
	 */
	private static int indicator(IButtonReaderActivity main) {
		return shadowOf(((ImageView) main.findViewById(R.id.alarmIndicator)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void readAlarmsDs1921() {
		// Readings 20, 31, 32, 20 and -1 against 0 to 30 give a minimum of -1.0, a maximum of 32.0
		// and an average of 102 / 5 = 20.4, with the last alarm at the fifth sample, 40 minutes
		// after start.
		OneWireButton button = Buttons.ds1921(0, 30, 10, "12345678??0002!!0003!!1!!0!!1!!hello}}", 20, 31, 32, 20, -1);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		String summary = Host.dialogText();
		assertTrue(summary, summary.startsWith("S/N : " + Buttons.printed(button) + "\n\n"));
		assertTrue(summary, summary.contains(" : -1.0\u00b0C\n") && summary.contains(" : 32.0\u00b0C\n")
				&& summary.contains(" : 20.4\u00b0C\n") && summary.contains(" : 2026-12-01 08:40:00 -1.0\u00b0C"));
		assertEquals(main.getString(R.string.alarm_orange), Host.text(main, R.id.results));
		assertEquals(R.drawable.alarm_orange, indicator(main));

		// Raising the fourth sample to 32 makes the high excursion three samples long instead of
		// two, and that turns the orange result red.
		Buttons.put(button, 0x1003, (32 + 40) * 2);
		Host.press(main, R.id.alarmButton);
		assertEquals(R.drawable.alarm_red, indicator(main));
	}

	@Test
	public void readAlarmsDs1922AndDs1923() {
		// DS1922L: 20 to 30 degrees, delays 120 s low and 60 s high; two samples of a minute above
		OneWireButton ds1922 = Buttons.ds1922(0x40, 122, 142, 0, 0, "22L??0120!!0060!!0!!0!!1!!x}}", 122, 162, 162, 122);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		// Raw 162 reads 162 / 2 - 41 = 40.0 °C.
		assertEquals(R.drawable.alarm_red, indicator(main));
		assertTrue(Host.dialogText().contains(" : 40.0\u00b0C\n"));
		DS9490R.bus.remove(ds1922);

		// A second DS1922 whose samples 20, 24 and 29 °C stay within its thresholds reads green.
		Buttons.ds1922(0x40, 122, 142, 0, 0, "22L??0120!!0060!!0!!0!!1!!x}}", 122, 130, 140);
		Host.press(main, R.id.alarmButton);
		assertEquals(R.drawable.alarm_green, indicator(main));
		DS9490R.plug(true);

		// DS1923: temperatures inside, humidity above its high threshold for one minute of 120 s
		OneWireButton ds1923 = Buttons.ds1922(0x20, 82, 180, 60, 160, "\u007f0000!!0000!!0000!!0120!!0!!0!!1!!y}}",
				122, 150, 124, 170, 126, 150);
		Host.press(main, R.id.alarmButton);
		String summary = Host.dialogText();
		assertTrue(summary, summary.startsWith("S/N : " + Buttons.printed(ds1923)));
		// The minimum line pairs the lowest temperature with the lowest humidity and the maximum
		// line the highest with the highest, though 22.0 °C and humidity 170 come from different
		// samples.
		assertTrue(summary, summary.contains(" : 20.0\u00b0C/" + rh(150) + "%\n")
				&& summary.contains(" : 22.0\u00b0C/" + rh(170) + "%\n")
				&& summary.contains("2026-12-01 08:02:00 22.0\u00b0C/" + rh(150) + "%"));
		assertEquals(R.drawable.alarm_orange, indicator(main));
	}

	@Test
	public void readAlarmsWhenTheMemoryTextHoldsNoDelays() {
		// delay fields that are not numbers count as no delay
		Buttons.ds1921(0, 30, 10, "Why?? OK!!!!", 20, 31, 20);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		// With no delays, a single sample of 31 above 30 is enough for red, while the DS1923's
		// humidity excursion reads orange.
		assertEquals(R.drawable.alarm_red, indicator(main));
		DS9490R.plug(true);

		Buttons.ds1922(0x20, 82, 180, 60, 160, "\u007f!!!!!!!!y}}", 122, 150, 124, 170);
		Host.press(main, R.id.alarmButton);
		assertEquals(R.drawable.alarm_orange, indicator(main));
	}

	@Test
	public void noSampleAndReadingProblem() {
		OneWireButton empty = Buttons.ds1921(0, 30, 10, "??0!!0!!}}");
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.alarmButton);
		assertEquals(main.getString(R.string.no_sample), Host.text(main, R.id.results));
		DS9490R.bus.remove(empty);

		// -40 °C is stored as raw 0, and such a log makes download show the reading-problem dialog
		// and upload nothing.
		Buttons.ds1921(0, 30, 10, "??0!!0!!}}", 20, -40, 20);
		Host.press(main, R.id.downloadButton);
		assertEquals(main.getString(R.string.pb_a_la_lecture_1) + "\n" + main.getString(R.string.pb_a_la_lecture_2),
				Host.dialogText());
		assertEquals(0, portal.uploads.size());
	}

	@Test
	public void downloadUploadsToTheDestination() {
		OneWireButton button = Buttons.ds1921(0, 30, 10, "??0!!0!!hello}}", 20, 21.5);
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.downloadButton);
		assertEquals(main.getString(R.string.data_sent), Host.text(main, R.id.results));
		// One upload is expected, carrying the company id from prepare, the printed ROM id, the
		// model name and the second sample of 21.5 °C ten minutes after start; no local file
		// remains once it is sent.
		assertEquals(1, portal.uploads.size());
		String xml = portal.uploads.get(0);
		assertTrue(xml, xml.contains("<idcompany>ACME</idcompany>") && xml.contains("<romcode>" + Buttons.printed(button))
				&& xml.contains("<devicename>DS1921G</devicename>")
				&& xml.contains("<entry><time>2026-12-01T08:10:00</time><temp>21.5</temp></entry>"));
		assertTrue(xml, xml.contains("<uploadtime>" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "T"));
		assertEquals(0, app.fileList().length);
	}

	@Test
	public void downloadWithNoDestinationKeepsTheFile() {
		Buttons.ds1921(0, 30, 10, "??0!!0!!}}", 20, 21);
		// An empty destination keeps the download as one file in the app's files directory.
		Host.prefs().edit().putString("pref_destination", "").commit();
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.downloadButton);
		assertEquals(main.getString(R.string.data_not_sent), Host.text(main, R.id.results));
		assertEquals(1, app.fileList().length);
	}

	@Test
	public void downloadOfflineKeepsTheFileUntilResume() {
		Buttons.ds1921(0, 30, 10, "??0!!0!!}}", 20, 21);
		ActivityController<IButtonReaderActivity> controller = Robolectric.buildActivity(IButtonReaderActivity.class).setup();
		IButtonReaderActivity main = controller.get();
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, both downloads are stored and the counter shows 2.
		shadowOf(network).setActiveNetworkInfo(null);
		Host.press(main, R.id.downloadButton);
		Host.press(main, R.id.downloadButton);
		assertEquals(main.getString(R.string.data_saved), Host.text(main, R.id.results));
		assertEquals("Files to upload: 2", Host.text(main, R.id.files_saved_counter));

		shadowOf(network).setActiveNetworkInfo(online);
		// With refuse at 1, the first resume leaves one file and the second resume sends it, for
		// two uploads in all.
		portal.refuse = 1;
		controller.pause().resume();
		Host.idle();
		assertEquals("Files to upload: 1", Host.text(main, R.id.files_saved_counter));
		controller.pause().resume();
		Host.idle();
		assertEquals(2, portal.uploads.size());
		assertEquals("Files to upload: 0", Host.text(main, R.id.files_saved_counter));
	}

	@Test
	public void downloadToCsvWithPdfRecipient() throws Exception {
		OneWireButton button = Buttons.ds1921(0, 30, 10, "??0!!0!!my text}}", 20, 21);
		Host.prefs().edit().putString("pref_destination", "csv").putString("pref_pdfvalue", "Vrai")
				.putString("pref_mailpdf", "copy@mail.example").commit();
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.downloadButton);
		// The recipient prompt opens filled with pref_mailpdf; the typed address becomes the PDF
		// recipient and the preference's address the copy in the stored XML, while Data.csv gets
		// the ROM id, the memory text and one line per sample.
		assertEquals("copy@mail.example", ((EditText) ShadowDialog.getLatestDialog()
				.findViewById(R.id.editTextDialogUserInput)).getText().toString());
		Host.type("boss@mail.example");
		File csv = new File(app.getExternalFilesDir(null), "Data.csv");
		assertEquals("SN : " + Buttons.printed(button) + "\nNVRAM : my text\n2026-12-01 08:00:00;20.0\n"
				+ "2026-12-01 08:10:00;21.0\n", new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.mailButtoncsvcolored).getVisibility());
		String xml = new String(Files.readAllBytes(new File(app.getFilesDir(), app.fileList()[0]).toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<destinatairePDF>boss@mail.example</destinatairePDF><ccPDF>copy@mail.example</ccPDF>"));
	}

	@Test
	public void downloadGoesOnWhenDataCsvCannotBeOpened() {
		Buttons.ds1921(0, 30, 10, "??0!!0!!}}", 20, 21);
		Host.prefs().edit().putString("pref_destination", "csv").commit();
		// A directory named Data.csv cannot be opened as the CSV file, yet the download still ends
		// with its summary dialog.
		new File(app.getExternalFilesDir(null), "Data.csv").mkdir();
		IButtonReaderActivity main = Host.main();
		Host.press(main, R.id.downloadButton);
		assertTrue(Host.dialogText().startsWith("S/N : "));
	}

	@Test
	public void downloadScreen() throws Exception {
		// Two DS1923 samples, 20.0 °C with humidity 150 and 21.0 °C with 170, give the minimum,
		// maximum and last lines, and the last one also ends Data.csv; Send then opens a chooser.
		Buttons.ds1922(0x20, 82, 180, 60, 160, "\u007f0!!0!!0!!0!!0!!0!!1!!z}}", 122, 150, 124, 170);
		Download screen = Robolectric.buildActivity(Download.class).setup().get();
		Host.press(screen, R.id.d_downloadButton);
		assertEquals("20.0 - " + rh(150), Host.text(screen, R.id.download_min));
		assertEquals("21.0 - " + rh(170), Host.text(screen, R.id.download_max));
		assertEquals("2026-12-01T08:01:00 21.0 - " + rh(170), Host.text(screen, R.id.download_last));
		String csv = new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "Data.csv").toPath()), "UTF-8");
		assertTrue(csv, csv.endsWith("2026-12-01 08:01:00;21.0;" + rh(170) + "\n"));
		Host.press(screen, R.id.d_send);
		assertEquals(android.content.Intent.ACTION_CHOOSER, Host.started(screen).getAction());
	}
}
