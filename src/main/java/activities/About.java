/*
 * Shows a screen whose USBSN text view displays the static adapterSN string read from
 * IButtonReaderActivity. Its home button opens IButtonReaderActivity.
 */
package activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvovia.thermotrackMobileEdition.R;

public class About extends Activity {

    public TextView USBSN;
    private Button homeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        addListenerOnHomeButton();

        USBSN=(TextView) findViewById(R.id.USBSN);
        // The text is read once, at creation, so a later change to adapterSN appears only after
        // this screen is created again.
        USBSN.setText(IButtonReaderActivity.adapterSN);
    }

    private void addListenerOnHomeButton() {

        homeButton = (Button) findViewById(R.id.home);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the reader screen with a new explicit intent rather than finishing this
                // one.
                Intent intent = new Intent(getApplicationContext(), IButtonReaderActivity.class);
                startActivity(intent);
            }

        });
    }
}
