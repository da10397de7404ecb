/*
 * Builds a preference screen where the user sets the mission parameters of a DS1922 iButton, then
 * programs the button through a USB 1-Wire adapter. Each parameter lives only in its preference
 * summary as text such as "5 Mins" or "85 °C". Click listeners open dialogs that check the input
 * and rewrite those summaries. The mission button parses every summary back into the public static
 * mis_* fields, checks them against each other and recreates the USB controller. A chain of
 * AsyncTasks then runs in a fixed order: InitUsbEpTask, GetAddressTask, isButtonRegonized,
 * isButtonWorking and Mission. Each task is started from the previous one's onPostExecute, and all
 * of them share sUsbController.
 */
package activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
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
 * The shared-preference listener is registered only between onResume and onPause. The parameter
 * dialogs below do not go through it; they write preference summaries directly.
 */
public class missionDS1922 extends PreferenceActivity implements 
SharedPreferences.OnSharedPreferenceChangeListener {


	/**
	 * Keys of the preferences declared in R.xml.missionds1922, each looked up by findPreference in
	 * onCreate.
	 */
	public static final String KEY_PREF_MISSIONDS1922_SAMPLERATE = "pref_samplerate";
	public static final String KEY_PREF_MISSIONDS1922_RESOLUTION = "pref_resolution";
	public static final String KEY_PREF_MISSIONDS1922_SUTA = "pref_suta";
	public static final String KEY_PREF_MISSIONDS1922_CAB = "pref_cab";
	public static final String KEY_PREF_MISSIONDS1922_ROLLOVER = "pref_rollover";
	public static final String KEY_PREF_MISSIONDS1922_SYNCHRO = "pref_synchro";
	public static final String KEY_PREF_MISSIONDS1922_HIGHLEVEL = "pref_highlevel";
	public static final String KEY_PREF_MISSIONDS1922_HIGHLEVELTEMPO = "pref_highleveltempo";
	public static final String KEY_PREF_MISSIONDS1922_LOWLEVEL = "pref_lowlevel";
	public static final String KEY_PREF_MISSIONDS1922_LOWLEVELTEMPO = "pref_lowleveltempo";
	public static final String KEY_PREF_MISSIONDS1922_NVRAM = "pref_NVRAM";
	
	/**
	 * Mission values parsed from the summaries when the mission button is pressed. They are public
	 * static, so the Mission task reads them on its background thread.
	 */
	public static double mis_samplerate;
	public static String mis_resolution;
	public static String mis_suta;
	public static double mis_cab;
	public static double mis_rollover;
	public static Boolean mis_synchro;
	public static double mis_highlevel;
	public static String mis_highleveltempo;
	public static double mis_lowlevel;
	public static String mis_lowleveltempo;
	public static String mis_nvram;
	/**
	 * Either "_Sec" or "_Min". An hour rate is sent as minutes, the rate multiplied by 60, with
	 * "_Min".
	 */
	public static String mis_samplerateUnit;
	/**
	 * Set by GetAddressTask to the reordered id of device index 0.
	 */
	public static String adapterSN;
	
	/**
	 * Preference handles found in onCreate. Their summaries hold the current values as "<number>
	 * <unit>", except the NVRAM text, and the mission button splits them on a space.
	 */
	private Preference prefsamplerate;
	private Preference prefcab;
	private Preference prefhighleveltempo;
	private Preference preflowleveltempo;
	private Preference prefresolution;
	private Preference prefhighlevel;
	private Preference preflowlevel;
	private Preference prefnvram;
	private CheckBoxPreference prefsuta;
	private CheckBoxPreference prefrollover;
	private CheckBoxPreference prefsynchro;
	/**
	 * Created on each mission start, shown only once the button is found working, and dismissed in
	 * Mission.onPostExecute.
	 */
	public static ProgressDialog progressDialog;

    /**
     * Rebuilt on every mission start. It is set to null by onDeviceNotFound and by the OK of the
     * final Mission alert.
     */
    private UsbDS9490RController sUsbController;
    /**
     * Hex ids of the devices found, one per index of ROM_NO_LIST, with their byte order reversed.
     */
    private static String[] rom_ids;
    /**
     * Index into ROM_NO_LIST of the button to program. GetAddressTask sets it to 1 when a second
     * device is found, index 0 being kept as the adapter.
     */
    public static Integer rom_id_used;
    /**
     * USB vendor and product ids that the controller is constructed with.
     */
    private static final int VID = 0x4FA;
    private static final int PID = 0x2490;

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The preference XML must be inflated before the findPreference calls below, otherwise
		// none of the keys can be found.
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.missionds1922);
	
		
		prefsamplerate = findPreference(KEY_PREF_MISSIONDS1922_SAMPLERATE);
		// Default sample rate. The dialog and the mission button both expect exactly a number and
		// a unit separated by one space.
		prefsamplerate.setSummary("1 Mins");
		prefsamplerate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference prefsamplerate) {
	    		LayoutInflater li = LayoutInflater.from(missionDS1922.this);
	    		View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				missionDS1922.this);
	    		
	    		alertDialogBuilder.setView(promptsView);
	    		
	    		final EditText userInput = (EditText) promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);
	    		// The current summary seeds the dialog: "1 Mins" splits into "1" for the text
	    		// field and "Mins" for the spinner.
	    		String summary = prefsamplerate.getSummary().toString();
	    		
	    		
	    		String[] strSplitter = summary.split(" ");
	    		String sr = strSplitter[0];
	    		String ut = strSplitter[1];
	    		userInput.setText(sr);
	    		
	    		// Spinner positions 0, 1 and 2 are the three unit words matched against ut below.
	    		// A unit matching none of them leaves the spinner on its first entry.
	    		List<String> list = new ArrayList<String>();
	    		list.add("Secs");
	    		list.add("Mins");
	    		list.add("Hrs");
	    		
	    		
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(missionDS1922.this, android.R.layout.simple_spinner_dropdown_item, list);
	    		
	    		spinner.setAdapter(adapter);
	    		
	    		Log.i("YD",ut+"");	    		
	    		if (ut.equals("Secs"))	{spinner.setSelection(0);}
	    		if (ut.equals("Mins")){spinner.setSelection(1);}
	    		if (ut.equals("Hrs")) {spinner.setSelection(2);}
	    		// Not cancelable, so the dialog closes only through OK or Cancel.
	    		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

  					// An empty entry leaves every summary unchanged.
  					if (userInput.getText().toString().equals("")) {

  					}
  					else{
  						Integer userInt = Integer.parseInt(userInput.getText().toString());
  						// The accepted range is 1 to 255. Outside it the number resets to 1 but
  						// the chosen unit is still applied, so 300 with Hrs gives "1 Hrs".
  						if ((userInt > 255)||(userInt < 1))	
  						{
  							prefsamplerate.setSummary("1 "+spinner.getSelectedItem().toString());
  						}
  						else {
  							prefsamplerate.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  						}
  						// Both tempo summaries keep their number and take the new unit, so "5
  						// Mins" becomes "5 Hrs" after Hrs is chosen. Their own dialogs offer only
  						// this unit, which keeps the tempos in the sample-rate unit that the
  						// mission button assumes.
  						String summary2 = prefhighleveltempo.getSummary().toString();
  			    		String[] strSplitter2 = summary2.split(" ");
  			    		prefhighleveltempo.setSummary(strSplitter2[0]+" "+spinner.getSelectedItem().toString());
  			    		
  			    		summary2 = preflowleveltempo.getSummary().toString();
  			    		strSplitter2 = summary2.split(" ");
  			    		preflowleveltempo.setSummary(strSplitter2[0]+" "+spinner.getSelectedItem().toString());   			    		  						
  					}
	    			
	    		
	    		}
	    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id){
	    				dialog.cancel();
	    			}
	    		}).setTitle(R.string.m_samplerate);
	    		
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		
	    		alertDialog.show();
	    		// Focus goes to the field. The soft keyboard is requested 100 ms later through the
	    		// view's queue, after show() has returned, rather than straight away.
	    		userInput.requestFocus();
	    		userInput.postDelayed(new Runnable(){
	    			public void run(){
	    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    				imm.showSoftInput(userInput, 0);
	    			}
	    		}, 100);	    		
	    		// Returning true marks the click as handled.
	    		return true;
	    	}
	    });
		
		
		prefresolution = findPreference(KEY_PREF_MISSIONDS1922_RESOLUTION);
		// Resolution defaults to 0.5 °C. The mission button maps "0.5" to "8_bit" and anything
		// else to "16_bit".
		prefresolution.setSummary("0.5 °C");
		prefresolution.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference prefresolution) {
	    		LayoutInflater li = LayoutInflater.from(missionDS1922.this);
	    		View promptsView = li.inflate(R.layout.prompts_ds1922_resolution, null);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				missionDS1922.this);
	    		
	    		alertDialogBuilder.setView(promptsView);
	    		
	    		final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);
	    		String summary = prefresolution.getSummary().toString();
	    		
	    		
	    		// Only the number part, "0.1" or "0.5", is compared to choose the spinner
	    		// position.
	    		String[] strSplitter = summary.split(" ");
	    		String sr = strSplitter[0];
	    		List<String> list = new ArrayList<String>();
	    		list.add("0.1 °C");
	    		list.add("0.5 °C");
	    		
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(missionDS1922.this, android.R.layout.simple_spinner_dropdown_item, list);
	    		
	    		spinner.setAdapter(adapter);
	    		
	    		Log.i("YD",sr+"");	    		
	    		if (sr.equals("0.1"))	{spinner.setSelection(0);}
	    		if (sr.equals("0.5")){spinner.setSelection(1);}
	    		
	    		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

  					// The summary takes the full spinner text, for example "0.1 °C", so it keeps
  					// the number-space-unit shape.
  					prefresolution.setSummary(spinner.getSelectedItem().toString());   			    		  						
  					
	    			
	    		
	    		}
	    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id){
	    				dialog.cancel();
	    			}
	    		}).setTitle(R.string.m_resolution);
	    		
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		
	    		alertDialog.show();
    		
	    		return true;
	    	}
	    });
		
		prefsuta =  (CheckBoxPreference) findPreference(KEY_PREF_MISSIONDS1922_SUTA);
		// SUTA starts unchecked, which keeps the start delay editable.
		prefsuta.setChecked(false);
		prefsuta.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		// When SUTA is checked, the start delay is also forced back to "0 Mins", so a mission
		// started with SUTA checked carries a zero delay.
		public boolean onPreferenceClick(Preference prefimmediatedownload) {
				
				//Le retard de démarrage n'est modifiable que sans SUTA
				if (String.valueOf(prefsuta.isChecked())=="false"){prefcab.setEnabled(true);}
				else {prefcab.setEnabled(false);prefcab.setSummary("0 Mins");}
				return true;
				
			}
		});
		
		prefcab = findPreference(KEY_PREF_MISSIONDS1922_CAB);
		// The start delay defaults to "0 Mins", and its dialog offers only Mins.
		prefcab.setSummary("0 Mins");
		prefcab.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference prefcab) {
	    		LayoutInflater li = LayoutInflater.from(missionDS1922.this);
	    		View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				missionDS1922.this);
	    		
	    		alertDialogBuilder.setView(promptsView);
	    		
	    		final EditText userInput = (EditText) promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);
	    		String summary = prefcab.getSummary().toString();
	    		
	    		
	    		String[] strSplitter = summary.split(" ");
	    		String sr = strSplitter[0];
	    		
	    		// Only the number is prefilled, because the unit list holds just Mins.
	    		userInput.setText(sr);
	    		
	    		List<String> list = new ArrayList<String>();
	    		list.add("Mins");
	    		
	    		
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(missionDS1922.this, android.R.layout.simple_spinner_dropdown_item, list);
	    		
	    		spinner.setAdapter(adapter);
	    		
	    		
	    		
	    		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

  					if (userInput.getText().toString().equals("")) {

  					}
  					else{
  						Integer userInt = Integer.parseInt(userInput.getText().toString());
  						// The accepted range is 0 to 65535. An out-of-range entry such as 70000
  						// resets the summary to "0 Mins".
  						if ((userInt > 65535)||(userInt < 0))	
  						{
  							prefcab.setSummary("0 "+spinner.getSelectedItem().toString());
  						}
  						else {
  							prefcab.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  						}  						 			    		  						
  					}
	    			
	    		
	    		}
	    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id){
	    				dialog.cancel();
	    			}
	    		}).setTitle(R.string.m_cab);
	    		
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();
	    		
	    		userInput.requestFocus();
	    		userInput.postDelayed(new Runnable(){
	    			public void run(){
	    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    				imm.showSoftInput(userInput, 0);
	    			}
	    		}, 100);
	    		
	    		return true;
	    	}
	    });
		
		prefrollover =  (CheckBoxPreference) findPreference(KEY_PREF_MISSIONDS1922_ROLLOVER);
		// Rollover starts unchecked and synchro starts checked. Neither has a listener; the
		// mission button reads their state directly.
		prefrollover.setChecked(false);
		
		prefsynchro =  (CheckBoxPreference) findPreference(KEY_PREF_MISSIONDS1922_SYNCHRO);
		prefsynchro.setChecked(true);
		
		prefhighlevel = findPreference(KEY_PREF_MISSIONDS1922_HIGHLEVEL);
		// The default high alarm depends on the type set by IButtonReaderActivity: 85 for DS1922L,
		// 140 for DS1922E and 125 for any other type. Each default is the top of the range checked
		// in the dialog.
		if (IButtonReaderActivity.typebuttonconnected == "DS1922L") 	{prefhighlevel.setSummary("85 °C");}
		else if (IButtonReaderActivity.typebuttonconnected == "DS1922E") {prefhighlevel.setSummary("140 °C");}
		else																{prefhighlevel.setSummary("125 °C");}
		
		prefhighlevel.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference preference) {
	    		LayoutInflater li = LayoutInflater.from(missionDS1922.this);
	    		View promptsView = li.inflate(R.layout.prompts_ds1921_temperature, null);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				missionDS1922.this);
	    		
	    		alertDialogBuilder.setView(promptsView);
	    		
	    		final EditText userInput = (EditText) promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);
	    		String summary = prefhighlevel.getSummary().toString();
	    		
	    		
	    		String[] strSplitter = summary.split(" ");
	    		String sr = strSplitter[0];
	    		// The number is prefilled, and the unit spinner holds only °C.
	    		userInput.setText(sr);
	    		
	    		List<String> list = new ArrayList<String>();
	    		list.add("°C");
	    		
	    		
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(missionDS1922.this, android.R.layout.simple_spinner_dropdown_item, list);
	    		
	    		spinner.setAdapter(adapter);
	    		
	    		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

  					if (userInput.getText().toString().equals("")) {

  					}
  					else{
  						// The accepted range depends on the button type: -40 to 85 for DS1922L, 15
  						// to 140 for DS1922E, 0 to 125 otherwise. A value outside it resets the
  						// high level to the top of the range, so 200 on a DS1922L gives "85 °C".
  						// Decimals such as 30.5 are kept, since the value is parsed as a double.
  						double userInt = Double.parseDouble(userInput.getText().toString());
  						if (IButtonReaderActivity.typebuttonconnected == "DS1922L") {
  							if ((userInt > 85)||(userInt < -40))	
  	  						{
  								prefhighlevel.setSummary("85 "+spinner.getSelectedItem().toString());
  	  						}
  	  						else {
  	  							prefhighlevel.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  	  						}  								
  						}
  						else if (IButtonReaderActivity.typebuttonconnected == "DS1922E") {
  							if ((userInt > 140)||(userInt < 15))	
  	  						{
  								prefhighlevel.setSummary("140 "+spinner.getSelectedItem().toString());
  	  						}
  	  						else {
  	  							prefhighlevel.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  	  						}  								
  						}
  						else {
  							if ((userInt > 125)||(userInt < 0))	
  	  						{
  	  							prefhighlevel.setSummary("125 "+spinner.getSelectedItem().toString());
  	  						}
  	  						else {
  	  							prefhighlevel.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  	  						}	
  						}
  						  									  			    		  						
  					}
	    			
	    		
	    		}
	    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id){
	    				dialog.cancel();
	    			}
	    		}).setTitle(R.string.m_highlevel);
	    		
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();
	    		
	    		userInput.requestFocus();
	    		userInput.postDelayed(new Runnable(){
	    			public void run(){
	    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    				imm.showSoftInput(userInput, 0);
	    			}
	    		}, 100);
	    		return true;
	    	}
	    });
		
		prefhighleveltempo = findPreference(KEY_PREF_MISSIONDS1922_HIGHLEVELTEMPO);
		// The high-level tempo counts in the sample-rate unit. Its default of 0 passes the
		// multiple check in the mission button for any rate.
		prefhighleveltempo.setSummary("0 Mins");
		
		prefhighleveltempo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference preference) {
	    		LayoutInflater li = LayoutInflater.from(missionDS1922.this);
	    		View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				missionDS1922.this);
	    		
	    		alertDialogBuilder.setView(promptsView);
	    		
	    		final EditText userInput = (EditText) promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);
	    		String summary = prefhighleveltempo.getSummary().toString();
	    		
	    		
	    		String[] strSplitter = summary.split(" ");
	    		String sr = strSplitter[0];
	    		// The spinner offers only the unit already in the summary, which the sample-rate
	    		// dialog keeps in step with the sample rate.
	    		String ut = strSplitter[1];
	    		userInput.setText(sr);
	    		
	    		List<String> list = new ArrayList<String>();
	    		list.add(ut.toString());
	    		
	    		
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(missionDS1922.this, android.R.layout.simple_spinner_dropdown_item, list);
	    		
	    		spinner.setAdapter(adapter);
	    		
	    		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

  					if (userInput.getText().toString().equals("")) {

  					}
  					else{
  						Integer userInt = Integer.parseInt(userInput.getText().toString());
  						// The accepted range is 0 to 9999. Outside it the number resets to 0 with
  						// the same unit.
  						if ((userInt > 9999 )||(userInt < 0))	
  						{
  							prefhighleveltempo.setSummary("0 "+spinner.getSelectedItem().toString());
  						}
  						else {
  							prefhighleveltempo.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  						}  						 			    		  						
  					}
	    			
	    		
	    		}
	    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id){
	    				dialog.cancel();
	    			}
	    		}).setTitle(R.string.m_highleveltempo);
	    		
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();
	    		
	    		userInput.requestFocus();
	    		userInput.postDelayed(new Runnable(){
	    			public void run(){
	    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    				imm.showSoftInput(userInput, 0);
	    			}
	    		}, 100);
	    		return true;
	    	}
	    });
		
		preflowlevel = findPreference(KEY_PREF_MISSIONDS1922_LOWLEVEL);
		// The default low alarm is the bottom of the type's range: -40 for DS1922L, 15 for DS1922E
		// and 0 otherwise.
		if (IButtonReaderActivity.typebuttonconnected == "DS1922L") 	{preflowlevel.setSummary("-40 °C");}
		else if (IButtonReaderActivity.typebuttonconnected == "DS1922E") {preflowlevel.setSummary("15 °C");}
		else																{preflowlevel.setSummary("0 °C");}
		
		preflowlevel.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference preference) {
	    		LayoutInflater li = LayoutInflater.from(missionDS1922.this);
	    		View promptsView = li.inflate(R.layout.prompts_ds1921_temperature, null);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				missionDS1922.this);
	    		
	    		alertDialogBuilder.setView(promptsView);
	    		
	    		final EditText userInput = (EditText) promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);
	    		String summary = preflowlevel.getSummary().toString();
	    		
	    		
	    		String[] strSplitter = summary.split(" ");
	    		String sr = strSplitter[0];
	    		userInput.setText(sr);
	    		
	    		List<String> list = new ArrayList<String>();
	    		list.add("°C");
	    		
	    		
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(missionDS1922.this, android.R.layout.simple_spinner_dropdown_item, list);
	    		
	    		spinner.setAdapter(adapter);
	    		
	    		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

  					if (userInput.getText().toString().equals("")) {

  					}
  					else{
  						// The ranges are the same as for the high level, but an out-of-range entry
  						// resets to the bottom of the range, so -50 on a DS1922L gives "-40 °C".
  						// The low level is not compared with the high level here; that check
  						// happens when the mission is started.
  						double userInt = Double.parseDouble(userInput.getText().toString());
  						if (IButtonReaderActivity.typebuttonconnected == "DS1922L") {
  							if ((userInt > 85)||(userInt < -40))	
  	  						{
  								preflowlevel.setSummary("-40 "+spinner.getSelectedItem().toString());
  	  						}
  	  						else {
  	  							preflowlevel.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  	  						}  								
  						}
  						else if (IButtonReaderActivity.typebuttonconnected == "DS1922E") {
  							if ((userInt > 140)||(userInt < 15))	
  	  						{
  								preflowlevel.setSummary("15 "+spinner.getSelectedItem().toString());
  	  						}
  	  						else {
  	  							preflowlevel.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  	  						}  								
  						}
  						else {
  							if ((userInt > 125)||(userInt < 0))	
  	  						{
  	  							preflowlevel.setSummary("0 "+spinner.getSelectedItem().toString());
  	  						}
  	  						else {
  	  							preflowlevel.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  	  						}	
  						}
  						  									  			    		  						
  					}
	    			
	    		
	    		}
	    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id){
	    				dialog.cancel();
	    			}
	    		}).setTitle(R.string.m_lowlevel);
	    		
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();
	    		
	    		userInput.requestFocus();
	    		userInput.postDelayed(new Runnable(){
	    			public void run(){
	    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    				imm.showSoftInput(userInput, 0);
	    			}
	    		}, 100);
	    		return true;
	    	}
	    });
		
		preflowleveltempo = findPreference(KEY_PREF_MISSIONDS1922_LOWLEVELTEMPO);
		// Same rules as the high-level tempo: it counts in the sample-rate unit, accepts 0 to 9999
		// and resets to 0 otherwise.
		preflowleveltempo.setSummary("0 Mins");
		
		preflowleveltempo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference preference) {
	    		LayoutInflater li = LayoutInflater.from(missionDS1922.this);
	    		View promptsView = li.inflate(R.layout.prompts_ds1921_duree, null);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				missionDS1922.this);
	    		
	    		alertDialogBuilder.setView(promptsView);
	    		
	    		final EditText userInput = (EditText) promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		final Spinner spinner = (Spinner) promptsView.findViewById(R.id.spinner);
	    		String summary = preflowleveltempo.getSummary().toString();
	    		
	    		
	    		String[] strSplitter = summary.split(" ");
	    		String sr = strSplitter[0];
	    		String ut = strSplitter[1];
	    		userInput.setText(sr);
	    		
	    		List<String> list = new ArrayList<String>();
	    		list.add(ut.toString());
	    		
	    		
	    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(missionDS1922.this, android.R.layout.simple_spinner_dropdown_item, list);
	    		
	    		spinner.setAdapter(adapter);
	    		
	    		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {

  					if (userInput.getText().toString().equals("")) {

  					}
  					else{
  						Integer userInt = Integer.parseInt(userInput.getText().toString());
  						if ((userInt > 9999)||(userInt < 0))	
  						{
  							preflowleveltempo.setSummary("0 "+spinner.getSelectedItem().toString());
  						}
  						else {
  							preflowleveltempo.setSummary(userInput.getText()+" "+spinner.getSelectedItem().toString());
  						}  						 			    		  						
  					}
	    			
	    		
	    		}
	    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id){
	    				dialog.cancel();
	    			}
	    		}).setTitle(R.string.m_lowleveltempo);
	    		
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();
	    		
	    		userInput.requestFocus();
	    		userInput.postDelayed(new Runnable(){
	    			public void run(){
	    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    				imm.showSoftInput(userInput, 0);
	    			}
	    		}, 100);
	    		return true;
	    	}
	    });
		
		prefnvram = findPreference(KEY_PREF_MISSIONDS1922_NVRAM);
		// The NVRAM summary starts as a localized placeholder, and a placeholder in either
		// language is treated as no text.
		prefnvram.setSummary(getString(R.string.m_NVRAM_Texte));
		
		prefnvram.setOnPreferenceClickListener(new OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference preference) {
	    		LayoutInflater li = LayoutInflater.from(missionDS1922.this);
	    		View promptsView = li.inflate(R.layout.prompts_ds1921_texte, null);
	    		
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
	    				missionDS1922.this);
	    		
	    		alertDialogBuilder.setView(promptsView);
	    		
	    		final EditText userInput = (EditText) promptsView
	    				.findViewById(R.id.editTextDialogUserInput);
	    		
	    		
	    		// The summary is also stored in mis_nvram here. The mission button reads the
	    		// summary again before use, so only the test below depends on this value.
	    		mis_nvram = prefnvram.getSummary().toString();
	    		// lastIndexOf(...) == 0 holds when the placeholder occurs at the start and nowhere
	    		// later. In that case the field opens empty instead of showing the placeholder.
	    		if (mis_nvram.lastIndexOf("Tapez votre texte ici")==0){userInput.setText("");}
	    		else if (mis_nvram.lastIndexOf("Type your text here..")==0){userInput.setText("");}
    			else{userInput.setText(prefnvram.getSummary());}    			

				
					
				alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
  					// The text is stored as typed, newlines included; the mission button encodes
  					// them later. Confirming an empty field leaves an empty summary, which the
  					// mission sends as no text.
  					prefnvram.setSummary(userInput.getText());  					
  					
	    			
	    		
	    		}
	    		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog,int id){
	    				dialog.cancel();
	    			}
	    		}).setTitle(R.string.m_NVRAM);
	    		
	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    		alertDialog.show();
	    		
	    		userInput.requestFocus();
	    		userInput.postDelayed(new Runnable(){
	    			public void run(){
	    				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    				imm.showSoftInput(userInput, 0);
	    			}
	    		}, 100);

	    		return true;
	    	}
	    });
		
		// The button layout is set after the preferences are built, and the two buttons are looked
		// up in it just below.
		setContentView(R.layout.buttonmission);
		
		//Annuler : retour vers IButtonReaderActivity
		final Button buttoncancel = (Button) findViewById(R.id.buttoncancel);
		buttoncancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Cancel starts IButtonReaderActivity with a new intent, and this activity is not
				// finished.
				Intent myIntent = new Intent(getApplicationContext(), IButtonReaderActivity.class);
				startActivity(myIntent);
			}
		});
		
		//Lancer la mission DS1922
		final Button buttonmission = (Button) findViewById(R.id.button);
		buttonmission.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//Lance la mise en place des paramètres de mission
				
				//Configuration des paramètres
				mis_nvram = prefnvram.getSummary().toString();

				
				// Checkbox states become the types the controller call expects: synchro a Boolean,
				// rollover 0 or 1 as a double, and SUTA the string "0" or "1".
				if (String.valueOf(prefsynchro.isChecked())=="false"){ mis_synchro = false;}
				else	{mis_synchro = true;}
				if (String.valueOf(prefrollover.isChecked())=="false"){ mis_rollover = 0;}
				else	{ mis_rollover=1;}
				if (String.valueOf(prefsuta.isChecked())=="false") {mis_suta =  "0";}
				else {mis_suta="1";}
				
				// Each value is the first space-separated token of its summary, so "15 Mins" gives
				// 15.
				mis_cab = Double.parseDouble(prefcab.getSummary().toString().split(" ")[0]);
				if (prefresolution.getSummary().toString().split(" ")[0].equals("0.5")) {mis_resolution = "8_bit";}
				else {mis_resolution = "16_bit";}
				mis_highlevel = Double.parseDouble(prefhighlevel.getSummary().toString().split(" ")[0]);
				
	
				mis_lowlevel = Double.parseDouble(preflowlevel.getSummary().toString().split(" ")[0]);
				// A high level below the low level stops here with an alert, and nothing is sent.
				// Equal levels are allowed.
				if (mis_highlevel<mis_lowlevel) {
					AlertDialog.Builder alert = new AlertDialog.Builder(missionDS1922.this);
		        	alert.setTitle(getString(R.string.title_pref_mission));
		        	alert.setMessage(getString(R.string.m_pbtemp));
		        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog,int whichButton){}}
		        	);
		        	alert.show();	
					
				}
				else {
					// Both tempos must be whole multiples of the sample rate, all counted in the
					// sample-rate unit.
					mis_samplerate = Double.parseDouble(prefsamplerate.getSummary().toString().split(" ")[0]);
					double mis_highleveltempo_Double = Double.parseDouble(prefhighleveltempo.getSummary().toString().split(" ")[0]);
					double mis_lowleveltempo_Double = Double.parseDouble(preflowleveltempo.getSummary().toString().split(" ")[0]);
					// IEEEremainder returns zero only for exact multiples. With a rate of 5, a
					// tempo of 10 passes, while 12 gives 12 - 5*2 = 2 and shows the alert. A tempo
					// of 0 passes for any rate.
					if (Math.IEEEremainder(mis_highleveltempo_Double,mis_samplerate)!=0)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(missionDS1922.this);
			        	alert.setTitle(getString(R.string.title_pref_mission));
			        	alert.setMessage(getString(R.string.m_pbtempo));
			        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog,int whichButton){}}
			        	);
			        	alert.show();
					}
					else if (Math.IEEEremainder(mis_lowleveltempo_Double,mis_samplerate)!=0)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(missionDS1922.this);
			        	alert.setTitle(getString(R.string.title_pref_mission));
			        	alert.setMessage(getString(R.string.m_pbtempo));
			        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog,int whichButton){}}
			        	);
			        	alert.show();
					}
					else {
						String strSplitter[] = prefsamplerate.getSummary().toString().split(" ");
						int sampleRateInt = Integer.parseInt(strSplitter[0]);
						String sampleRateUnit = strSplitter[1];
						int mis_highleveltempo_Int = Integer.parseInt(prefhighleveltempo.getSummary().toString().split(" ")[0]);
						// Conversion below: Secs keeps every value and uses "_Sec". Mins
						// multiplies the tempos by 60, keeps the rate and uses "_Min". Hrs
						// multiplies the tempos by 3600 and the rate by 60, and uses "_Min". For
						// example, "2 Hrs" with a tempo of "4 Hrs" gives a rate of 120 "_Min" and
						// a tempo of 14400 seconds.
						int mis_lowleveltempo_Int = Integer.parseInt(preflowleveltempo.getSummary().toString().split(" ")[0]);
				
						// Les temporisations sont converties en secondes
						if (sampleRateUnit.equals("Secs"))	{mis_samplerate = sampleRateInt;mis_samplerateUnit="_Sec";}
						else if (sampleRateUnit.equals("Mins")){mis_highleveltempo_Int=mis_highleveltempo_Int*60;mis_lowleveltempo_Int=mis_lowleveltempo_Int*60;mis_samplerate = sampleRateInt;mis_samplerateUnit="_Min";}
						else {mis_highleveltempo_Int=mis_highleveltempo_Int*3600;mis_lowleveltempo_Int=mis_lowleveltempo_Int*3600;mis_samplerate = sampleRateInt*60;mis_samplerateUnit="_Min";}
			
			
						// Tempos are left-padded with zeros to at least four digits, so 5 becomes
						// "0005" and 60 becomes "0060". Values of five digits or more, like 14400,
						// are left unchanged.
						String mis_lowleveltempo = String.valueOf(mis_lowleveltempo_Int);
						if (mis_lowleveltempo.length()==1) {mis_lowleveltempo = "000"+mis_lowleveltempo;}
						if (mis_lowleveltempo.length()==2) {mis_lowleveltempo = "00"+mis_lowleveltempo;}
						if (mis_lowleveltempo.length()==3) {mis_lowleveltempo = "0"+mis_lowleveltempo;}			
			
						String mis_highleveltempo = String.valueOf(mis_highleveltempo_Int);
						if (mis_highleveltempo.length()==1) {mis_highleveltempo = "000"+mis_highleveltempo;}
						if (mis_highleveltempo.length()==2) {mis_highleveltempo = "00"+mis_highleveltempo;}
						if (mis_highleveltempo.length()==3) {mis_highleveltempo = "0"+mis_highleveltempo;}

						// The start delay goes through parseInt and back, so "007 Mins" yields
						// "7".
						String mis_cab_string = String.valueOf(Integer.parseInt(prefcab.getSummary().toString().split(" ")[0]));
				
						// Clears the NVRAM text when it is still one of the placeholders, using
						// the same start-only test as the dialog.
						if (mis_nvram.lastIndexOf("Tapez votre texte ici")==0){mis_nvram = "";}
						if (mis_nvram.lastIndexOf("Type your text here..")==0){mis_nvram = "";}
				
				
						// Type code at the head of the payload: "22L", "22E", or "22T" for any
						// other connected type.
						String mission = "";
						if (IButtonReaderActivity.typebuttonconnected == "DS1922L") 	{mission="22L";}
						else if (IButtonReaderActivity.typebuttonconnected == "DS1922E") {mission = "22E";}
						else																{mission = "22T";}
				
				
						// Newlines are encoded as "!RC!" before the text is framed.
						mis_nvram = mis_nvram.replace("\n","!RC!");
				
						// The payload is the type, "??", low tempo, high tempo, SUTA flag, start
						// delay, a fixed 1 and the text, separated by "!!" and ended by "}}". A
						// DS1922L with tempos of 0 and 60 seconds, no SUTA, no delay and the text
						// "ab" gives "22L??0000!!0060!!0!!0!!1!!ab}}". The result replaces
						// mis_nvram, which is what the Mission task sends.
						mis_nvram = mission+"??"+mis_lowleveltempo+"!!"+mis_highleveltempo+"!!"+mis_suta+"!!"+mis_cab_string + "!!1!!" + mis_nvram + "}}";
						Log.i("YD","On a mis en place les paramètres, les voici :");
						Log.i("YD","Sample Rate : "+mis_samplerate);
						Log.i("YD","Sample Rate Unit : "+mis_samplerateUnit);
						Log.i("YD","Resolution : "+mis_resolution);
						Log.i("YD","SUTA : "+ mis_suta);
						Log.i("YD","Start Delay : "+mis_cab);
						Log.i("YD","Rollover : "+mis_rollover);
						Log.i("YD","Synchro : "+mis_synchro);
						Log.i("YD","High Level : "+mis_highlevel);
						Log.i("YD","Low Level : "+mis_lowlevel);
						Log.i("YD","NVRAM : "+ mis_nvram);
				
						Log.i("YD","on va lancer le bouton...");
				
				
				
						// A fresh progress dialog is made for each attempt and is shown later by
						// isButtonWorking.
						progressDialog = new ProgressDialog(missionDS1922.this);
						// Any previous controller is stopped before a new one replaces it. Each
						// mission start therefore works on a newly built controller that uses this
						// activity's connection handler.
						if (sUsbController == null) {
				            Log.e("INFO", "UsbController null -> nouvelle instance");
							sUsbController = new UsbDS9490RController(
									missionDS1922.this,
									mConnectionHandler,
									VID,
									PID);
						}
						else {
							Log.e("INFO", "UsbController stop() -> nouvelle instance");
							sUsbController.stop();
							sUsbController = new UsbDS9490RController(
							missionDS1922.this,
							mConnectionHandler,
							VID,
							PID);			
						}
						progressDialog.setMessage(getString(R.string.download)+" ...");
						// Starts the task chain. Each later step is launched from the previous
						// task's onPostExecute on the UI thread.
						new InitUsbEpTask().execute();
					}
				}
			}
			
		});
	}
	
	/**
	 * Callbacks from the USB controller. Only onDeviceNotFound changes state: it stops and drops
	 * the controller so the next mission start builds a new one.
	 */
	private final IUsbConnectionHandler mConnectionHandler
    = new IUsbConnectionHandler() {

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
			if (sUsbController != null) {
				sUsbController.stop();
	            sUsbController = null;
	        }
		}

	};
	
	/**
     * This task initializes the USB device, then starts GetAddressTask.
     */
    private class InitUsbEpTask extends AsyncTask<Void, Void, Void> {

        /**
         * Opens the USB device off the UI thread. onPostExecute moves on to address reading
         * without checking any outcome.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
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
     * This task reads the 1-wire addresses into sUsbController.ROM_NO_LIST
     * and builds the ROM id strings. Must be called after InitUsbEpTask.
     */

    private class GetAddressTask extends AsyncTask<byte[], Void, byte[][]> {

    	@Override
    	protected byte[][] doInBackground(byte[]... params)
    	{
    		// After getAddresses, the ROM list is returned as the result, and onPostExecute also
    		// reads deviceCount from the controller.
    		sUsbController.getAddresses();

    		return sUsbController.ROM_NO_LIST;               
    	}

    	@Override
    	protected void onPostExecute(byte[][] result) {
    		Log.i("INFO", "GetAddressTask executed");
    		super.onPostExecute(result);
    		// One id string per counted device, so result must hold at least deviceCount entries.
    		rom_ids = new String[sUsbController.deviceCount];
    		for (int i=0; i<rom_ids.length; i++) {
    			StringBuilder builder = new StringBuilder();
    			for(byte romByte : result[i]) {
    				// Each byte becomes two lowercase hex digits. The mask makes negative bytes
    				// print as two digits, so (byte)0xAB gives "ab".
    				builder.append(String.format("%02x", romByte&0xff)); 
    			}
    			String romId = builder.toString();
    			
    			// Inverse l'ordre des octets du numéro de série, puis échange le premier et le dernier octet
    			String sbuRevert = "";
    			// The net effect is a full reversal of byte order. "01aabbccddeeff99" has the
    			// middle "aabbccddeeff", which reversed in pairs is "ffeeddccbbaa". Adding the
    			// last byte in front and the first byte at the end gives "99ffeeddccbbaa01", which
    			// is then uppercased.
    			String ID_Serial_Invert = romId.substring(2, romId.length()-2);
	    		int stopJ = ID_Serial_Invert.length();
	    		for (int j=stopJ; j>0; j-=2) 
	    		{sbuRevert += ID_Serial_Invert.substring(j-2,j);}
	    		String l1l2 = romId.substring(romId.length()-2,romId.length());
	    		String l5l6 = romId.substring(0,2);
	    		romId = (l1l2+sbuRevert+l5l6);
    			romId = romId.toUpperCase();
    			
    			rom_ids[i] = romId;
    			// Index 0 is kept as the adapter serial and index 1 is chosen as the button. With
    			// fewer than two devices, rom_id_used is not assigned here and keeps its earlier
    			// value.
    			if (i==0){adapterSN = rom_ids[i];Log.e("ADAPTERSN",""+rom_ids[i]);}
    			if (i==1){rom_id_used = i;}
    		}
    		// Recognition starts once all ids are built, whatever deviceCount was.
    		new isButtonRegonized().execute();
    	
  		}
    	       

	}
  	
  	/**
     * This task checks which button is connected to the USB adapter.
     * Must be called after InitUsbEpTask and GetAddressTask.
     */
  	private class isButtonRegonized extends AsyncTask<Void, Integer, Integer>{

  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();

  		}
  		@Override
  		protected Integer doInBackground(Void... params) {
  			return sUsbController.isButtonRecognize();
  		}

  		@Override
  		protected void onPostExecute(Integer buttonsDetected) {
  			super.onPostExecute(buttonsDetected);
  			Log.e("INFO", "Asynctask isButtonRecognized executed : "+rom_id_used);
  			// Only 2223 continues the chain. 21 shows the wrong-button message, 0 shows the
  			// no-button message, and any other code shows a generic error.
  			if (buttonsDetected == 2223) {
  				// rom_id_used is passed on as the index of the button to test.
  				new isButtonWorking().execute(rom_id_used);
  			} else if (buttonsDetected == 21) {
  				AlertDialog.Builder alert = new AlertDialog.Builder(missionDS1922.this);
	        	alert.setTitle(getString(R.string.title_pref_mission));
	        	alert.setMessage(getString(R.string.m_pbmauvaisbutton));
	        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog,int whichButton){}}
	        	);
	        	alert.show();
  			} else if (buttonsDetected == 0) {
  				AlertDialog.Builder alert = new AlertDialog.Builder(missionDS1922.this);
	        	alert.setTitle(getString(R.string.title_pref_mission));
	        	alert.setMessage(getString(R.string.no_button_detected));
	        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog,int whichButton){}}
	        	);
	        	alert.show();
  			} else {
  				AlertDialog.Builder alert = new AlertDialog.Builder(missionDS1922.this);
	        	alert.setTitle(getString(R.string.title_pref_mission));
	        	alert.setMessage(getString(R.string.error));
	        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog,int whichButton){}}
	        	);
	        	alert.show();
  			}
  		}
  	}
  	
  	/**
     * This task checks that the button works, then starts the Mission task.
     * Must be called after InitUsbEpTask, GetAddressTask and isButtonRecognized.
     */
  	private class isButtonWorking extends AsyncTask<Integer, Void, Boolean> {
  		Integer[] romIdx;
  		@Override
  		protected Boolean doInBackground(Integer... romIdx) {
  			// The index is kept for onPostExecute, which needs the same ROM entry to release or
  			// name the button.
  			this.romIdx = romIdx;
  			return sUsbController.isButtonWorking(sUsbController.ROM_NO_LIST[romIdx[0]]);
  		}
        
  		@Override
  		protected void onPostExecute(Boolean result) {
  			super.onPostExecute(result);
  			Log.e("INFO", "Asynctask isButtonWorking executed");
  			// A failing button has its access reset before the alert, and the chain stops here.
  			if (!result) {
  				sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
  				AlertDialog.Builder alert = new AlertDialog.Builder(missionDS1922.this);
  				alert.setTitle(getString(R.string.title_pref_mission));
  				alert.setMessage(getString(R.string.button_is_not_working));
  				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog,int whichButton){}}
	        	);
  				alert.show();
  			} 
  			else if (result) {
        	  // On success the device name is read, the progress dialog is shown with the
        	  // parameter message, and Mission starts on rom_id_used.
        	  sUsbController.getDeviceName(sUsbController.ROM_NO_LIST[romIdx[0]]);

        	  progressDialog.show();
  			  progressDialog.setMessage(getString(R.string.m_param)+" ...");
  			  new Mission().execute(rom_id_used);
        	  
  			}
  		}
  	}	
  	
  	/**
    * This task sets the mission of the DS1922 iButton
    */
  	private class Mission extends AsyncTask<Integer,Void, Boolean> {
  		Integer[] romidInteger;
  		@Override
  		protected void onPreExecute() {
  			super.onPreExecute();
  			Log.i("INFO", "launch mission ...");
  		}
  		@Override
  		protected Boolean doInBackground(Integer... params) {
  			// The params are kept so onPostExecute can reset access on the same ROM entry.
  			romidInteger = params;
  		
  			// All mission values come from the static fields filled by the mission button and are
  			// read here on the background thread. mis_nvram is the framed payload, not the raw
  			// text.
  			return sUsbController.missionDS1922(sUsbController.ROM_NO_LIST[params[0]],
  					mis_synchro,
  					mis_lowlevel,
  					mis_highlevel,
  					mis_samplerate,
  					mis_cab,
  					mis_rollover,
  					mis_samplerateUnit,
  					mis_resolution,
  					mis_suta,
  					mis_nvram
  					);
  		}

  		@Override
  		protected void onPostExecute(Boolean result) {
  			super.onPostExecute(result);
  			// Access is released whatever the result of the mission write; a failed write is told
  			// as a button that does not work.
  			if (progressDialog.isShowing()) { progressDialog.dismiss();	}
  			
  			sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
  			
  			Log.i("YD","On va afficher le message de succès");
        	AlertDialog.Builder alert = new AlertDialog.Builder(missionDS1922.this);
        	alert.setTitle(getString(R.string.title_pref_mission));
        	// Shows m_fini on success and the not-working message otherwise.
        	alert.setMessage(getString(result ? R.string.m_fini : R.string.button_is_not_working));
        	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog,int whichButton)
        		{
        			// OK stops and drops the controller before returning to IButtonReaderActivity,
        			// so a later start here rebuilds it.
        			if (sUsbController != null) {
        				Log.e("INFO", "UsbController stop() -> nouvelle instance");
        				sUsbController.stop();
        				sUsbController = null;
        			}
        			Intent myIntent = new Intent(getApplicationContext(), IButtonReaderActivity.class);
  					startActivity(myIntent);	
        		
        		}
        	});
        	alert.show();
  			

  		}
  	}
  	
  	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only EditTextPreference entries get their summary refreshed from the stored text.
		// Preferences of any other type are left as they are.
		Preference pref = findPreference(key);
		 
		Log.i("SETTINGS",key);
		 
		if (pref instanceof EditTextPreference) {
			EditTextPreference etp = (EditTextPreference) pref;
			pref.setSummary(etp.getText());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration is paired with the removal in onPause, so the listener is active only while
		// this screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

}
