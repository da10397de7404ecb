/*
 * Sets up a mission for a temperature and humidity button from a preference screen, then writes it
 * to the button over USB. Each setting is held only as a preference summary string such as "5
 * Mins" or "85 %". Small dialogs edit these strings, and the mission click parses them back. That
 * click checks ranges and multiples, converts units, and fills the public static mis_ fields and a
 * packed NVRAM string. It then builds a UsbDS9490RController and starts a chain of AsyncTasks in
 * fixed order: init USB, read addresses, check recognition, check the button works, write the
 * mission, and return to IButtonReaderActivity.
 */
package activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvovia.thermotrackMobileEdition.R;

import java.util.ArrayList;
import java.util.List;

import usb.IUsbConnectionHandler;
import usb.L;
import usb.UsbDS9490RController;

public class missionDS1923 extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Sample rate sent with the mission. The mission click sets it to the entered number,
     * multiplied by 60 when the chosen unit is hours.
     */
    public static double mis_samplerate;
    /**
     * Unit tag paired with mis_samplerate: "_Sec" for seconds, and "_Min" for both minutes and
     * hours, because hours are converted to minutes first.
     */
    public static String mis_samplerateUnit;
    /**
     * Temperature resolution tag: "8_bit" when the summary number is 0.5, "16_bit" for anything
     * else.
     */
    public static String mis_resolution;
    /**
     * Humidity resolution tag: "8_bit" when the summary number is 1, "16_bit" for anything else.
     */
    public static String mis_resolutionhum;
    /**
     * Start-delay checkbox state as the string "0" or "1". The same value is also embedded in the
     * packed NVRAM text.
     */
    public static String mis_suta;
    /**
     * Start delay number read from the start-delay summary. That summary is always in minutes,
     * because its dialog offers no other unit.
     */
    public static double mis_cab;
    /**
     * Synchro checkbox state, copied on each mission click and passed to the controller's mission
     * call.
     */
    public static Boolean mis_synchro;
    /**
     * Rollover checkbox state as 0 or 1, kept as a double because the controller's mission call
     * takes it that way.
     */
    public static double mis_rollover;
    /**
     * Temperature thresholds parsed from the summaries. The mission click refuses to continue when
     * the high value is below the low one.
     */
    public static double mis_highlevel;
    public static double mis_lowlevel;
    /**
     * Humidity thresholds in percent, checked the same way as the temperature pair: high below low
     * stops the mission click.
     */
    public static double mis_highlevelhum;
    public static double mis_lowlevelhum;
    /**
     * Free text from the NVRAM preference. On the mission click it is replaced by the packed
     * string that carries the delays, flags and text.
     */
    public static String mis_nvram;
    /**
     * Shared by three places: the mission click creates it, isButtonWorking shows it, and Mission
     * dismisses it.
     */
    public static ProgressDialog progressDialog;

    public static String mis_highleveltempo;
    public static String mis_lowleveltempo;
    public static String mis_highleveltempohum;
    public static String mis_lowleveltempohum;

    /**
     * Filled by GetAddressTask in the order of the controller's address list. Each entry is the
     * address bytes in reversed order as upper-case hex.
     */
    private static String[] rom_ids; //the array that contains all rom ids that are pluged
    /**
     * Set to 1 by GetAddressTask only when a second address exists. The later tasks use it as an
     * index into ROM_NO_LIST.
     */
    public static Integer rom_id_used = null; //Which rom id we use
    /**
     * Formatted address of list entry 0, stored separately from the rest by GetAddressTask.
     */
    public static String adapterSN; //who is the adapter serial n°

    /**
     * USB identifiers handed to every new UsbDS9490RController built by the mission click.
     */
    private static final int VID = 0x4FA;
    private static final int PID = 0x2490;
    /**
     * Recreated on every mission click, and stopped and set to null after the result dialog or
     * when no device is found. All the AsyncTasks reach it through this field, so it has to stay
     * in place while the chain runs.
     */
    private UsbDS9490RController sUsbController;

    /**
     * These keys must match the keys in R.xml.missionds1923. findPreference returns null for an
     * unknown key, and the setSummary calls in onCreate would then throw.
     */
    public static final String KEY_PREF_MISSIONDS1923_SAMPLERATE = "pref_samplerate";
    public static final String KEY_PREF_MISSIONDS1923_RESOLUTION = "pref_resolution";
	public static final String KEY_PREF_MISSIONDS1923_RESOLUTIONHUM = "pref_resolutionhum";
    public static final String KEY_PREF_MISSIONDS1923_SUTA = "pref_suta";
    public static final String KEY_PREF_MISSIONDS1923_CAB = "pref_cab";
    public static final String KEY_PREF_MISSIONDS1923_ROLLOVER = "pref_rollover";
    public static final String KEY_PREF_MISSIONDS1923_SYNCHRO = "pref_synchro";
    public static final String KEY_PREF_MISSIONDS1923_HIGHLEVEL = "pref_highlevel";
    public static final String KEY_PREF_MISSIONDS1923_LOWLEVEL = "pref_lowlevel";
    public static final String KEY_PREF_MISSIONDS1923_HIGHLEVELHUM = "pref_highlevelhum";
    public static final String KEY_PREF_MISSIONDS1923_LOWLEVELHUM = "pref_lowlevelhum";
    public static final String KEY_PREF_MISSIONDS1923_NVRAM = "pref_NVRAM";

    /**
     * Keys for the four alarm delays. Their unit text always follows the sample-rate unit.
     */
    public static final String KEY_PREF_MISSIONDS1923_HIGHLEVELTEMPO = "pref_highleveltempo";
    public static final String KEY_PREF_MISSIONDS1923_LOWLEVELTEMPO = "pref_lowleveltempo";
    public static final String KEY_PREF_MISSIONDS1923_HIGHLEVELTEMPOHUM = "pref_highleveltempohum";
    public static final String KEY_PREF_MISSIONDS1923_LOWLEVELTEMPOHUM = "pref_lowleveltempohum";

    /**
     * Each preference's summary is the only storage for its value. The mission click parses the
     * text before the first space as the number.
     */
    private Preference prefsamplerate;
    private Preference prefresolution;
	private Preference prefresolutionhum;
    private CheckBoxPreference prefsuta;
    private Preference prefcab;
    private CheckBoxPreference prefrollover;
    private CheckBoxPreference prefsynchro;
    private Preference prefhighlevel;
    private Preference preflowlevel;
    private Preference prefhighlevelhum;
    private Preference preflowlevelhum;
    private Preference prefnvram;

    private Preference prefhighleveltempo;
    private Preference preflowleveltempo;
    private Preference prefhighleveltempohum;
    private Preference preflowleveltempohum;

    /**
     * Loads the preference screen, puts a default summary on each preference and attaches a dialog
     * to each. It then sets the buttonmission layout, whose two buttons cancel or run the mission.
     * Because the defaults are written on every creation, the summaries always start from the
     * defaults, not from earlier edits.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.missionds1923);

//SAMPLERATE
        prefsamplerate = findPreference(KEY_PREF_MISSIONDS1923_SAMPLERATE);
        // Summaries use the form "<number> <unit>". The dialog and the mission click split on the
        // single space and read index 1 as the unit, so a summary without a space would fail
        // there.
        prefsamplerate.setSummary("1 Mins");
        //Au click, on affiche la boite de dialogue prompts_ds1921_duree
        prefsamplerate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Opens a number field plus a Secs/Mins/Hrs spinner, both preset from the current
            // summary. Confirming also moves the four delay summaries to the newly chosen unit.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur du sample rate et l'unité
                String[] mis_samplerate_TEMPO = prefsamplerate.getSummary().toString().split(" ");
                // Index 0 is the number and index 1 the unit. For example, "1 Mins" gives "1" and
                // "Mins".
                String mis_samplerate = mis_samplerate_TEMPO[0];
                String mis_samplerate_unit = mis_samplerate_TEMPO[1];

                //on la met dans l'EditText
                userInput.setText(mis_samplerate);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add("Secs");
                list.add("Mins");
                list.add("Hrs");

                // List positions 0, 1 and 2 hold Secs, Mins and Hrs. The setSelection checks below
                // depend on that order.
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                //on met la valeur choisi dans le Spinner
                if(mis_samplerate_unit.equals("Secs")){spinner.setSelection(0);}
                if(mis_samplerate_unit.equals("Mins")){spinner.setSelection(1);}
                if(mis_samplerate_unit.equals("Hrs")){spinner.setSelection(2);}

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    // An empty field leaves every summary unchanged. Otherwise a
                                    // value from 1 to 255 is kept as typed, and anything else
                                    // becomes 1, in both cases with the chosen unit. For example,
                                    // 300 with Hrs gives "1 Hrs".
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            // Integer.parseInt throws NumberFormatException on
                                            // text that is not a whole number, such as "2.5" or an
                                            // over-long digit string.
                                            Integer Input_User = Integer.parseInt(userInput.getText().toString());
                                            if (Input_User > 255 || Input_User < 1) {
                                                prefsamplerate.setSummary("1" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                prefsamplerate.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                            //on met aussi dans les tempo aussi...
                                            String[] mis_tempo_TEMPO = prefhighleveltempo.getSummary().toString().split(" ");
                                            // Each delay keeps its number but takes the new unit,
                                            // so "10 Mins" becomes "10 Hrs". This runs even when
                                            // the rate itself was reset to 1, because the mission
                                            // click compares delays and rate in one shared unit.
                                            prefhighleveltempo.setSummary(mis_tempo_TEMPO[0] + " " + spinner.getSelectedItem().toString());

                                            mis_tempo_TEMPO = preflowleveltempo.getSummary().toString().split(" ");
                                            preflowleveltempo.setSummary(mis_tempo_TEMPO[0] + " " + spinner.getSelectedItem().toString());

                                            mis_tempo_TEMPO = prefhighleveltempohum.getSummary().toString().split(" ");
                                            prefhighleveltempohum.setSummary(mis_tempo_TEMPO[0] + " " + spinner.getSelectedItem().toString());

                                            mis_tempo_TEMPO = preflowleveltempohum.getSummary().toString().split(" ");
                                            preflowleveltempohum.setSummary(mis_tempo_TEMPO[0] + " " + spinner.getSelectedItem().toString());
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    // Cancel closes the dialog and leaves the summaries exactly as
                                    // they were.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_samplerate);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                // Focus is requested now, but showing the keyboard is posted 100 ms later on the
                // field's queue. That way it runs after show() has put the dialog window in place.
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
//RESOLUTION
        prefresolution = findPreference(KEY_PREF_MISSIONDS1923_RESOLUTION);
        // The default is 0.5 degrees Celsius. The number before the space decides the resolution
        // tag at mission time.
        prefresolution.setSummary("0.5"+ " " + "\u00b0C");
        //Au click, on affiche la boite de dialogue Resolution
        prefresolution.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Offers the two temperature resolutions in a spinner preset from the current summary,
            // and stores the chosen entry as the new summary.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1922_resolution, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on récupère la résolution
                String mis_resolutionnum = prefresolution.getSummary().toString().split(" ")[0];


                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                // Position 0 is 0.1 and position 1 is 0.5, matching the two setSelection checks. A
                // summary holding neither leaves the spinner on its first entry.
                list.add("0.1" + " " + "\u00b0C");
                list.add("0.5" + " " + "\u00b0C");
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);
                // Logs the number read from the summary before the dialog opens.
                Log.i("YD",""+mis_resolutionnum);
                //on met la valeur choisi dans le Spinner
                if(mis_resolutionnum.equals("0.1")){spinner.setSelection(0);}
                if(mis_resolutionnum.equals("0.5")){spinner.setSelection(1);}

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    // Stores the whole spinner text, so the summary keeps the
                                    // "<number> <unit>" form that the mission click splits.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        prefresolution.setSummary(spinner.getSelectedItem().toString());
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_resolution);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                return true;
            }
        });
//RESOLUTION HUMIDITY
	      prefresolutionhum = findPreference(KEY_PREF_MISSIONDS1923_RESOLUTIONHUM);
	      // Humidity resolution starts at 1 %. The mission click maps "1" to "8_bit" and any other
	      // number to "16_bit".
	      prefresolutionhum.setSummary("1" + " " + "%");
	      //Au click, on affiche la boite de dialogue Resolutionhum
	      prefresolutionhum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	          // Same flow as the temperature resolution dialog, with percent entries instead of
	          // degrees.
	          @Override
	          public boolean onPreferenceClick(Preference preference) {
	
	              // Initialisation : on récupère la vue et les éléments
	              LayoutInflater li = LayoutInflater.from(missionDS1923.this);
	              // Reuses the temperature resolution layout. Only the spinner list differs.
	              View promptsView = li.inflate(R.layout.prompts_ds1922_resolution, null);
	              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
	              alertDialogBuilder.setView(promptsView);
	              final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);
	
	              //on récupère la résolutionhum
	              String mis_resolutionhumnum = prefresolutionhum.getSummary().toString().split(" ")[0];
	
	
	              // Spinner Drop down elements
	              List<String> list = new ArrayList<String>();
	              // Position 0 is 0.1 % and position 1 is 1 %, matching the setSelection checks
	              // below.
	              list.add("0.1" + " " + "%");
	              list.add("1" + " " + "%");
	              ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
	              spinner.setAdapter(dataAdapter);
	              Log.i("YD",""+mis_resolutionhumnum);
	              //on met la valeur choisi dans le Spinner
	              if(mis_resolutionhumnum.equals("0.1")){spinner.setSelection(0);}
	              if(mis_resolutionhumnum.equals("1")){spinner.setSelection(1);}
	
	              // On démarre la boîte de dialogue
	              alertDialogBuilder
	                      .setCancelable(false)
	                      .setPositiveButton("OK",
	                              new DialogInterface.OnClickListener() {
	                                  public void onClick(DialogInterface dialog, int id) {
	                                      // get user input and set it to result
	                                      prefresolutionhum.setSummary(spinner.getSelectedItem().toString());
	                                  }
	                              })
	                      .setNegativeButton("Cancel",
	                              new DialogInterface.OnClickListener() {
	                                  public void onClick(DialogInterface dialog, int id) {
	                                      dialog.cancel();
	                                  }
	                              })
	                      .setTitle(R.string.m_resolutionhum);
	              AlertDialog alertDialog = alertDialogBuilder.create();
	
	              // on affiche la boite de dialogue
	              alertDialog.show();
	
	              return true;
	          }
	      });
//SUTA
        prefsuta = (CheckBoxPreference) findPreference(KEY_PREF_MISSIONDS1923_SUTA);
        // Starts unchecked each time the screen is created, so the start delay is editable by
        // default.
        prefsuta.setChecked(false);
        prefsuta.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Keeps the start-delay preference in step with this checkbox. An unchecked box
            // enables it. A checked box disables it and resets its summary to "0 Mins", so a delay
            // typed earlier is not sent.
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if(String.valueOf(prefsuta.isChecked())=="false"){
                    // prefcab is assigned further down in onCreate, but before any click can reach
                    // this listener, so it is set here.
                    prefcab.setEnabled(true);

                }else{
                    prefcab.setEnabled(false);
                    prefcab.setSummary("0 Mins");
                }

                return true;
            }
        });
//CAB
        prefcab = findPreference(KEY_PREF_MISSIONDS1923_CAB);
        // Start delay defaults to zero minutes, the value also forced whenever the checkbox turns
        // it off.
        prefcab.setSummary("0 Mins");
        //Au click, on affiche la boite de dialogue prompts_ds1921_duree
        prefcab.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Opens a number field with a minutes-only spinner, preset from the current
            // start-delay summary.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur du délai de démarrage
                String[] mis_cab_TEMPO = prefcab.getSummary().toString().split(" ");
                String mis_cab = mis_cab_TEMPO[0];

                //on la met dans l'EditText
                userInput.setText(mis_cab);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                // Minutes is the only unit offered, so the summary always stays in minutes.
                list.add("Mins");

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    // An empty field leaves the summary unchanged. A value from 0
                                    // to 65535 is kept as typed, and anything else becomes 0. For
                                    // example, 70000 gives "0 Mins".
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            Integer Input_User = Integer.parseInt(userInput.getText().toString());
                                            if (Input_User > 65535 || Input_User < 0) {
                                                prefcab.setSummary("0" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                prefcab.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_cab);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });


//ROLLOVER
        prefrollover = (CheckBoxPreference) findPreference(KEY_PREF_MISSIONDS1923_ROLLOVER);
        // Rollover starts unchecked, which the mission click turns into 0.
        prefrollover.setChecked(false);
//SYNCHRO
        prefsynchro = (CheckBoxPreference) findPreference(KEY_PREF_MISSIONDS1923_SYNCHRO);
        // Synchro starts checked, which the mission click turns into true.
        prefsynchro.setChecked(true);
//HIGH LEVEL
        prefhighlevel = findPreference(KEY_PREF_MISSIONDS1923_HIGHLEVEL);
        // The high threshold starts at 85, which is also the upper limit; the lower limit is -20.
        // The unit text matches the spinner entry below.
        prefhighlevel.setSummary("85" + " " + "\ufffdC");
        //Au click, on affiche la boite de dialogue prompts_ds1921_temperature
        prefhighlevel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Opens a number field with a single-unit spinner, preset from the current high
            // threshold summary.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_temperature, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur du seuil haut
                String[] mis_highlevel_TEMPO = prefhighlevel.getSummary().toString().split(" ");
                String mis_highlevel = mis_highlevel_TEMPO[0];

                //on la met dans l'EditText
                userInput.setText(mis_highlevel);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add("\ufffdC");

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    // Decimals are accepted because the value is parsed as a
                                    // double, and Double.parseDouble throws on non-numeric text.
                                    // Outside -20 to 85 the summary falls back to 85, so 90 gives
                                    // "85" plus the unit.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            Double Input_User = Double.parseDouble(userInput.getText().toString());
                                            if (Input_User > 85 || Input_User < -20) {
                                                prefhighlevel.setSummary("85" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                prefhighlevel.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_highlevel);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });


//HIGH LEVEL TEMPO
        prefhighleveltempo = findPreference(KEY_PREF_MISSIONDS1923_HIGHLEVELTEMPO);
        // Delay summaries start at 0 in minutes, matching the default sample-rate unit.
        prefhighleveltempo.setSummary("0 Mins");
        //Au click, on affiche la boite de dialogue prompts_ds1921_duree
        prefhighleveltempo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Edits the high temperature delay. Only its number can change here; its unit comes
            // from the sample-rate dialog.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur de la tempo et l'unité
                String[] mis_tempo_TEMPO = prefhighleveltempo.getSummary().toString().split(" ");
                // The number goes into the field, and the unit becomes the only spinner entry. So
                // this dialog can never change the unit.
                String mis_tempo = mis_tempo_TEMPO[0];
                String mis_tempo_length = mis_tempo_TEMPO[1];

                //on la met dans l'EditText
                userInput.setText(mis_tempo);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add(mis_tempo_length);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            // A value from 0 to 9999 is kept as typed, and
                                            // anything else becomes 0. The number must also be a
                                            // whole multiple of the sample-rate number, or the
                                            // mission click refuses it.
                                            Integer Input_User = Integer.parseInt(userInput.getText().toString());
                                            if (Input_User > 9999 || Input_User < 0) {
                                                prefhighleveltempo.setSummary("0" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                prefhighleveltempo.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_highleveltempo);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });


//LOW LEVEL
        preflowlevel = findPreference(KEY_PREF_MISSIONDS1923_LOWLEVEL);
        // The low threshold starts at -20, the lower end of the range shared with the high
        // threshold.
        preflowlevel.setSummary("-20" + " " + "\ufffdC");
        //Au click, on affiche la boite de dialogue prompts_ds1921_temperature
        preflowlevel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Same dialog as the high threshold, for the low temperature value.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_temperature, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur du seuil bas
                String[] mis_lowlevel_TEMPO = preflowlevel.getSummary().toString().split(" ");
                String mis_lowlevel = mis_lowlevel_TEMPO[0];

                //on la met dans l'EditText
                userInput.setText(mis_lowlevel);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add("\ufffdC");

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            // Same -20 to 85 range as the high threshold, but
                                            // out-of-range input falls back to -20. Whether the
                                            // low value sits above the high one is checked only at
                                            // mission time.
                                            Double Input_User = Double.parseDouble(userInput.getText().toString());
                                            if (Input_User > 85 || Input_User < -20) {
                                                preflowlevel.setSummary("-20" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                preflowlevel.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_lowlevel);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });

//LOW LEVEL TEMPO
        preflowleveltempo = findPreference(KEY_PREF_MISSIONDS1923_LOWLEVELTEMPO);
        // Low temperature delay starts at zero in minutes, like the other delays.
        preflowleveltempo.setSummary("0 Mins");
        //Au click, on affiche la boite de dialogue prompts_ds1921_duree
        preflowleveltempo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Edits the low temperature delay. Its unit is fixed to the current summary unit, as
            // for the high delay.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur de la tempo et l'unité
                String[] mis_tempo_TEMPO = preflowleveltempo.getSummary().toString().split(" ");
                String mis_tempo = mis_tempo_TEMPO[0];
                String mis_tempo_length = mis_tempo_TEMPO[1];

                //on la met dans l'EditText
                userInput.setText(mis_tempo);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add(mis_tempo_length);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            // A value from 0 to 9999 is kept, and anything else
                                            // becomes 0. It must also be a multiple of the
                                            // sample-rate number when the mission runs.
                                            Integer Input_User = Integer.parseInt(userInput.getText().toString());
                                            if (Input_User > 9999 || Input_User < 0) {
                                                preflowleveltempo.setSummary("0" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                preflowleveltempo.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_lowleveltempo);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });


//HIGH LEVEL HUM
        prefhighlevelhum = findPreference(KEY_PREF_MISSIONDS1923_HIGHLEVELHUM);
        // The high humidity threshold starts at 100 %, the top of the 0 to 100 range.
        prefhighlevelhum.setSummary("100" + " " + "%");
        //Au click, on affiche la boite de dialogue prompts_ds1921_temperature
        prefhighlevelhum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                // Reuses the temperature prompt layout. Only the unit list and the accepted range
                // differ.
                View promptsView = li.inflate(R.layout.prompts_ds1921_temperature, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur du seuil haut d'humidité
                String[] mis_highlevelhum_TEMPO = prefhighlevelhum.getSummary().toString().split(" ");
                String mis_highlevelhum = mis_highlevelhum_TEMPO[0];

                //on la met dans l'EditText
                userInput.setText(mis_highlevelhum);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add("%");

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            // Decimals are allowed. Outside 0 to 100 the summary
                                            // falls back to 100.
                                            Double Input_User = Double.parseDouble(userInput.getText().toString());
                                            if (Input_User > 100 || Input_User < 0) {
                                                prefhighlevelhum.setSummary("100" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                prefhighlevelhum.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_highlevelhum);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });


//HIGH LEVEL TEMPO HUM
        prefhighleveltempohum = findPreference(KEY_PREF_MISSIONDS1923_HIGHLEVELTEMPOHUM);
        // High humidity delay starts at zero minutes. Its unit text follows the sample-rate unit
        // like the other delays.
        prefhighleveltempohum.setSummary("0 Mins");
        //Au click, on affiche la boite de dialogue prompts_ds1921_duree
        prefhighleveltempohum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Edits the high humidity delay the same way as the temperature delays, with a unit
            // fixed to the summary.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur de la tempo et l'unité
                String[] mis_tempo_TEMPO = prefhighleveltempohum.getSummary().toString().split(" ");
                String mis_tempo = mis_tempo_TEMPO[0];
                String mis_tempo_length = mis_tempo_TEMPO[1];

                //on la met dans l'EditText
                userInput.setText(mis_tempo);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add(mis_tempo_length);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            // A value from 0 to 9999 is kept, and anything else
                                            // becomes 0. It is later checked for being a multiple
                                            // of the sample-rate number.
                                            Integer Input_User = Integer.parseInt(userInput.getText().toString());
                                            if (Input_User > 9999 || Input_User < 0) {
                                                prefhighleveltempohum.setSummary("0" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                prefhighleveltempohum.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_highleveltempo);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });


//LOW LEVEL HUM
        preflowlevelhum = findPreference(KEY_PREF_MISSIONDS1923_LOWLEVELHUM);
        // The low humidity threshold starts at 0 %, the bottom of its range.
        preflowlevelhum.setSummary("0" + " " + "%");
        //Au click, on affiche la boite de dialogue prompts_ds1921_temperature
        preflowlevelhum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Same dialog as the high humidity threshold, for the low value.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_temperature, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur du seuil bas d'humidité
                String[] mis_lowlevelhum_TEMPO = preflowlevelhum.getSummary().toString().split(" ");
                String mis_lowlevelhum = mis_lowlevelhum_TEMPO[0];

                //on la met dans l'EditText
                userInput.setText(mis_lowlevelhum);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add("%");

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            // Outside 0 to 100 the summary falls back to 0. The
                                            // rule that high must not be below low is checked only
                                            // by the mission click.
                                            Double Input_User = Double.parseDouble(userInput.getText().toString());
                                            if (Input_User > 100 || Input_User < 0) {
                                                preflowlevelhum.setSummary("0" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                preflowlevelhum.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_lowlevelhum);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });


//LOW LEVEL TEMPO HUM
        preflowleveltempohum = findPreference(KEY_PREF_MISSIONDS1923_LOWLEVELTEMPOHUM);
        // Low humidity delay starts at zero minutes.
        preflowleveltempohum.setSummary("0 Mins");
        //Au click, on affiche la boite de dialogue prompts_ds1921_duree
        preflowleveltempohum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Edits the low humidity delay, the fourth of the delays that must be multiples of the
            // sample rate.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
                final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);

                //on cherche la valeur de la tempo et l'unité
                String[] mis_tempo_TEMPO = preflowleveltempohum.getSummary().toString().split(" ");
                String mis_tempo = mis_tempo_TEMPO[0];
                String mis_tempo_length = mis_tempo_TEMPO[1];

                //on la met dans l'EditText
                userInput.setText(mis_tempo);

                // Spinner Drop down elements
                List<String> list = new ArrayList<String>();
                list.add(mis_tempo_length);

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(missionDS1923.this, android.R.layout.simple_spinner_dropdown_item, list);
                spinner.setAdapter(dataAdapter);

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        if(userInput.getText().toString().equals("")){

                                        }else {
                                            // A value from 0 to 9999 is kept, and anything else
                                            // becomes 0.
                                            Integer Input_User = Integer.parseInt(userInput.getText().toString());
                                            if (Input_User > 9999 || Input_User < 0) {
                                                preflowleveltempohum.setSummary("0" + " " + spinner.getSelectedItem().toString());
                                            } else {
                                                preflowleveltempohum.setSummary(userInput.getText() + " " + spinner.getSelectedItem().toString());
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_lowleveltempo);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100); //ici on met le délai

                return true;
            }
        });

//NVRAM
        prefnvram = findPreference(KEY_PREF_MISSIONDS1923_NVRAM);
        // Starts with the placeholder text from resources. Both known placeholder strings are
        // turned into empty text before editing and before sending.
        prefnvram.setSummary(getString(R.string.m_NVRAM_Texte));
        //Au click, on affiche la boite de dialogue prompts_ds1921_texte
        prefnvram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Opens a free-text field preset from the summary. On OK the typed text becomes the
            // new summary as it is.
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Initialisation : on récupère la vue et les éléments
                LayoutInflater li = LayoutInflater.from(missionDS1923.this);
                View promptsView = li.inflate(R.layout.prompts_ds1921_texte, null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(missionDS1923.this);
                alertDialogBuilder.setView(promptsView);
                final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);

                //on met le texte dans l'EditText, sauf s'il s'agit du texte par défaut
                mis_nvram = prefnvram.getSummary().toString();
                // lastIndexOf returns 0 when the summary starts with the placeholder and holds it
                // nowhere later. In that case the field opens empty instead of showing the
                // placeholder.
                if(mis_nvram.lastIndexOf("Tapez votre texte ici")==0){userInput.setText("");}
                else if(mis_nvram.lastIndexOf("Type your text here..")==0){userInput.setText("");}
                else{userInput.setText(prefnvram.getSummary());}

                // On démarre la boîte de dialogue
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    // The text is stored as typed, line breaks included. The
                                    // mission click later turns each line break into !RC!.
                                    public void onClick(DialogInterface dialog, int id) {
                                        // get user input and set it to result
                                        prefnvram.setSummary(userInput.getText());
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                })
                        .setTitle(R.string.m_NVRAM);
                AlertDialog alertDialog = alertDialogBuilder.create();

                // on affiche la boite de dialogue
                alertDialog.show();

                // on ouvre le clavier d'android avec un délai
                userInput.requestFocus();
                userInput.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(userInput, 0);
                    }
                }, 100);


                return true;
            }
        });

//ACTION BUTTONS
        setContentView(R.layout.buttonmission);

        // Cancel goes back to IButtonReaderActivity without creating any USB controller.
        findViewById(R.id.buttoncancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent Parametre = new Intent(getApplicationContext(), IButtonReaderActivity.class);
                startActivity(Parametre);
            }
        });

        // Reads every summary, checks the rules in a fixed order and returns early with an alert
        // on the first failure. Only when every check passes does it fill all static fields, build
        // the packed text, create the USB controller and start the task chain.
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //on prend tout !
                mis_nvram = prefnvram.getSummary().toString();

                // The checkbox state becomes a Boolean for the controller call.
                if(String.valueOf(prefsynchro.isChecked())=="false"){
                    mis_synchro = false;
                }else{
                    mis_synchro = true;
                }

                if(String.valueOf(prefrollover.isChecked())=="false"){
                    mis_rollover = 0;
                }else{
                    mis_rollover = 1;
                }

                // The start-delay checkbox becomes "0" or "1", used both in the mission call and
                // in the packed text.
                if(String.valueOf(prefsuta.isChecked())=="false"){
                    mis_suta = "0";
                }else{
                    mis_suta = "1";
                }

                // Read as a double for mis_cab, and read again later as an int for the packed
                // text.
                mis_cab = Double.parseDouble(prefcab.getSummary().toString().split(" ")[0]);
                // Only the number before the space matters: "0.5" gives "8_bit" and "0.1" gives
                // "16_bit".
                if(prefresolution.getSummary().toString().split(" ")[0].equals("0.5")){
                    mis_resolution = "8_bit";
                }else{
                    mis_resolution = "16_bit";
                }
                if(prefresolutionhum.getSummary().toString().split(" ")[0].equals("1")){
                    mis_resolutionhum = "8_bit";
                }else{
                    mis_resolutionhum = "16_bit";
                }
                mis_highlevel = Double.parseDouble(prefhighlevel.getSummary().toString().split(" ")[0]);
                mis_lowlevel = Double.parseDouble(preflowlevel.getSummary().toString().split(" ")[0]);
                // Equal thresholds pass. Only a high value strictly below the low one stops here,
                // for example high 10 with low 20.
                if(mis_highlevel<mis_lowlevel){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(missionDS1923.this);
                    alertDialog.setTitle(getString(R.string.title_pref_mission));
                    alertDialog.setMessage(getString(R.string.m_pbtemp));
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                    return;
                }
                mis_highlevelhum = Double.parseDouble(prefhighlevelhum.getSummary().toString().split(" ")[0]);
                mis_lowlevelhum = Double.parseDouble(preflowlevelhum.getSummary().toString().split(" ")[0]);
                // Humidity uses the same rule: high 30 with low 40 stops here, while 40 and 40
                // passes.
                if(mis_highlevelhum<mis_lowlevelhum){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(missionDS1923.this);
                    alertDialog.setTitle(getString(R.string.title_pref_mission));
                    alertDialog.setMessage(getString(R.string.m_pbhum));
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                    return;
                }

//MATHEMATICS !!
                //SAMPLERATE
                mis_samplerate = Double.parseDouble(prefsamplerate.getSummary().toString().split(" ")[0]);
                //HIGHLEVELTEMPO
                double mis_highleveltempod = Double.parseDouble(prefhighleveltempo.getSummary().toString().split(" ")[0]);
                //LOWLEVELTEMPO
                double mis_lowleveltempod = Double.parseDouble(preflowleveltempo.getSummary().toString().split(" ")[0]);
                //HIGHLEVELTEMPOHUM
                double mis_highleveltempohumd = Double.parseDouble(prefhighleveltempohum.getSummary().toString().split(" ")[0]);
                //LOWLEVELTEMPOHUM
                double mis_lowleveltempohumd = Double.parseDouble(preflowleveltempohum.getSummary().toString().split(" ")[0]);


                // Each delay must be a whole multiple of the sample-rate number; both are still in
                // the same unit at this point. IEEEremainder(12, 5) is 12 - 5*2 = 2, so delay 12
                // with rate 5 is refused. A delay of 0 always passes.
                if(Math.IEEEremainder(mis_highleveltempod, mis_samplerate)!=0.0){
                    AlertDialog.Builder lowLevelAlertDialog = new AlertDialog.Builder(missionDS1923.this);
                    lowLevelAlertDialog.setTitle(getString(R.string.title_pref_mission));
                    lowLevelAlertDialog.setMessage(getString(R.string.m_pbtempo));
                    lowLevelAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    lowLevelAlertDialog.show();
                    return;
                }

                // Same multiple check for the low temperature delay, with the same alert text.
                if(Math.IEEEremainder(mis_lowleveltempod, mis_samplerate)!=0.0){
                    AlertDialog.Builder lowLevelAlertDialog = new AlertDialog.Builder(missionDS1923.this);
                    lowLevelAlertDialog.setTitle(getString(R.string.title_pref_mission));
                    lowLevelAlertDialog.setMessage(getString(R.string.m_pbtempo));
                    lowLevelAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    lowLevelAlertDialog.show();
                    return;
                }

                // Same multiple check for the high humidity delay.
                if(Math.IEEEremainder(mis_highleveltempohumd, mis_samplerate)!=0.0){
                    AlertDialog.Builder lowLevelAlertDialog = new AlertDialog.Builder(missionDS1923.this);
                    lowLevelAlertDialog.setTitle(getString(R.string.title_pref_mission));
                    lowLevelAlertDialog.setMessage(getString(R.string.m_pbtempo));
                    lowLevelAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    lowLevelAlertDialog.show();
                    return;
                }

                // The four checks run in the order high temperature, low temperature, high
                // humidity, low humidity, and the first failure ends the click. They share one
                // message, so the alert does not say which delay failed.
                if(Math.IEEEremainder(mis_lowleveltempohumd, mis_samplerate)!=0.0){
                    AlertDialog.Builder lowLevelAlertDialog = new AlertDialog.Builder(missionDS1923.this);
                    lowLevelAlertDialog.setTitle(getString(R.string.title_pref_mission));
                    lowLevelAlertDialog.setMessage(getString(R.string.m_pbtempo));
                    lowLevelAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    lowLevelAlertDialog.show();
                    return;
                }

                // Parsed again as ints, because the packed text needs whole numbers; the checks
                // above used doubles.
                String[] mis_samplerate_TEMPO = prefsamplerate.getSummary().toString().split(" ");
                //SAMPLERATE
                int mis_sampleratei = Integer.parseInt(mis_samplerate_TEMPO[0]);
                // The unit decides both the rate tag and how far the delays are scaled below.
                String mis_samplerate_unit = mis_samplerate_TEMPO[1];

                //HIGHLEVELTEMPO
                int mis_highleveltempoi = Integer.parseInt(prefhighleveltempo.getSummary().toString().split(" ")[0]);
                //LOWLEVELTEMPO
                int mis_lowleveltempoi = Integer.parseInt(preflowleveltempo.getSummary().toString().split(" ")[0]);
                //HIGHLEVELTEMPOHUM
                int mis_highleveltempohumi = Integer.parseInt(prefhighleveltempohum.getSummary().toString().split(" ")[0]);
                //LOWLEVELTEMPOHUM
                int mis_lowleveltempohumi = Integer.parseInt(preflowleveltempohum.getSummary().toString().split(" ")[0]);


                // Delays always end up counted in seconds. Secs leaves them as they are, Mins
                // multiplies them by 60 and Hrs by 3600. The rate stays in its own unit, except
                // that hours are turned into minutes.
                if(mis_samplerate_unit.equals("Secs")){
                    mis_samplerate = mis_sampleratei;
                    mis_samplerateUnit = "_Sec";
                }else if(mis_samplerate_unit.equals("Mins")){
                    mis_samplerate = mis_sampleratei;
                    mis_samplerateUnit = "_Min";

                    mis_highleveltempoi *= 60;
                    mis_lowleveltempoi *= 60;
                    mis_highleveltempohumi *= 60;
                    mis_lowleveltempohumi *= 60;
                }else{
                    // There is no hour tag, so hours are sent as minutes: 2 Hrs becomes 120 with
                    // "_Min".
                    mis_samplerate = mis_sampleratei*60;
                    mis_samplerateUnit = "_Min";

                    // For example, a 4-hour delay becomes 14400 seconds.
                    mis_highleveltempoi *= 3600;
                    mis_lowleveltempoi *= 3600;
                    mis_highleveltempohumi *= 3600;
                    mis_lowleveltempohumi *= 3600;
                }

                //LOWLEVELTEMPO, sur 4 chiffres
                String mis_lowleveltempos = String.valueOf(mis_lowleveltempoi);
                // Pads to four digits only for lengths 1 to 3, so 90 becomes "0090". A value
                // already five digits long, such as 14400, keeps its length.
                if(mis_lowleveltempos.length() == 1){mis_lowleveltempos="000"+mis_lowleveltempos;}
                if(mis_lowleveltempos.length() == 2){mis_lowleveltempos="00"+mis_lowleveltempos;}
                if(mis_lowleveltempos.length() == 3){mis_lowleveltempos="0"+mis_lowleveltempos;}

                //HIGHLEVELTEMPO, sur 4 chiffres
                String mis_highleveltempos = String.valueOf(mis_highleveltempoi);
                if(mis_highleveltempos.length() == 1){mis_highleveltempos="000"+mis_highleveltempos;}
                if(mis_highleveltempos.length() == 2){mis_highleveltempos="00"+mis_highleveltempos;}
                if(mis_highleveltempos.length() == 3){mis_highleveltempos="0"+mis_highleveltempos;}

                //LOWLEVELTEMPOHUM, sur 4 chiffres
                String mis_lowleveltempohums = String.valueOf(mis_lowleveltempohumi);
                if(mis_lowleveltempohums.length() == 1){mis_lowleveltempohums="000"+mis_lowleveltempohums;}
                if(mis_lowleveltempohums.length() == 2){mis_lowleveltempohums="00"+mis_lowleveltempohums;}
                if(mis_lowleveltempohums.length() == 3){mis_lowleveltempohums="0"+mis_lowleveltempohums;}

                //HIGHLEVELTEMPOHUM, sur 4 chiffres
                String mis_highleveltempohums = String.valueOf(mis_highleveltempohumi);
                if(mis_highleveltempohums.length() == 1){mis_highleveltempohums="000"+mis_highleveltempohums;}
                if(mis_highleveltempohums.length() == 2){mis_highleveltempohums="00"+mis_highleveltempohums;}
                if(mis_highleveltempohums.length() == 3){mis_highleveltempohums="0"+mis_highleveltempohums;}



                //CAB

                String mis_cabs = String.valueOf(Integer.parseInt(prefcab.getSummary().toString().split(" ")[0]));



                //NVRAM
                if(mis_nvram.lastIndexOf("Tapez votre texte ici")==0){mis_nvram="";}
                else if(mis_nvram.lastIndexOf("Type your text here..")==0){mis_nvram="";}
                // The packed text opens with the U+007F character.
                String startMarker = Character.toString ('\u007f');
                // Each line break in the free text becomes the four characters !RC!.
                mis_nvram = mis_nvram.replace("\n","!RC!");
                // The fields are joined by "!!" in this order: low temperature delay, high
                // temperature delay, low humidity delay, high humidity delay, start-delay flag,
                // start delay, a fixed 1, then the text, closed by "}}". For example, delays 0060,
                // 0120, 0000, 0000 with flag 0, delay 5 and text "A" give that marker plus
                // "0060!!0120!!0000!!0000!!0!!5!!1!!A}}".
                mis_nvram = startMarker+mis_lowleveltempos+"!!"+mis_highleveltempos+"!!"+mis_lowleveltempohums+"!!"+mis_highleveltempohums+"!!"+mis_suta+"!!"+mis_cabs+"!!1"+"!!"+mis_nvram+"}}";

                //MISSION
                Log.i("YD","On a mis en place les paramètres, les voici :");
                // Logs every value that Mission will pass to the controller.
                Log.i("YD","Sample Rate : "+mis_samplerate);
                Log.i("YD","Sample Rate Unit : "+mis_samplerateUnit);
                Log.i("YD","Resolution : "+mis_resolution);
                Log.i("YD","Resolution Hum : "+mis_resolutionhum);
                Log.i("YD", "SUTA : "+mis_suta);
                Log.i("YD","Start Delay : "+mis_cab);
                Log.i("YD","Rollover : "+mis_rollover);
                Log.i("YD","Synchro : "+mis_synchro);
                Log.i("YD","High Level : "+mis_highlevel);
                Log.i("YD","Low Level : "+mis_lowlevel);
                Log.i("YD","High Level Hum : "+mis_highlevelhum);
                Log.i("YD","Low Level Hum : "+mis_lowlevelhum);
                Log.i("YD","NVRAM : "+mis_nvram);


                Log.i("YD","on va lancer le bouton...");
                // A new progress dialog on each click. It is only shown later, by isButtonWorking,
                // once the button is known to work.
                progressDialog = new ProgressDialog(missionDS1923.this);
                //on lance le bouton :
                if(sUsbController == null){
                    Log.e("INFO", "UsbController null -> nouvelle instance");
                    // mConnectionHandler is a final field set when the activity is constructed, so
                    // it is already in place here.
                    sUsbController = new UsbDS9490RController(missionDS1923.this, mConnectionHandler, VID, PID);

                }else{
                    Log.e("INFO", "UsbController stop() -> nouvelle instance");
                    // Any earlier controller is stopped before a fresh one replaces it, so each
                    // mission starts on a new controller.
                    sUsbController.stop();
                    sUsbController = new UsbDS9490RController(missionDS1923.this, mConnectionHandler, VID, PID);
                }
                // This message is replaced by isButtonWorking before the dialog is first shown.
                progressDialog.setMessage(getString(R.string.download)+" ...");
                // Starts the chain: InitUsbEpTask, then GetAddressTask, isButtonRegonized,
                // isButtonWorking and finally Mission. Each step starts the next from its
                // onPostExecute.
                new InitUsbEpTask().execute();


            }
        });



    }



    /**
     * Called only while registered, between onResume and onPause. For an EditTextPreference key it
     * copies the stored text into the summary; other preference kinds are left alone.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // findPreference gives null for a key not on this screen. instanceof is false for null, so
        // such keys skip the branch.
        Preference connectionPref = findPreference(s);
        Log.i("SETTINGS",s);

        if (connectionPref instanceof EditTextPreference) {
            connectionPref.setSummary(((EditTextPreference) connectionPref).getText());
        }
    }

    /**
     * Registers the change listener each time the screen comes to the front.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Unregisters in the matching pause callback, so the preferences never hold the listener while
     * the screen is in the background.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPause() {

        super.onPause();
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * Private class that allows user to run a Mission on selected Button
     */
    private class Mission extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Kept from doInBackground so that onPostExecute can index ROM_NO_LIST again for the
         * access reset.
         */
        Integer[] romidInteger;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("INFO", "launch mission ...");
        }
        @Override
        protected Boolean doInBackground(Integer... romid) {
            romidInteger = romid;
            return sUsbController.missionDS1923(sUsbController.ROM_NO_LIST[romid[0]], mis_synchro, mis_lowlevel, mis_highlevel, mis_lowlevelhum, mis_highlevelhum, mis_samplerate, mis_cab, mis_rollover, mis_samplerateUnit, mis_resolution, mis_resolutionhum, mis_suta, mis_nvram);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The guard makes dismiss run only when the dialog is actually on screen.
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }

            // Access to the button is reset after the mission whatever the result was. A failed
            // write is told as a button that does not work.
            sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
            Log.i("YD", "On va afficher le message de succès");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(missionDS1923.this);
            alertDialog.setTitle(getString(R.string.title_pref_mission));
            // true shows the finished message, and false shows the same text as a failed working
            // check.
            alertDialog.setMessage(getString(result ? R.string.m_fini : R.string.button_is_not_working));
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The controller may already be null if onDeviceNotFound ran, so it is stopped
                    // only when present.
                    if(sUsbController != null){
                        Log.e("INFO", "UsbController stop() -> nouvelle instance");
                        sUsbController.stop();
                        sUsbController = null;
                    }

                    // Leaving by OK always returns to IButtonReaderActivity, whether or not the
                    // mission succeeded.
                    Intent Parametre = new Intent(getApplicationContext(), IButtonReaderActivity.class);
                    startActivity(Parametre);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Asks the controller whether the button at the given index works. On success it shows
     * progress and starts Mission; on failure it resets access and shows an alert.
     */
    private class isButtonWorking extends AsyncTask<Integer, Void, Boolean> {
        /**
         * Kept so that onPostExecute can reach the same ROM_NO_LIST entry used in the check.
         */
        Integer[] romIdx;
        @Override
        protected Boolean doInBackground(Integer... romIdx) {
            this.romIdx = romIdx;
            return sUsbController.isButtonWorking(sUsbController.ROM_NO_LIST[romIdx[0]]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.e("INFO", "Asynctask isButtonWorking executed");

            // A failed check resets button access and stops the chain here, with no mission
            // written.
            if(result == false){
                sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(missionDS1923.this);
                alertDialog.setTitle(getString(R.string.title_pref_mission));
                alertDialog.setMessage(getString(R.string.button_is_not_working));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
            else if(result == true){
                sUsbController.getDeviceName(sUsbController.ROM_NO_LIST[romIdx[0]]);
                progressDialog.show();
                progressDialog.setMessage(getString(R.string.m_param) + " ...");
                // Mission is started only from this point, after the working check passes, with
                // rom_id_used as the list index.
                new Mission().execute(rom_id_used);
            }
        }
    }

    /**
     * Gets a code from the controller and maps it to the next step. 2223 moves on to
     * isButtonWorking, 21 shows m_pbmauvaisbutton, 0 shows no_button_detected, and any other code
     * shows the generic error.
     */
    private class isButtonRegonized extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs on a background thread, because the controller call talks to the USB device.
            return sUsbController.isButtonRecognize();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Log.e("INFO", "Asynctask isButtonRecognized executed : "+rom_id_used);

            // Only this code continues the chain. Every other branch ends it with an alert.
            if(result == 2223){
                new isButtonWorking().execute(rom_id_used);
            }

            else if(result == 21){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(missionDS1923.this);
                alertDialog.setTitle(getString(R.string.title_pref_mission));
                alertDialog.setMessage(getString(R.string.m_pbmauvaisbutton));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }

            else if(result == 0){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(missionDS1923.this);
                alertDialog.setTitle(getString(R.string.title_pref_mission));
                alertDialog.setMessage(getString(R.string.no_button_detected));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
            else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(missionDS1923.this);
                alertDialog.setTitle(getString(R.string.title_pref_mission));
                alertDialog.setMessage(getString(R.string.error));
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * Reads the address list from the controller in the background, then formats each address into
     * rom_ids on the UI thread. When done it starts isButtonRegonized.
     */
    private class GetAddressTask extends AsyncTask<byte[], Void, byte[][]> {

        @Override
        protected byte[][] doInBackground(byte[]... params) {
            // Fills ROM_NO_LIST and deviceCount on the controller, which onPostExecute then reads.
            sUsbController.getAddresses();
            return sUsbController.ROM_NO_LIST;
        }

        @Override
        protected void onPostExecute(byte[][] result) {
            Log.i("INFO", "GetAddressTask executed");
            super.onPostExecute(result);
            // Sized by deviceCount, not by result.length, so only the counted entries are
            // formatted.
            rom_ids = new String[sUsbController.deviceCount];

            for (int i = 0; i < rom_ids.length; i++) {
                StringBuilder sb = new StringBuilder();
                // b & 0xff stops negative bytes from sign-extending, so each byte gives exactly
                // two hex digits: -1 gives "ff".
                for (byte b : result[i])
                    sb.append(String.format("%02x", b & 0xff));
                String a = sb.toString();

                // on inverse l'ordre des octets entre le premier et le dernier
                String raw = a.substring(2, a.length() - 2);
                // raw holds every byte except the first and last. Walking it two characters at a
                // time from the end reverses their order.
                int x = raw.length();
                String reversed = "";
                while (x > 0) {
                    reversed = reversed + raw.substring(x - 2, x);
                    x = x - 2;
                }
                // Putting the last byte first and the first byte last completes a full byte
                // reversal. For example, "01aabbccddeeff99" becomes "99ffeeddccbbaa01", then upper
                // case.
                String serial_number = a.substring(a.length() - 2, a.length())
                        + reversed + a.substring(0, 2);

                rom_ids[i] = serial_number.toUpperCase();

                // Entry 0 is kept as adapterSN and is not a mission target.
                if(i == 0){
                    adapterSN = rom_ids[i];
                    Log.e("ADAPTERSN", ""+rom_ids[i]);
                }

                // Entry 1 becomes the target index. With fewer than two entries rom_id_used keeps
                // whatever value it already had.
                if(i == 1){
                    rom_id_used = 1;
                }
            }
            // Starts only after every entry is formatted, so rom_id_used is final before the
            // recognition step reads it.
            new isButtonRegonized().execute();

        }
    }

    /**
     * First step of the chain. It initialises the USB device in the background, then starts
     * GetAddressTask on the UI thread.
     */
    private class InitUsbEpTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Must finish before getAddresses runs, which the chain guarantees by starting
            // GetAddressTask from onPostExecute.
            sUsbController.initUsbDevice();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.i("INFO", "InitUsbEpTask executed : on va executer la commande GetAddressTask");
            new GetAddressTask().execute();
        }
    }

    /**
     * Callbacks given to each new controller. Only onDeviceNotFound changes state here.
     */
    private final IUsbConnectionHandler mConnectionHandler = new IUsbConnectionHandler() {
        @Override
        public void onUsbStopped() {
            L.e("Usb stopped!");
        }
        @Override
        public void onErrorLooperRunningAlready() {
            L.e("Looper already running!");
        }
        @Override
        public void onDeviceNotFound() {
            Log.i("YD","on n'a pas trouve de device");
            // Stops and clears the controller, so the next mission click takes the branch that
            // builds a new instance.
            if(sUsbController != null){
                sUsbController.stop();
                sUsbController = null;
            }
        }
    };

}
