package activities;

import android.widget.TextView;
import ds9490r.DS9490R;
import ds9490r.OneWireButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.evvovia.thermotrackMobileEdition.R;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void alarm() throws Exception {
		Host.prepare();
		DS9490R.plug(true);
		Host.approveAdapter();
		OneWireButton b = new OneWireButton(0x21, 0x42);
		DS9490R.bus.add(b);
		IButtonReaderActivity a = Robolectric.buildActivity(IButtonReaderActivity.class).setup().get();
		System.out.println("RESULT0 " + ((TextView) a.findViewById(R.id.results)).getText() + " | " + ((TextView) a.findViewById(R.id.files_saved_counter)).getText());
		a.findViewById(R.id.alarmButton).performClick();
		Host.idle();
		System.out.println("RESULT1 " + ((TextView) a.findViewById(R.id.results)).getText() + " | " + Host.dialogText());
		a.findViewById(R.id.missionButton).performClick();
		Host.idle();
		System.out.println("RESULT2 " + ((TextView) a.findViewById(R.id.results)).getText() + " | " + org.robolectric.Shadows.shadowOf(a).getNextStartedActivity());
	}
}
