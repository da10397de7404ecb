/*
 * Builds a settings screen from the preferences XML, where each summary mirrors the stored value.
 * A language change switches the locale at once, and choosing the "another destination" value
 * prompts for free text. The change listener is registered only between onResume and onPause, so
 * summaries and the prompt react only while the screen is in front. The custom destination and PDF
 * flag preferences are removed from the list but are still written to by this code. Back is
 * intercepted to require a destination and a non-blank company ID before returning to the reader
 * screen.
 */
package activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvovia.thermotrackMobileEdition.R;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keeps the looked-up preferences so the listener, the dialog and the back handler can update
     * them without searching again.
     */
    private EditTextPreference prefSnadapt;
    private ListPreference prefDestination;
    private ListPreference prefLang;
    private EditTextPreference prefIdCompany;
    private EditTextPreference prefAnotherDestination;

    private CheckBoxPreference prefpdf;
    private EditTextPreference prefmailpdf;
    private EditTextPreference prefpdfvalue;

    /**
     * Keys must match the preferences XML: findPreference returns null for an unknown key, and the
     * first use of that field would then fail.
     */
    public static final String KEY_PREF_SNADAPT="pref_snadapt";
    public static final String KEY_PREF_DESTINATION="pref_destination";
    public static final String KEY_PREF_LANGUAGE="pref_language";
    public static final String KEY_PREF_ID_COMPANY="pref_idCompany";
    public static final String KEY_PREF_ANOTHER_DESTINATION="pref_another_destination";
    public static final String KEY_PREF_PDF="pref_pdf";
    public static final String KEY_PREF_MAILPDF="pref_mailpdf";
    public static final String KEY_PREF_PDFVALUE="pref_pdfvalue";
    public static final String KEY_PREF_HOME_BUTTON="home_button";


    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        prefSnadapt=(EditTextPreference) findPreference(KEY_PREF_SNADAPT);
        prefDestination=(ListPreference) findPreference(KEY_PREF_DESTINATION);
        prefLang=(ListPreference) findPreference(KEY_PREF_LANGUAGE);
        prefIdCompany=(EditTextPreference) findPreference(KEY_PREF_ID_COMPANY);
        prefAnotherDestination=(EditTextPreference)findPreference(KEY_PREF_ANOTHER_DESTINATION);

        prefpdf=(CheckBoxPreference) findPreference(KEY_PREF_PDF);
        prefmailpdf=(EditTextPreference) findPreference(KEY_PREF_MAILPDF);
        prefpdfvalue=(EditTextPreference) findPreference(KEY_PREF_PDFVALUE);



        // Summaries are seeded from stored values because the listener only fires on later
        // changes; a missing key gives an empty summary.
        prefLang.setSummary(getPreferenceScreen().getSharedPreferences().getString(KEY_PREF_LANGUAGE, ""));
        prefIdCompany.setSummary(getPreferenceScreen().getSharedPreferences().getString(KEY_PREF_ID_COMPANY, ""));
        if(prefDestination.getEntry()!=null)
        {
            // Both the English and the French label of the "other" entry are checked, so the
            // custom text is shown in either language; any other entry shows its own label.
            if(prefDestination.getEntry().toString().equals("Other") || prefDestination.getEntry().toString().equals("Autre"))
            {
                prefDestination.setSummary(prefAnotherDestination.getText());
            }
            else
            {
                prefDestination.setSummary(prefDestination.getEntry());
            }
        }


        prefmailpdf.setSummary(getPreferenceScreen().getSharedPreferences().getString(KEY_PREF_MAILPDF, ""));


        // Removed only after the summary above has read prefAnotherDestination's text, so the
        // custom destination stays visible as a summary while neither hidden preference is listed.
        getPreferenceScreen().removePreference(prefAnotherDestination);
        getPreferenceScreen().removePreference(prefpdfvalue);


        // For a PreferenceActivity this layout needs a ListView with the id android:list to show
        // the preferences; its extra button returns to the reader screen.
        setContentView(R.layout.buttonhome);

        Button button=(Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), IButtonReaderActivity.class);
                startActivity(intent);
            }
        });

    }




    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // findPreference returns null for keys not on the screen, such as the two removed ones,
        // and null matches none of the instanceof branches below.
        Preference pref=findPreference(key);
        Log.i("SETTINGS",key);


        // A change to any checkbox copies prefpdf's state into prefpdfvalue as "Vrai" or "Faux".
        if(pref instanceof CheckBoxPreference){
            if(String.valueOf(prefpdf.isChecked())=="false")
            {
                Log.i("YD","Faux");
                prefpdfvalue.setText("Faux");
            }else
            {
                Log.i("YD","Vrai");
                prefpdfvalue.setText("Vrai");
            }

        }


        // A list change shows the chosen entry label as its summary, then the key decides any
        // extra handling.
        if(pref instanceof ListPreference)
        {
            ListPreference listPref=(ListPreference) pref;
            pref.setSummary(listPref.getEntry());
            if(key.equals(KEY_PREF_LANGUAGE))
            {
                String languageToLoad=getPreferenceScreen().getSharedPreferences().getString(key, "");
                Configuration config = new Configuration();
                Log.i("TESTTTT",languageToLoad);
                // The stored value picks the locale: "Français" gives French, "Japanese" gives
                // Japanese, and any other value, including empty, gives English;
                // updateConfiguration applies it to this app's resources.
                if(languageToLoad.equals("Français")){
                    config.locale = Locale.FRENCH;
                }else if(languageToLoad.equals("Japanese"))
                {
                    config.locale = Locale.JAPANESE;
                }
                else {
                    config.locale = Locale.ENGLISH;

                }
                getResources().updateConfiguration(config, null);
            }else if(key.equals(KEY_PREF_DESTINATION))
            {
                String destinationToLoad=getPreferenceScreen().getSharedPreferences().getString(key, "");
                // Only the "another destination" entry opens the text prompt.
                if(destinationToLoad.equals("another destination"))
                {
                    LayoutInflater li = LayoutInflater.from(Settings.this);
                    View promptsView = li.inflate(R.layout.prompts, null);

                    // The dialog is not cancelable, so only OK or Cancel closes it. OK shows the
                    // typed text as the destination summary and stores it in the hidden custom
                    // destination preference; Cancel changes neither.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Settings.this);

                    alertDialogBuilder.setView(promptsView);

                    final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

                    // set dialog buttons and title
                    alertDialogBuilder
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            // get user input and set it to result
                                            // edit text
                                            prefDestination.setSummary(userInput.getText());
                                            prefAnotherDestination.setText(userInput.getText().toString());

                                        }
                                    })
                            .setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {
                                            dialog.cancel();
                                        }
                                    }).setTitle(R.string.enter_your_destination);

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // show it
                    alertDialog.show();
                }
            }
        }else if(pref instanceof EditTextPreference)
        {
            // A text change shows the new text as its summary, for example the company ID or the
            // PDF mail address.
            EditTextPreference editTextPref=(EditTextPreference)pref;
            pref.setSummary(editTextPref.getText());

        }


    }



    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so changes made while the screen is hidden don't
        // reach this listener.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Back never calls super, so it closes nothing itself. With no destination, or a company ID
     * that is missing or blank, it only shows a warning and the user stays here; for example "   "
     * trims to length 0 and shows warning_pref_idCompany. When both are set, it starts the reader
     * screen.
     */
    @Override
    public void onBackPressed() {

        prefDestination=(ListPreference) findPreference(KEY_PREF_DESTINATION);
        prefLang=(ListPreference) findPreference(KEY_PREF_LANGUAGE);


        if(prefDestination.getEntry()==null)
        {
            Toast.makeText(getApplicationContext(), R.string.warning_pref_destination, Toast.LENGTH_SHORT).show();
        }else if(prefIdCompany.getText()==null)
        {
            Toast.makeText(getApplicationContext(), R.string.warning_pref_idCompany, Toast.LENGTH_SHORT).show();
        }else if(prefIdCompany.getText()!=null)
        {
            if(prefIdCompany.getText().toString().trim().length()==0)
            {
                Toast.makeText(getApplicationContext(), R.string.warning_pref_idCompany, Toast.LENGTH_SHORT).show();
            }else if(prefDestination.getEntry() != null && prefIdCompany.getText().toString().trim().length()>0)
            {
                Intent i = new Intent(getBaseContext(), IButtonReaderActivity.class);
                startActivity(i);
            }
        }
    }





}
