/*
 * Collects mission settings for a DS1921 button on a preference screen and sends them through
 * UsbDS9490RController.missionDS1921. Each numeric preference opens a small input dialog,
 * range-checks the typed value and stores it as that preference's summary text, which is where the
 * setting lives until the Start button parses it back into the public static mis_* fields. Start
 * validates the alarm levels and delays, packs the delays, start delay and user text into
 * mis_nvram, then builds a fresh controller. A chain of AsyncTasks then runs in fixed order, each
 * started from the previous one's onPostExecute on the UI thread: init endpoints, read addresses,
 * check the recognized button, check it works, write the mission. Outcomes are reported in alert
 * dialogs, and a finished write offers a jump to IButtonReaderActivity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.evvovia.thermotrackMobileEdition.R;

import java.util.ArrayList;
import java.util.List;

import usb.IUsbConnectionHandler;
import usb.L;
import usb.UsbDS9490RController;

/**
 * The activity also listens for shared-preference changes, but only between onResume and onPause;
 * the dialog-edited settings do not go through SharedPreferences and are kept as summary strings
 * instead.
 */
public class missionDS1921 extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Static so the USB task classes can show and dismiss it; a new one is created on each Start
	 * press, shown only once the button is confirmed working, and dismissed when Mission finishes.
	 */
	public static ProgressDialog progressDialog;
	
	/**
	 * Preference handles looked up in onCreate; each numeric one keeps its value as "<number>
	 * <unit>" in its summary, and the code recovers the number with split(" ")[0].
	 */
	private Preference prefsamplerate;
	private Preference prefcab;
	private CheckBoxPreference prefrollover;
	private CheckBoxPreference prefsynchro;
	private Preference prefhighlevel;
	private Preference prefhighleveltempo;
	private Preference preflowlevel;
	private Preference preflowleveltempo;
	private Preference prefnvram;
	
    /**
     * Keys must match those in R.xml.missionds1921, since findPreference looks them up there; a
     * mismatch gives a null preference and onCreate fails on the first setSummary call.
     */
    public static final String KEY_PREF_MISSIONDS1921_SAMPLERATE = "pref_samplerate";
    public static final String KEY_PREF_MISSIONDS1921_CAB = "pref_cab";
    public static final String KEY_PREF_MISSIONDS1921_ROLLOVER = "pref_rollover";
    public static final String KEY_PREF_MISSIONDS1921_SYNCHRO = "pref_synchro";
    public static final String KEY_PREF_MISSIONDS1921_HIGHLEVEL = "pref_highlevel";
    public static final String KEY_PREF_MISSIONDS1921_HIGHLEVELTEMPO = "pref_highleveltempo";
    public static final String KEY_PREF_MISSIONDS1921_LOWLEVEL = "pref_lowlevel";
    public static final String KEY_PREF_MISSIONDS1921_LOWLEVELTEMPO = "pref_lowleveltempo";
    public static final String KEY_PREF_MISSIONDS1921_NVRAM = "pref_NVRAM";

    /**
     * Mission parameters filled by the Start button and read by Mission.doInBackground; being
     * public static, they outlive this instance and are readable from other classes. mis_rollover
     * holds 0 or 1 as a double, and mis_nvram ends up holding the fully packed mission text.
     */
    public static String mis_nvram;
    public static double mis_samplerate;
    public static double mis_cab;
    public static double mis_rollover;
    public static Boolean mis_synchro;
    public static double mis_highlevel;
    public static String mis_highleveltempo;
    public static double mis_lowlevel;
    public static String mis_lowleveltempo;
    
    /**
     * Hex ROM IDs built in GetAddressTask with the byte order of ROM_NO_LIST reversed; rom_id_used
     * is the index handed to isButtonWorking and Mission.
     */
    private static String[] rom_ids;
    public static String adapterSN;
    public static Integer rom_id_used;
    
    // usb stuff...
    private static final int VID = 0x4FA;
    /**
     * Passed together with VID to every UsbDS9490RController this activity creates.
     */
    private static final int PID = 0x2490;

/**
 * One controller serves the whole task chain; it is replaced on each Start press and set to null
 * by onDeviceNotFound, after which the next press takes the branch that builds a new one.
 */
private UsbDS9490RController sUsbController;

	/**
	 * Builds the preference screen from XML, gives each numeric preference its default summary and
	 * an input dialog, then swaps in the buttonmission layout for the Cancel and Start buttons.
	 * The deprecation warning is suppressed because addPreferencesFromResource and findPreference
	 * on PreferenceActivity are deprecated.
	 */
	@SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.missionds1921);
        
        prefsamplerate = findPreference(KEY_PREF_MISSIONDS1921_SAMPLERATE);
        // Default sample rate; the dialog below accepts 1 to 255 and falls back to this value for
        // anything outside.
        prefsamplerate.setSummary("1 Mins");
        prefsamplerate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	 public boolean onPreferenceClick(Preference preference) {
                 // Each click inflates a new prompt view, so nothing carries over between openings
                 // except the summary the field is pre-filled from.
                 LayoutInflater li = LayoutInflater.from(missionDS1921.this);
                 View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);

                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                         missionDS1921.this);

                 // set prompt view to alertdialog builder
                 alertDialogBuilder.setView(promptsView);

                 final EditText userInput = (EditText) promptsView
                         .findViewById(R.id.editTextDialogUserInput);
                 final Spinner spinner = (Spinner) promptsView
                         .findViewById(R.id.spinner);
                 // Pre-fills the field with the number part of the summary, e.g. "1 Mins" gives
                 // "1".
                 userInput.setText(prefsamplerate.getSummary().toString().split(" ")[0]);
                 // The spinner has a single unit entry, so getSelectedItem() returns "Mins" and
                 // the summary keeps the "<number> Mins" shape that Start parses.
                 List<String> list = new ArrayList<String>();
                 list.add("Mins");
                 ArrayAdapter adapter2 = new ArrayAdapter(missionDS1921.this,android.R.layout.simple_spinner_dropdown_item, list);                  
                 spinner.setAdapter(adapter2);
                 
                 // set dialog buttons and title
                 alertDialogBuilder
                         .setCancelable(false)
                         .setPositiveButton("OK",
                                 new DialogInterface.OnClickListener() {
                                     // Empty text leaves the summary unchanged; a value outside 1
                                     // to 255 resets it to "1 Mins" rather than keeping the
                                     // previous one, e.g. 300 yields "1 Mins" and 60 yields "60
                                     // Mins". The raw text is stored, not the parsed number.
                                     // Because of setCancelable(false) the dialog closes only
                                     // through OK or Cancel.
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                    	 if(!userInput.getText().toString().equals(""))
                                    	 {
                                    		 Integer temp=Integer.parseInt(userInput.getText().toString());
                                             if(temp.intValue()>255 || temp.intValue()<1)
                                             {
                                             	prefsamplerate.setSummary("1 " +spinner.getSelectedItem().toString());
                                             }
                                             else
                                             {
                                             	prefsamplerate.setSummary(userInput.getText()+ " " +spinner.getSelectedItem().toString());
                                             }
                                    	 }
                                         }
                                 })
                         .setNegativeButton("Cancel",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                         dialog.cancel();
                                     }
                                 })
                         .setTitle(R.string.m_samplerate);

                 // create alert dialog
                 AlertDialog alertDialog = alertDialogBuilder.create();

                 // show it
                 alertDialog.show();
         		 // Focus goes to the field, and the keyboard request is posted 100 ms later so it
         		 // runs after show() has put the dialog on screen.
         		 userInput.requestFocus();
            	  userInput.postDelayed(new Runnable() {
            	    public void run() {
            	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	      imm.showSoftInput(userInput, 0);
            	    }
            	  }, 100);
            	// Returning true marks the click as handled.
            	return true;
            	}
        });

        prefcab = findPreference(KEY_PREF_MISSIONDS1921_CAB);
        // Default start delay; the dialog accepts 0 to 65535 and falls back to 0. This value is
        // later packed into the mission text without zero padding.
        prefcab.setSummary("0 Mins");
        prefcab.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	 public boolean onPreferenceClick(Preference preference) {
                 LayoutInflater li = LayoutInflater.from(missionDS1921.this);
                 View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);

                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                         missionDS1921.this);

                 // set prompt view to alertdialog builder
                 alertDialogBuilder.setView(promptsView);

                 final EditText userInput = (EditText) promptsView
                         .findViewById(R.id.editTextDialogUserInput);
                 final Spinner spinner = (Spinner) promptsView
                         .findViewById(R.id.spinner);
                 userInput.setText(prefcab.getSummary().toString().split(" ")[0]);
                 
                 List<String> list = new ArrayList<String>();
                 list.add("Mins");
                 ArrayAdapter adapter2 = new ArrayAdapter(missionDS1921.this,android.R.layout.simple_spinner_dropdown_item, list);                  
                 spinner.setAdapter(adapter2);

                 // set dialog buttons and title
                 alertDialogBuilder
                         .setCancelable(false)
                         .setPositiveButton("OK",
                                 new DialogInterface.OnClickListener() {
                                     // Same flow as the sample-rate dialog, but the range is 0 to
                                     // 65535 and an out-of-range entry becomes "0 Mins".
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                    	 if(!userInput.getText().toString().equals(""))
                                    	 {
                                    		 Integer temp=Integer.parseInt(userInput.getText().toString());
                                             if(temp.intValue()>65535 || temp.intValue()<0)
                                             {
                                            	 prefcab.setSummary("0 " +spinner.getSelectedItem().toString());
                                             }
                                             else
                                             {
                                            	 prefcab.setSummary(userInput.getText()+ " " +spinner.getSelectedItem().toString());
                                             }
                                    	 }
                                     }
                                 })
                         .setNegativeButton("Cancel",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                         dialog.cancel();
                                     }
                                 })
                         .setTitle(R.string.m_cab);

                 // create alert dialog
                 AlertDialog alertDialog = alertDialogBuilder.create();

                 // show it
                 alertDialog.show();
          		 userInput.requestFocus();
            	  userInput.postDelayed(new Runnable() {
            	    public void run() {
            	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	      imm.showSoftInput(userInput, 0);
            	    }
            	  }, 100);
            	return true;
            	}
        	
        });

        prefrollover = (CheckBoxPreference) findPreference(KEY_PREF_MISSIONDS1921_ROLLOVER);
        // Checkbox states are forced on every creation: rollover off, synchronization on,
        // regardless of earlier choices.
        prefrollover.setChecked(false);
		
        prefsynchro = (CheckBoxPreference) findPreference(KEY_PREF_MISSIONDS1921_SYNCHRO);
        prefsynchro.setChecked(true);
        
        prefhighlevel = findPreference(KEY_PREF_MISSIONDS1921_HIGHLEVEL);
        // Alarm levels use the temperature prompt and parse as doubles, so decimals such as 25.5
        // are accepted; both levels are limited to -40 to 85.
        prefhighlevel.setSummary("85 °C");
        prefhighlevel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	 public boolean onPreferenceClick(Preference preference) {
                 LayoutInflater li = LayoutInflater.from(missionDS1921.this);
                 View promptsView = li.inflate(R.layout.prompts_ds1921_temperature, null);

                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                		 missionDS1921.this);

                 // set prompt view to alertdialog builder
                 alertDialogBuilder.setView(promptsView);

                 final EditText userInput = (EditText) promptsView
                         .findViewById(R.id.editTextDialogUserInput);
                 final Spinner spinner = (Spinner) promptsView
                         .findViewById(R.id.spinner);
                 // Pre-fills from the summary, e.g. "85 °C" gives "85".
                 userInput.setText(prefhighlevel.getSummary().toString().split(" ")[0]);
                 List<String> list = new ArrayList<String>();
                 list.add("°C");
                 ArrayAdapter adapter2 = new ArrayAdapter(missionDS1921.this, android.R.layout.simple_spinner_dropdown_item, list);                  
                 spinner.setAdapter(adapter2);

                 // set dialog buttons and title
                 alertDialogBuilder
                         .setCancelable(false)
                         .setPositiveButton("OK",
                                 new DialogInterface.OnClickListener() {
                                     // An out-of-range high level resets to "85 °C"; e.g. 90 gives
                                     // "85 °C", while -10 is kept as "-10 °C".
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                    	 if(!userInput.getText().toString().equals(""))
                                    	 {
                                    		 Double temp=Double.parseDouble(userInput.getText().toString());
                                             if(temp>85 || temp<-40)
                                             {
                                            	 prefhighlevel.setSummary("85 " +spinner.getSelectedItem().toString());
                                             }
                                             else
                                             {
                                            	 prefhighlevel.setSummary(userInput.getText()+ " " +spinner.getSelectedItem().toString());
                                             }
                                    	 }
                                 }})
                         .setNegativeButton("Cancel",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                         dialog.cancel();
                                     }
                                 })
                         .setTitle(R.string.m_highlevel);

                 // create alert dialog
                 AlertDialog alertDialog = alertDialogBuilder.create();

                 // show it
                 alertDialog.show();
          		 userInput.requestFocus();
            	  userInput.postDelayed(new Runnable() {
            	    public void run() {
            	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	      imm.showSoftInput(userInput, 0);
            	    }
            	  }, 100);
            	return true;
            	}
        	
        });
        
        prefhighleveltempo = findPreference(KEY_PREF_MISSIONDS1921_HIGHLEVELTEMPO);
        // Alarm delays accept 0 to 9999; since the sample rate is at least 1, the sample count
        // packed at Start also stays within 4 digits.
        prefhighleveltempo.setSummary("0 Mins");
        prefhighleveltempo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	 public boolean onPreferenceClick(Preference preference) {
                 LayoutInflater li = LayoutInflater.from(missionDS1921.this);
                 View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);

                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                		 missionDS1921.this);

                 // set prompt view to alertdialog builder
                 alertDialogBuilder.setView(promptsView);

                 final EditText userInput = (EditText) promptsView
                         .findViewById(R.id.editTextDialogUserInput);
                 final Spinner spinner = (Spinner) promptsView
                         .findViewById(R.id.spinner);
                 // Pre-filled from the current delay, so reopening shows the last accepted value.
                 userInput.setText(prefhighleveltempo.getSummary().toString().split(" ")[0]);

                 
                 List<String> list = new ArrayList<String>();
                 list.add("Mins");
                 ArrayAdapter adapter2 = new ArrayAdapter(missionDS1921.this, android.R.layout.simple_spinner_dropdown_item, list);                  
                 spinner.setAdapter(adapter2);
 
                 // set dialog buttons and title
                 alertDialogBuilder
                         .setCancelable(false)
                         .setPositiveButton("OK",
                                 new DialogInterface.OnClickListener() {
                                     // Out-of-range entries reset to "0 Mins"; the check that the
                                     // delay is a multiple of the sample rate is left to the Start
                                     // button.
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                    	 if(!userInput.getText().toString().equals(""))
                                    	 {
                                    		 Integer temp=Integer.parseInt(userInput.getText().toString());
                                             if(temp.intValue()>9999 || temp.intValue()<0)
                                             {
                                            	 prefhighleveltempo.setSummary("0 " +spinner.getSelectedItem().toString());
                                             }
                                             else
                                             {
                                            	 prefhighleveltempo.setSummary(userInput.getText()+ " " +spinner.getSelectedItem().toString());
                                             }
                                    	 }
                                 }})
                         .setNegativeButton("Cancel",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                         dialog.cancel();
                                     }
                                 })
                         .setTitle(R.string.m_highleveltempo);

                 // create alert dialog
                 AlertDialog alertDialog = alertDialogBuilder.create();

                 // show it
                 alertDialog.show();
          		 userInput.requestFocus();
            	  userInput.postDelayed(new Runnable() {
            	    public void run() {
            	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	      imm.showSoftInput(userInput, 0);
            	    }
            	  }, 100);
            	return true;
            	}
        	
        });
        
        
        preflowlevel = findPreference(KEY_PREF_MISSIONDS1921_LOWLEVEL);
        // The low level defaults to the bottom of the -40 to 85 range, so the default high/low
        // pair passes the order check at Start.
        preflowlevel.setSummary("-40 °C");
        preflowlevel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	 public boolean onPreferenceClick(Preference preference) {
                 LayoutInflater li = LayoutInflater.from(missionDS1921.this);
                 View promptsView = li.inflate(R.layout.prompts_ds1921_temperature, null);

                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                		 missionDS1921.this);

                 // set prompt view to alertdialog builder
                 alertDialogBuilder.setView(promptsView);

                 final EditText userInput = (EditText) promptsView
                         .findViewById(R.id.editTextDialogUserInput);
                 final Spinner spinner = (Spinner) promptsView
                         .findViewById(R.id.spinner);
                 userInput.setText(preflowlevel.getSummary().toString().split(" ")[0]);
                 List<String> list = new ArrayList<String>();
                 list.add("°C");
                 ArrayAdapter adapter2 = new ArrayAdapter(missionDS1921.this, android.R.layout.simple_spinner_dropdown_item, list);                  
                 spinner.setAdapter(adapter2);
                 
                 // set dialog buttons and title
                 alertDialogBuilder
                         .setCancelable(false)
                         .setPositiveButton("OK",
                                 new DialogInterface.OnClickListener() {
                                     // An out-of-range low level falls back to "-40 °C"; high and
                                     // low are only compared against each other when Start is
                                     // pressed.
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                    	 if(!userInput.getText().toString().equals(""))
                                    	 {
                                    		 Double temp=Double.parseDouble(userInput.getText().toString());
                                             if(temp>85 || temp<-40)
                                             {
                                            	 preflowlevel.setSummary("-40 " +spinner.getSelectedItem().toString());
                                             }
                                             else
                                             {
                                            	 preflowlevel.setSummary(userInput.getText()+ " " +spinner.getSelectedItem().toString());
                                             }
                                    	 }
                                 }})
                         .setNegativeButton("Cancel",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                         dialog.cancel();
                                     }
                                 })
                         .setTitle(R.string.m_lowlevel);

                 // create alert dialog
                 AlertDialog alertDialog = alertDialogBuilder.create();

                 // show it
                 alertDialog.show();
          		 userInput.requestFocus();
            	  userInput.postDelayed(new Runnable() {
            	    public void run() {
            	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	      imm.showSoftInput(userInput, 0);
            	    }
            	  }, 100);
            	return true;
            	}
        	
        });
        
        preflowleveltempo = findPreference(KEY_PREF_MISSIONDS1921_LOWLEVELTEMPO);
        // Same 0 to 9999 range and "0 Mins" fallback as the high-level delay.
        preflowleveltempo.setSummary("0 Mins");
        preflowleveltempo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	 public boolean onPreferenceClick(Preference preference) {
                 LayoutInflater li = LayoutInflater.from(missionDS1921.this);
                 View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);

                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                		 missionDS1921.this);

                 // set prompt view to alertdialog builder
                 alertDialogBuilder.setView(promptsView);

                 final EditText userInput = (EditText) promptsView
                         .findViewById(R.id.editTextDialogUserInput);
                 final Spinner spinner = (Spinner) promptsView
                         .findViewById(R.id.spinner);
                 userInput.setText(preflowleveltempo.getSummary().toString().split(" ")[0]);
                 
                 List<String> list = new ArrayList<String>();
                 list.add("Mins");
                 ArrayAdapter adapter2 = new ArrayAdapter(missionDS1921.this, android.R.layout.simple_spinner_dropdown_item, list);                  
                 spinner.setAdapter(adapter2);

                 // set dialog buttons and title
                 alertDialogBuilder
                         .setCancelable(false)
                         .setPositiveButton("OK",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                    	 if(!userInput.getText().toString().equals(""))
                                    	 {
                                    		 Integer temp=Integer.parseInt(userInput.getText().toString());
                                             if(temp.intValue()>9999 || temp.intValue()<0)
                                             {
                                            	 preflowleveltempo.setSummary("0 " +spinner.getSelectedItem().toString());
                                             }
                                             else
                                             {
                                            	 preflowleveltempo.setSummary(userInput.getText()+ " " +spinner.getSelectedItem().toString());
                                             }
                                    	 }
                                 }})
                         .setNegativeButton("Cancel",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                         dialog.cancel();
                                     }
                                 })
                         .setTitle(R.string.m_lowleveltempo);

                 // create alert dialog
                 AlertDialog alertDialog = alertDialogBuilder.create();

                 // show it
                 alertDialog.show();
          		 userInput.requestFocus();
            	  userInput.postDelayed(new Runnable() {
            	    public void run() {
            	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            	      imm.showSoftInput(userInput, 0);
            	    }
            	  }, 100);
            	return true;
            	}
        	
        });
        
       

        prefnvram = findPreference(KEY_PREF_MISSIONDS1921_NVRAM);
        // The summary starts as the localized prompt text; both the dialog and the Start button
        // treat a summary beginning with either of the two prompt strings as no text.
        prefnvram.setSummary(getString(R.string.m_NVRAM_Texte));
        prefnvram.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	 public boolean onPreferenceClick(Preference preference) {
                 LayoutInflater li = LayoutInflater.from(missionDS1921.this);
                 View promptsView = li.inflate(R.layout.prompts_ds1921_texte, null);
                 
                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                		 missionDS1921.this);
                 
                 // set prompt view to alertdialog builder
                 alertDialogBuilder.setView(promptsView);
                 
                 final EditText userInput = (EditText) promptsView
                         .findViewById(R.id.editTextDialogUserInput);
                 
                 // lastIndexOf(...) == 0 holds when the summary begins with the prompt and does
                 // not contain it again later.
                 mis_nvram = prefnvram.getSummary().toString();
                 // the placeholder text is shown as an empty field
                 if(mis_nvram.lastIndexOf("Tapez votre texte ici") == 0)
                 {
                	 userInput.setText("");
                 }
                 else if(mis_nvram.lastIndexOf("Type your text here..") == 0)
                 {
                    	 userInput.setText("");
                 }
                 else
                 {

                	// Otherwise the user's earlier text is offered for editing.
                	userInput.setText(prefnvram.getSummary());
                 }
                 // set dialog buttons and title
                 alertDialogBuilder
                         .setCancelable(false)
                         .setPositiveButton("OK",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                    	 // The text is stored as typed, with no length check here;
                                    	 // newlines are converted only at Start.
                                    	 prefnvram.setSummary(userInput.getText());
                                     }
                                 })
                         .setNegativeButton("Cancel",
                                 new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog,
                                             int id) {
                                         dialog.cancel();
                                     }
                                 })
                         .setTitle(R.string.m_NVRAM);
                 
                 // create alert dialog
                 AlertDialog alertDialog = alertDialogBuilder.create();
                 
                 // show it
                 alertDialog.show();
                 userInput.requestFocus();
           	  	 userInput.postDelayed(new Runnable() {
           	  		 public void run() {
           	  			 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
           	  			 imm.showSoftInput(userInput, 0);
           	  		 }
         	  	 }, 100);
         	     return true;
        	}
        });
     
        // PreferenceActivity needs the buttonmission layout to hold a ListView with id
        // android.R.id.list for the preferences added above to show.
        setContentView(R.layout.buttonmission);
        
        // Cancel opens IButtonReaderActivity without finishing this activity, so this screen stays
        // on the back stack.
        final Button button_cancel = (Button)findViewById(R.id.buttoncancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
			 		Intent j = new Intent(getApplicationContext(), IButtonReaderActivity.class);
    				startActivity(j);
            }
        });

        // Start reads every setting back from the UI, validates, packs the mission text, then
        // starts the USB task chain.
        final Button button = (Button)findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
					
                mis_nvram = prefnvram.getSummary().toString();
                
		        // Checkbox states become mis_synchro as a Boolean and mis_rollover as 0 or 1, the
		        // forms passed to the controller's missionDS1921.
		        if (String.valueOf(prefsynchro.isChecked()) == "false") 
		        {
		        	mis_synchro = false;
		        }else{
		        	mis_synchro = true;
		        	}
		        
		        if (String.valueOf(prefrollover.isChecked()) == "false")
		        {
		        	mis_rollover = 0;
		        } else {
		        	mis_rollover = 1;
		        }
		        
		        // Numbers are parsed back from the summaries, e.g. "60 Mins" gives 60.0 and "-10
		        // °C" gives -10.0.
		        mis_samplerate = Double.parseDouble(prefsamplerate.getSummary().toString().split(" ")[0]);
		        mis_cab = Double.parseDouble(prefcab.getSummary().toString().split(" ")[0]);

		        mis_highlevel = Double.parseDouble(prefhighlevel.getSummary().toString().split(" ")[0]);
		        mis_lowlevel = Double.parseDouble(preflowlevel.getSummary().toString().split(" ")[0]);
		        
		        // Equal levels pass; only a high level strictly below the low level shows the
		        // m_pbtemp alert, and then nothing is sent.
		        if(mis_highlevel<mis_lowlevel)
		        {
		        	
		        	AlertDialog.Builder alertDialogBuilder_askexportasbol = new AlertDialog.Builder(missionDS1921.this);
                	alertDialogBuilder_askexportasbol.setTitle(getString(R.string.title_pref_mission));
                	alertDialogBuilder_askexportasbol.setMessage(getString(R.string.m_pbtemp));
						alertDialogBuilder_askexportasbol.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						
						alertDialogBuilder_askexportasbol.show();
		        	
					
		        	
					} 
					else 
					{
						// Rereads the sample rate so the delays below are checked against the
						// value currently in the summary.
						mis_samplerate = Double.parseDouble(prefsamplerate.getSummary().toString().split(" ")[0]);
				        // Math.IEEEremainder rounds the quotient to the nearest integer, so the
				        // result is zero exactly when the delay is a whole multiple: rate 5 with
				        // delay 20 gives 0 and passes, delay 12 gives 2 and shows m_pbtempo, and a
				        // delay of 0 always passes.
				        double temp = Double.parseDouble(prefhighleveltempo.getSummary().toString().split(" ")[0]);
				        double temp2 = Double.parseDouble(preflowleveltempo.getSummary().toString().split(" ")[0]);
				        
				        // alarm delays must be a multiple of the sample rate
				        if(Math.IEEEremainder(temp,mis_samplerate) != 0)
				        {
				        	AlertDialog.Builder alertDialogBuilder_askexportasbol = new AlertDialog.Builder(missionDS1921.this);
		                	alertDialogBuilder_askexportasbol.setTitle(getString(R.string.title_pref_mission));
		                	alertDialogBuilder_askexportasbol.setMessage(getString(R.string.m_pbtempo));
								alertDialogBuilder_askexportasbol.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								
								alertDialogBuilder_askexportasbol.show();
								// Returning leaves the click handler, so no USB task is started
								// after this alert.
								return;
				        }
				        
				        if(Math.IEEEremainder(temp2,mis_samplerate) != 0)
				        {
				        	AlertDialog.Builder alertDialogBuilder_askexportasbol = new AlertDialog.Builder(missionDS1921.this);
		                	alertDialogBuilder_askexportasbol.setTitle(getString(R.string.title_pref_mission));
		                	alertDialogBuilder_askexportasbol.setMessage(getString(R.string.m_pbtempo));
								alertDialogBuilder_askexportasbol.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								
								alertDialogBuilder_askexportasbol.show();
								return;
				        	}
					        
					        // Delay in samples, e.g. 20 Mins at a rate of 5 gives 4; the integer
					        // division is exact because the remainder checks above passed.
					        String convert3=String.valueOf(Integer.parseInt(preflowleveltempo.getSummary().toString().split(" ")[0])/(int)mis_samplerate);
					        
					        // The three ifs run in sequence and each brings the string to 4
					        // digits, so "4" becomes "0004" and "123" becomes "0123"; a 4-digit
					        // value is left alone.
					        if (convert3.length()==1)
					        {
					        	convert3="000"+convert3;
					        }
					        if (convert3.length()==2)
					        {
					        	convert3="00"+convert3;
					        }
					        if (convert3.length()==3)
					        {
					        	convert3="0"+convert3;
					        }
					        
					        String convert4=String.valueOf(Integer.parseInt(prefhighleveltempo.getSummary().toString().split(" ")[0])/(int)mis_samplerate);
					        
					        if (convert4.length()==1)
					        {
					        	convert4="000"+convert4;
					        }
					        if (convert4.length()==2)
					        {
					        	convert4="00"+convert4;
					        }
					        if (convert4.length()==3)
					        {
					        	convert4="0"+convert4;
					        }
					        // The start delay is re-parsed as an int and written without padding,
					        // so 30 stays "30".
					        String convert5=String.valueOf(Integer.parseInt(prefcab.getSummary().toString().split(" ")[0]));
					        
			        // A prompt-only summary becomes empty text, and each newline is replaced by
			        // the "!RC!" marker, e.g. "a\nb" becomes "a!RC!b".
			        if(mis_nvram.lastIndexOf("Tapez votre texte ici") == 0) mis_nvram="";
			        if(mis_nvram.lastIndexOf("Type your text here..") == 0) mis_nvram="";
			        mis_nvram=mis_nvram.replace("\n", "!RC!");

			        // mission text: header, low and high alarm delays in samples, start delay, user text
			        mis_nvram = "12345678??" + convert3 + "!!" + convert4 + "!!1!!" + 
			        		 convert5 + "!!1!!" + mis_nvram+ "}}" ;
			        
			        // With low delay 10, high delay 20, rate 5, start delay 30 and text "a\nb",
			        // mis_nvram is now "12345678??0002!!0004!!1!!30!!1!!a!RC!b}}".
			        Log.i("YD","on va lancer le bouton");
			        // The progress dialog is created here but first shown in isButtonWorking once
			        // the button checks out.
			        progressDialog = new ProgressDialog(missionDS1921.this);
			        // A previous controller is stopped before it is replaced, so each press works
			        // with a new controller wired to mConnectionHandler.
			        if (sUsbController == null) {
			            Log.e("INFO", "UsbController null -> nouvelle instance");
			            sUsbController = new UsbDS9490RController(missionDS1921.this, mConnectionHandler, VID, PID);
			        }
			        else
			        {
			        	Log.e("INFO", "UsbController stop() -> nouvelle instance");
				        sUsbController.stop();
			            sUsbController = new UsbDS9490RController(missionDS1921.this, mConnectionHandler, VID, PID);
			        }
			        progressDialog.setMessage(getString(R.string.download) + " ...");
                    // Starts the chain; each task's onPostExecute launches the next, so the USB
                    // steps never overlap.
                    new InitUsbEpTask().execute();
		        }
            }
        });

    }
    
	 /**
	  * Callbacks given to each controller; the field initializer runs at construction, before
	  * onCreate, so the handler exists by the time Start uses it.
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
				// The null check lets this callback arrive after the controller has already been
				// cleared.
				if (sUsbController !=null)  {
					sUsbController.stop();
					sUsbController =null;
				}
			}
	    };
	    
		/**
		 * Runs initUsbDevice off the UI thread, then starts GetAddressTask with an empty argument
		 * array.
		 */
		private class InitUsbEpTask extends AsyncTask<Void, Void, Void> {
			@Override
			protected Void doInBackground(Void... params) {
				sUsbController.initUsbDevice();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				Log.i("INFO", "InitUsbEpTask executed : on va executer la commande GetAddressTask");
				new GetAddressTask().execute(new byte[][]{});
			}
		}
	    
		/**
		 * Runs getAddresses in the background and hands the controller's ROM_NO_LIST to
		 * onPostExecute, where deviceCount sets how many entries are converted.
		 */
		private class GetAddressTask extends AsyncTask<byte[], Void, byte[][]> {
			@Override
			protected byte[][] doInBackground(byte[]... params) {
				sUsbController.getAddresses();
				// The list field is read after getAddresses returns, and onPostExecute indexes it
				// directly by device position.
				return sUsbController.ROM_NO_LIST;
			}

			@Override
			protected void onPostExecute(byte[][] result) {
				Log.i("INFO", "GetAddressTask executed");
				super.onPostExecute(result);

				// rom_ids is replaced on each run and sized by deviceCount rather than by the
				// result array.
				rom_ids = new String[sUsbController.deviceCount];
				
				for (int i = 0; i < rom_ids.length; i++) {
					StringBuilder str = new StringBuilder();
					// Each byte becomes two lowercase hex digits; masking with 0xff keeps negative
					// bytes from sign-extending into extra digits.
					for (byte b : result[i])
						str.append(String.format("%02x", b & 0xff));
					String full = str.toString();
					// reverse the inner bytes and swap the first and last byte
					String temp = full.substring(2, full.length() - 2);
					// Reversing the inner pairs and then swapping the end bytes reverses the whole
					// byte order: bytes 01 02 03 give "010203", inner "02", and the result
					// "030201".
					String reverse = "";
					for (int i1 = temp.length(); i1 > 0; i1 = i1 - 2) {
						reverse = reverse + temp.substring(i1 - 2, i1);
					}
					reverse = full.substring(full.length() - 2, full.length()) + reverse
							+ full.substring(0, 2);
					// Upper-casing makes hex letters appear as A-F.
					rom_ids[i] = reverse.toUpperCase();
					// Only index 0 is copied into adapterSN, and rom_id_used is set to 1 only when
					// a second ID exists; with a single ID it keeps whatever value it held before.
					if (i==0)
					{
						adapterSN = rom_ids[i];
						Log.e("ADAPTERSN",""+rom_ids[i]);
					}
					if (i==1)
					{
						rom_id_used = 1;
					}
				}
				
				{
					// Runs in onPostExecute on the UI thread, after rom_ids and rom_id_used are
					// set.
					new isButtonRegonized().execute();
				}
			}

		}
		
		
		/**
		 * Asks the controller for an integer code and branches on it: 21 continues to
		 * isButtonWorking with rom_id_used, 2223 shows m_pbmauvaisbutton, 0 shows
		 * no_button_detected, and any other value shows the generic error message.
		 */
		private class isButtonRegonized extends AsyncTask<Void, Integer, Integer> {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				return sUsbController.isButtonRecognize();
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				Log.e("INFO", "Asynctask isButtonRecognized executed : "+missionDS1921.rom_id_used);

				// With an int literal on one side, == compares the unboxed value.
				if (result == 21)
				{
					new isButtonWorking().execute(rom_id_used);
				}
				else if (result == 2223)
				{
					AlertDialog.Builder alertDialogBuilder_askexportasbol = new AlertDialog.Builder(missionDS1921.this);
					alertDialogBuilder_askexportasbol.setTitle(getString(R.string.title_pref_mission));
					alertDialogBuilder_askexportasbol.setMessage(getString(R.string.m_pbmauvaisbutton));
						alertDialogBuilder_askexportasbol.setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder_askexportasbol.show();
				}
				
				else if (result == 0)
				{
					AlertDialog.Builder alertDialogBuilder_askexportasbol = new AlertDialog.Builder(missionDS1921.this);
					alertDialogBuilder_askexportasbol.setTitle(getString(R.string.title_pref_mission));
					alertDialogBuilder_askexportasbol.setMessage(getString(R.string.no_button_detected));
						alertDialogBuilder_askexportasbol.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder_askexportasbol.show();
				}	
				
				else {
					AlertDialog.Builder alertDialogBuilder_askexportasbol = new AlertDialog.Builder(missionDS1921.this);
					alertDialogBuilder_askexportasbol.setTitle(getString(R.string.title_pref_mission));
					alertDialogBuilder_askexportasbol.setMessage(getString(R.string.error));
						alertDialogBuilder_askexportasbol.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder_askexportasbol.show();
				}

			}
		}
		
		/**
		 * Checks the ROM_NO_LIST entry at the given index; the index is saved in romIdx because
		 * onPostExecute receives only the result.
		 */
		private class isButtonWorking extends AsyncTask<Integer, Void, Boolean> {
			Integer[] romIdx;

			@Override
			protected Boolean doInBackground(Integer... intIdx) {
				romIdx = intIdx;
				return sUsbController.isButtonWorking(sUsbController.ROM_NO_LIST[intIdx[0]]);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				Log.e("INFO", "Asynctask isButtonWorking executed");
				if (result ==false)
				{
					// On failure, button access is released before the alert is shown.
					sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
					AlertDialog.Builder alertDialogBuilder_askexportasbol = new AlertDialog.Builder(missionDS1921.this);
					alertDialogBuilder_askexportasbol.setTitle(getString(R.string.title_pref_mission));
					alertDialogBuilder_askexportasbol.setMessage(getString(R.string.button_is_not_working));
						alertDialogBuilder_askexportasbol.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						alertDialogBuilder_askexportasbol.show();
				}
				
				else if (result)
				{
						// On success getDeviceName is called on the entry, the progress dialog
						// appears, and Mission writes the settings to entry rom_id_used.
						sUsbController.getDeviceName(sUsbController.ROM_NO_LIST[romIdx[0]]);
						progressDialog.show();
						progressDialog.setMessage(getString(R.string.m_param) + " ...");
						new Mission().execute(rom_id_used);
				}
			}
		}
		

        /**
         * Sends every mis_* field to the controller's missionDS1921 for the chosen ROM entry; the
         * boolean result picks m_fini or button_is_not_working for the final alert.
         */
        private class Mission extends AsyncTask<Integer, Void, Boolean> {
			Integer[] romidInteger;
			@Override
			protected void onPreExecute() {

				super.onPreExecute();
				Log.i("INFO", "launch mission ...");
			}

			@Override
			protected Boolean doInBackground(Integer... romId) {
				romidInteger = romId;
				return sUsbController.missionDS1921(sUsbController.ROM_NO_LIST[romId[0]], mis_synchro, mis_lowlevel, mis_highlevel, mis_samplerate, mis_cab, mis_rollover, mis_nvram);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// isShowing guards against dismissing a dialog that is not on screen.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Button access is released whether or not the mission write succeeded; a
				// failed write is told as a button that does not work.
				sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
				Log.i("YD","On va afficher le message de succès");
				AlertDialog.Builder alertDialogBuilder_askexportasbol = new AlertDialog.Builder(missionDS1921.this);
				alertDialogBuilder_askexportasbol.setTitle(getString(R.string.title_pref_mission));
				alertDialogBuilder_askexportasbol.setMessage(getString(result ? R.string.m_fini : R.string.button_is_not_working));
					alertDialogBuilder_askexportasbol.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK on the final alert moves to IButtonReaderActivity, as Cancel
							// does.
							Intent j = new Intent(getApplicationContext(), IButtonReaderActivity.class);
							startActivity(j);
						}
					});
					alertDialogBuilder_askexportasbol.show();
			}
		}
	    
	/**
	 * Only EditTextPreference values get their text mirrored into the summary; any other
	 * preference type is left unchanged. Called only while registered, between onResume and
	 * onPause.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
        Preference statusPreference = findPreference(key);
        Log.i("SETTINGS",key);

        // Si c'est un champ texte on affiche le texte comme résumé
        if(statusPreference instanceof EditTextPreference)
        {
            EditTextPreference textPref = (EditTextPreference) statusPreference;
            statusPreference.setSummary(textPref.getText());
        }
	}
    
    @Override
    protected void onResume() {
      super.onResume();
      // Registering on resume and unregistering on pause limits these callbacks to the time the
      // screen is in the foreground.
      getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onPause() {
      super.onPause();

      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
	

}
