package activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import beans.TempAlarmEvents;

import com.evvovia.thermotrackMobileEdition.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import usb.IUsbConnectionHandler;
import usb.L;
import usb.UsbDS9490RController;

/**
 * handles the reading of iButtons. These functions can be implemented in
 * asyncTasks to avoid lockups and errors.
 */
public class IButtonReaderActivity extends Activity {

	/**
	 * The one controller that every task in the chain reads. Button handlers stop it and replace
	 * it. onDeviceNotFound, StopMissionStatus, the DS1922 and DS1923 mission branches and an
	 * unapproved adapter stop it and set it to null.
	 */
	private UsbDS9490RController sUsbController;

	private Button alarmButton;
	private Button stopButton;
	private Button relaunchButton;
	private Button downloadButton;
	private Button missionButton;
	private Button mailButtoncsv;
	private Button mailButtoncsvcolored;
	private Button deleteButtoncsv;
	private Button settingsButton;
	private Button aboutButton;
	/**
	 * Formatted ROM ids of the devices found by the last GetAddressTask, in controller order;
	 * entry 0 is treated as the adapter serial number.
	 */
	private static String[] rom_ids;
	/**
	 * Public and static, so it always points at the view from the most recent onCreate, and the
	 * tasks can write status text to it.
	 */
	public static TextView results;
	public static TextView files_saved_counter;
	private ImageView alarmIndicator;
	/**
	 * Shared progress dialog. Click handlers and GetAddressTask set its message, isButtonWorking
	 * shows it, and whichever task ends the chain dismisses it.
	 */
	public static ProgressDialog progressDialog;
	/**
	 * Forced to false in onCreate. When true, onResume and SaveTempAlarmEvents handle it like the
	 * csv destination.
	 */
	public static Boolean E3CONCEPT;
	/**
	 * Operation flags. Each USB button sets exactly one of these five to true and the rest to
	 * false, and the tasks branch on them to choose the next step. SaveTempAlarmEvents clears the
	 * alarm and download flags as it uses them, and SaveMissionStatus clears the relaunch flag.
	 */
	private static boolean FLAG_saveAlarms;
	private static boolean FLAG_relaunchMission;
	private static boolean FLAG_download;
	private static boolean FLAG_mission;
	private static boolean FLAG_stop;
	/**
	 * Every USB button sets this to false. Only GetAddressTask sets it to true, when the adapter
	 * serial is found in pref_snadapt. Without it the chain stops right after the address scan.
	 */
	private static boolean FLAG_autorise;
	/**
	 * Device name returned by the controller in isButtonWorking. SaveTempAlarmEvents uses it to
	 * pick the valid range and to decide whether humidity is shown.
	 */
	public static String typebuttonconnected;
	/**
	 * Start time of the current USB operation, used only to log elapsed milliseconds at each step.
	 * The relaunch and mission buttons do not reset it.
	 */
	private static long chronostartTime;
	private static long chronoendTime;
	private FileOutputStream fileOutputStream;
	/**
	 * Result of the last server check of the adapter, written by Authentif_Adapt on its worker
	 * thread.
	 */
	public static Boolean connu;
	public static String adapterSN;
	/**
	 * Recipient typed into the prompt that GetAddressTask shows before a download when
	 * pref_pdfvalue is "Vrai"; the prompt is prefilled from pref_mailpdf.
	 */
	public static String PDF_Destinataire;
	/**
	 * Gates the uploads and the csv button handling in onResume. It becomes true once every
	 * permission check passes, or whenever a permission request returns.
	 */
	public static boolean checkrights;
	/**
	 * The Data.csv file found by the coloured mail button, handed to FileProvider to build the
	 * attachment URI.
	 */
	public static File piecejointe;
	/**
	 * Set by SaveTempAlarmEvents when the minimum or maximum reading touches the limits for the
	 * connected type.
	 */
	public static boolean problemealalecture;
	public static String valeurDEBUG;
	public static boolean justmission22;
	/**
	 * Index into the controller's ROM_NO_LIST that is passed to every task after the address scan.
	 */
	public static Integer rom_id_used;
	public static String fichierlocation;
	/**
	 * Outcome of the last uploadFile call, read in SendXML.onPostExecute. It is static, so every
	 * upload task instance shares it.
	 */
	private static boolean fichierenvoye;
	/**
	 * Last server answer text, or the markers "DEB" and "NOK" that uploadFile sets; shared by all
	 * upload tasks.
	 */
	public static String retourURL;

	/**
	 * Passed, together with PID, to every UsbDS9490RController this activity builds.
	 */
	private static final int VID = 0x4FA;
	private static final int PID = 0x2490;
    /**
     * Endpoint that Authentif_Adapt posts the adapter serial number to.
     */
    public static final String strURL = "https://www.datalogger-portal.example/TTME/scriptJSON/scriptAdapt.php";

	/**
	 * Method which find componant and listeners
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We link this activity to its layout
		setContentView(R.layout.main);
		// Reset on each creation: rights count as missing until the checks below pass, and the csv
		// override is off.
		checkrights=false;
		E3CONCEPT = false;

		// Method which inflate listeners to buttons from user interface
		addListenerOnAlarmButton();
		addListenerOnDownloadButton();
		addListenerOnRelaunchButton();
		addListenerOnmissionButton();
		addListenerOnEnvoyercsvButton();
		addListenerOnStopButton();
		addListenerOnEnvoyercsvButtonColored();
		addListenerOnDeletecsvButton();
		addListenerOnSettingsButton();
		addListenerOnAboutButton();
		justmission22 = false;
		alarmIndicator = (ImageView) findViewById(R.id.alarmIndicator);
		results = (TextView) findViewById(R.id.results);
		// Number of files in internal storage still waiting for upload, shown after a localised
		// label; uploads delete files the server confirms.
		files_saved_counter = (TextView) findViewById(R.id.files_saved_counter);
		files_saved_counter.setText(getString(R.string.files_to_upload)
				+ fileList().length);

		// Built once per creation and reused by every task in the chain.
		progressDialog = new ProgressDialog(IButtonReaderActivity.this);
		// The controller is created here only when none exists; each USB button replaces it anyway
		// before starting a chain.
		if (sUsbController == null) {
			sUsbController = new UsbDS9490RController(this, mConnectionHandler,
					VID, PID);
		}
		// No operation is pending at start, so every flag reads false until a button sets one.
		FLAG_saveAlarms = false;
		FLAG_relaunchMission = false;
		FLAG_download = false;
		FLAG_mission = false;
		FLAG_stop = false;

		// Requesting permissions to the user
		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Only the first missing permission is requested on each pass. Returning here skips
			// the first-run settings check below, and onRequestPermissionsResult runs that check
			// instead.
			requestPermissions(
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					234);
			return;
		}
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					123);
			return;
		}
		if (checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[] { Manifest.permission.INTERNET },
					123);
			return;

		} else { checkrights = true;}
		// On the first run Settings opens once, and the stored flag then becomes false so it does
		// not open again on its own.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Log.i("YD", "Ouverture du logiciel");
		if (prefs.getBoolean("pref_first_time_run", true)) {
			// On first use we launch the activity Settings.class
			Intent i2 = new Intent(getBaseContext(), Settings.class);
			startActivity(i2);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_first_time_run", false);
			editor.commit();
		}

	}

	/**
	 * Shows the message in a dialog that cannot be cancelled; its OK button only closes it.
	 */
	public void debugYD(String message) {
		LayoutInflater li = LayoutInflater.from(IButtonReaderActivity.this);
		View promptsView = li.inflate(R.layout.prompts_info, null);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(IButtonReaderActivity.this);

		alertDialogBuilder.setView(promptsView);

		TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
		texte.setText(message);

		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).setTitle("DEBUG");

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		// Blocks the calling thread for 200 ms after the dialog is shown.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs whatever the user answered. Rights count as granted, and the first-run Settings launch
	 * that onCreate skipped by returning early happens here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Whatever the answer from the user, the check right uptade and the app continue to run
		checkrights = true;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Log.i("YD", "Ouverture du logiciel");
		if (prefs.getBoolean("pref_first_time_run", true)) {
			// On first use we launch the activity Settings.class
			Intent i2 = new Intent(getBaseContext(), Settings.class);
			startActivity(i2);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("pref_first_time_run", false);
			editor.commit();
		}
	}
	/**
	 * Shows msg as a short toast in the given context. It is static, so callers without the
	 * activity instance can use it.
	 */
	public static void checkErrors(String msg, Context context) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	public UsbDS9490RController getsUsbController() {

		return sUsbController;
	}

	/**
	 * Callbacks from the controller. The first two only log; a missing device stops the controller
	 * and drops it.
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
			// We release the controller if there is one
			if (sUsbController != null) {
				// Stopping before nulling releases the USB connection, and the next USB button
				// builds a new controller.
				sUsbController.stop();
				sUsbController = null;
			}
		}
	};

	/**
	 * Maps TempAlarmEvents.indicatorColor to a status text and icon; any value other than green,
	 * orange or red leaves both unchanged. SaveTempAlarmEvents calls it after an alarm read that
	 * found samples.
	 */
	public void updateAlarmIndicator() {

		// We read the colour of the indicator
		String code_couleur = TempAlarmEvents.indicatorColor;

		// Different message possible
		if (code_couleur.equals("green")) {
			results.setText(R.string.alarm_green);
			alarmIndicator.setImageResource(R.drawable.alarm_green);
		} else if (code_couleur.equals("orange")) {
			results.setText(R.string.alarm_orange);
			alarmIndicator.setImageResource(R.drawable.alarm_orange);
		} else if (code_couleur.equals("red")) {
			results.setText(R.string.alarm_red);
			alarmIndicator.setImageResource(R.drawable.alarm_red);
		}
	}

	/**
	 * Returns the static array filled by the last GetAddressTask, or null before any scan.
	 */
	public static String[] getRom_ids() {
		return rom_ids;
	}

	/**
	 * Handle callback events
	 *
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("TTME", "Passage dans onResume");
		justmission22 = true;
		// We upload if there is an internet access our previous save data
		if(checkrights){
			// Files in internal storage are the data that earlier downloads kept for upload.
			String[] f_names = fileList();
			// attempt to load preferences
			loadPreferences(this.getApplicationContext());
			// Without a network, or with no pending files, nothing is sent. Otherwise every resume
			// retries all pending files.
			if (isNetworkAvailable() == true && f_names.length > 0) {
				// Runs on the thread pool, so the upload does not queue behind the USB tasks,
				// which use execute() and therefore the default serial executor.
				new SendPreviousXML("my title", "my desc")
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								fileList());
			}
			files_saved_counter.setText(getString(R.string.files_to_upload)
					+ fileList().length);
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// Empty when no destination was ever chosen. That falls to the branch that hides the
			// csv buttons, unless E3CONCEPT is set.
			String destinationoption = sharedPref.getString("pref_destination", "");
		   /* Here we look for the settings saved if we find that the user wants his data as a CSV file
		   the buttons to send the file appears, the coloured one if the file exists
			 */
			if(destinationoption.equals("csv")||E3CONCEPT) {

				Context context = getApplicationContext();
				// Scans the app's external files directory; only a regular file named exactly
				// Data.csv counts.
				File[] list = context.getExternalFilesDir(null).listFiles();
				Boolean bonfichier=false;
				for (File f : list) {
					if (f.isFile()&&f.getName().equals("Data.csv")) {
						bonfichier = true;
					}
				}
				// The coloured button marks that Data.csv exists and the plain one marks that it
				// does not, so only one of the two is visible after this step.
				if (bonfichier) {
					mailButtoncsv.setVisibility(View.GONE);
					mailButtoncsvcolored.setVisibility(View.VISIBLE);
				} else {
					mailButtoncsv.setVisibility(View.VISIBLE);
					mailButtoncsvcolored.setVisibility(View.GONE);
				}
			} else {
				// no csv option so the csv buttons are hidden
				mailButtoncsv.setVisibility(View.INVISIBLE);
				deleteButtoncsv.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Method that check internet connection
	 */
	private boolean isNetworkAvailable() {
		// True when a network is connected or still connecting; false when there is no active
		// network.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Method that loads the language
	 */
	private void loadPreferences(Context context) {
		// initial default preference
		SharedPreferences prefs = getSharedPreferences("pref_language",
				Context.MODE_APPEND);

		// retrieve stored preferences
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Empty when no language was ever set, which selects English, as does any value other than
		// the French or Japanese entry.
		String langue = settings.getString("pref_language", "");
		Log.i("WINDOWS", langue);
		Configuration config = new Configuration();
		if (langue.equals("Fran\u00e7ais")==true) {
			config.locale = Locale.FRENCH;
		} else if (langue.equals("Japanese")==true) {
			config.locale = Locale.JAPANESE;
		} else {
			config.locale = Locale.ENGLISH;
		}

		// Updating the resource configuration first makes the getString calls below return text in
		// the chosen locale.
		getResources().updateConfiguration(config, null);
		// alarmbutton
		alarmButton.setText(getString(R.string.alarm));
		// update text information
		downloadButton.setText(prefs.getInt("pref_language", R.string.download));
		// getInt on the pref_language file returns the resource id given as the default when that
		// file holds no int under the key.
		results.setText(prefs.getInt("pref_language",
				R.string.waiting_for_user_intervention));
		relaunchButton.setText(prefs.getInt("pref_language",
				R.string.relaunch));
		missionButton.setText(prefs.getInt("pref_language",
				R.string.mission));
		mailButtoncsv.setText(prefs.getInt("pref_language",
				R.string.mailcsv));
		settingsButton.setText(prefs.getInt("pref_language",
				R.string.settings));
		aboutButton.setText(prefs.getInt("pref_language", R.string.about));

	}
// Here when the user push the alarm button

	/**
	 * Action for the alarm button.
	 */
	private void addListenerOnAlarmButton() {

		// Here we search button on sreen
		alarmButton = (Button) findViewById(R.id.alarmButton);
		// Alarm read: clears the display, restarts the timer, rebuilds the controller and starts
		// the chain with FLAG_saveAlarms set.
		alarmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//We clear the alarm indicators
				FLAG_autorise = false;
				results.setText("...");
				alarmIndicator.setImageResource(0);
				// we start the chrono
				chronostartTime = System.currentTimeMillis();
				// The old controller is stopped before it is replaced, so its USB connection is
				// released; the new one gets the same connection handler.
				if (sUsbController == null) {
					Log.e("INFO", "UsbController null -> nouvelle instance");
					sUsbController = new UsbDS9490RController(IButtonReaderActivity.this,
							mConnectionHandler, VID, PID);
				} else {
					Log.e("INFO", "UsbController stop() -> nouvelle instance");
					sUsbController.stop();
					sUsbController = new UsbDS9490RController(IButtonReaderActivity.this,
							mConnectionHandler, VID, PID);
				}

				// The flags are set after execute(), which still works. They are first read in an
				// onPostExecute, and that runs on the main thread only after this handler returns.
				new InitUsbEpTask().execute();

				progressDialog.setMessage(getString(R.string.alarm_detection)
						+ " ...");


				FLAG_saveAlarms = true;
				FLAG_relaunchMission = false;
				FLAG_download = false;
				FLAG_mission = false;
				FLAG_stop = false;
			}
		});

	}

// When the user push the Stop button
	/**
	 * Action for the stop button.
	 */
	private void addListenerOnStopButton() {

		// Component initialisation
		stopButton = (Button) findViewById(R.id.stopButton);
		// Stop uses the same controller rebuild as the other USB buttons, with FLAG_stop set so
		// that isButtonWorking ends in StopMissionStatus.
		stopButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FLAG_autorise = false;
				results.setText("...");
				alarmIndicator.setImageResource(0);
				chronostartTime = System.currentTimeMillis();
				// Here we create a new USB controller
				if (sUsbController == null) {
					Log.e("INFO", "UsbController null -> nouvelle instance");
					sUsbController = new UsbDS9490RController(
							IButtonReaderActivity.this, mConnectionHandler, VID,
							PID);
				} else {
					Log.e("INFO", "UsbController stop() -> nouvelle instance");
					sUsbController.stop(); // We disconnect the Usb connexion
					sUsbController = new UsbDS9490RController(
							IButtonReaderActivity.this, mConnectionHandler, VID,
							PID);
				}

				new InitUsbEpTask().execute();
				progressDialog.setMessage(getString(R.string.stopping_button)
						+ " ...");
				// Flags initialisation
				FLAG_saveAlarms = false;
				FLAG_relaunchMission = false;
				FLAG_download = false;
				FLAG_mission = false;
				FLAG_stop = true;
			}
		});

	}

// When the user clic on download
	/**
	 * Action for the download button.
	 */
	private void addListenerOnDownloadButton() {

		// Here we find the element on the screen
		downloadButton = (Button) findViewById(R.id.downloadButton);
		// Download: no progress message is set here. GetAddressTask sets it once the adapter is
		// approved, after the optional recipient prompt.
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FLAG_autorise = false;
				results.setText("...");
				alarmIndicator.setImageResource(0);
				// we start de chrono
				chronostartTime = System.currentTimeMillis();
				// Here we create a new USB controller
				if (sUsbController == null) {
					Log.e("INFO", "UsbController null -> nouvelle instance");
					sUsbController = new UsbDS9490RController(
							IButtonReaderActivity.this, mConnectionHandler, VID,
							PID);
				} else {
					Log.e("INFO", "UsbController stop() -> nouvelle instance");
					sUsbController.stop();
					sUsbController = new UsbDS9490RController(
							IButtonReaderActivity.this, mConnectionHandler, VID,
							PID);
				}

				new InitUsbEpTask().execute();

				FLAG_saveAlarms = false;
				FLAG_relaunchMission = false;
				// FLAG_download makes the chain save the status, SRAM and datalog, then write and
				// send files in SaveTempAlarmEvents.
				FLAG_download = true;
				FLAG_mission = false;
				FLAG_stop = false;

			}

		});
	}

	/**
	 * Action for the relaunch button.
	 */
	private void addListenerOnRelaunchButton() {

		// Here we find the componants on the screen
		relaunchButton = (Button) findViewById(R.id.relaunchButton);
		// Relaunch: SaveMissionStatus reads the current mission settings and Mission restarts the
		// mission with them. Unlike the alarm, stop and download buttons, it does not reset
		// chronostartTime.
		relaunchButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FLAG_autorise = false;
				results.setText("...");
				alarmIndicator.setImageResource(0);
				// Here we create a new USB controller
				if (sUsbController == null) {
					Log.e("INFO", "UsbController null -> nouvelle instance");
					sUsbController = new UsbDS9490RController(
							IButtonReaderActivity.this, mConnectionHandler, VID,
							PID);
				} else {
					Log.e("INFO", "UsbController stop() -> nouvelle instance");
					sUsbController.stop();
					sUsbController = new UsbDS9490RController(
							IButtonReaderActivity.this, mConnectionHandler, VID,
							PID);
				}
				Log.e("YD", "on va appele la tache asynchrone");
				new InitUsbEpTask().execute();
				progressDialog.setMessage(getString(R.string.relaunching_button)
						+ " ...");

				FLAG_saveAlarms = false;
				FLAG_relaunchMission = true;
				FLAG_download = false;
				FLAG_mission = false;
				FLAG_stop = false;
			}
		});
	}

	/**
	 * Action for the mission button.
	 */
	private void addListenerOnmissionButton() {

		// We are here with components in UI
		missionButton = (Button) findViewById(R.id.missionButton);
		// Mission: isButtonWorking opens the mission setup screen for the detected button type
		// instead of running a USB sequence.
		missionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FLAG_autorise = false;
				results.setText("...");
				alarmIndicator.setImageResource(0);
				// Here we create a new USB controller
				if (sUsbController == null) {
					Log.e("INFO", "UsbController null -> nouvelle instance");
					sUsbController = new UsbDS9490RController(
							IButtonReaderActivity.this, mConnectionHandler, VID,
							PID);
				} else {
					Log.e("INFO", "UsbController stop() -> nouvelle instance");
					sUsbController.stop();
					sUsbController = new UsbDS9490RController(
							IButtonReaderActivity.this, mConnectionHandler, VID,
							PID);
				}

				// Here the flags are set before execute(). Either order works, since a later
				// onPostExecute is the first to read them.
				FLAG_saveAlarms = false;
				FLAG_relaunchMission = false;
				FLAG_download = false;
				FLAG_mission = true;
				FLAG_stop = false;
				new InitUsbEpTask().execute();
			}
		});
	}

	/**
	 * Action for settings button
	 */
	private void addListenerOnSettingsButton() {

		// Here we find the element with the given ID
		settingsButton = (Button) findViewById(R.id.settings);
		// Opens Settings. onResume reads the language and destination chosen there when this
		// activity comes back.
		settingsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmIndicator.setImageResource(0);
				// We go to the next activity
				Intent intent = new Intent(getApplicationContext(),
						Settings.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Action for about button
	 */
	private void addListenerOnAboutButton() {

		// We find the componant with the given id
		aboutButton = (Button) findViewById(R.id.about);
		// Opens the About screen.
		aboutButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmIndicator.setImageResource(0);
				// We go to the next activity
				Intent intent = new Intent(getApplicationContext(), About.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Action for send mail button
	 */
	private void addListenerOnEnvoyercsvButton() {

		// Plain mail button: offers Data.csv as an attachment through an email chooser, or
		// explains in a dialog that no csv exists.
		mailButtoncsv = (Button) findViewById(R.id.mailButtoncsv);
		mailButtoncsv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmIndicator.setImageResource(0);
				results.setText(R.string.waiting_for_user_intervention);
				Log.i("YD", "Passage dans l'envoi de fichier csv");
				Context context = getApplicationContext();
				// A directory named Data.csv is ignored; only a regular file with that exact name
				// enables the mail.
				File[] list = context.getExternalFilesDir(null).listFiles();
				Boolean bonfichier=false;
				// Here we go through the list of downloaded data
				for (File f : list) {
					if (f.isFile()&&f.getName().equals("Data.csv")) {
						bonfichier = true;
					}
				}
				if (bonfichier == true) {
					// Here we get the preferences of user
					SharedPreferences sharedPref = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					// The recipient comes from pref_mailpdf, and is an empty string when none is
					// saved.
					String addressdestination = sharedPref.getString(
							"pref_mailpdf", "");

					// The only recipient is the address saved in the preferences
					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("message/rfc822");
					email.putExtra(Intent.EXTRA_EMAIL,
							new String[] { addressdestination });
					email.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.csv_Subject));
					email.putExtra(Intent.EXTRA_TEXT, getString(R.string.csv_Text));
					// A content URI from the FileProvider authority lets the receiving app read
					// the file from this app's external files directory.
					email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
							getApplicationContext(),
							"com.evvovia.fileprovider",
							new File(context.getExternalFilesDir(null), "Data.csv")));
					startActivity(Intent.createChooser(email,
							getString(R.string.csv_Select)));
				} else {
					Log.i("YD", "Pas de fichier....");

					LayoutInflater li = LayoutInflater
							.from(IButtonReaderActivity.this);
					View promptsView = li.inflate(R.layout.prompts_info, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							IButtonReaderActivity.this);

					// set prompts.xml to alertdialog builder
					alertDialogBuilder.setView(promptsView);

					TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
					// Here there data.csv doesnt exist
					texte.setText(R.string.csv_Empty);

					// set dialog message
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {

										}
									}).setTitle(R.string.app_name);

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				}

			}
		});
	}

	/**
	 * Action for send mail button color
	 */
	private void addListenerOnEnvoyercsvButtonColored() {

		// Coloured mail button, shown when Data.csv exists. It sends the same mail as the plain
		// button but attaches the File object found by the scan.
		mailButtoncsvcolored = (Button) findViewById(R.id.mailButtoncsvcolored);
		mailButtoncsvcolored.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmIndicator.setImageResource(0);
				results.setText(R.string.waiting_for_user_intervention);
				Log.i("YD", "Passage dans l'envoi de fichier csv");
				Context context = getApplicationContext();
				File[] list = context.getExternalFilesDir(null).listFiles();
				Boolean bonfichier=false;
				// get list of files
				for (File f : list) {
					if (f.isFile()&&f.getName().equals("Data.csv")) {
						bonfichier = true;
						// FileProvider needs a File whose path lies under a root declared for the
						// "com.evvovia.fileprovider" authority.
						piecejointe = f;
					}
				}
				if (bonfichier == true) {
					// We create our link from the user data saved
					// Here we get the destination mail adresse
					SharedPreferences sharedPref = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					String addressdestination = sharedPref.getString(
							"pref_mailpdf", "");


					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("message/rfc822");
					email.putExtra(Intent.EXTRA_EMAIL,
							new String[] { addressdestination });
					email.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.csv_Subject));
					email.putExtra(Intent.EXTRA_TEXT, getString(R.string.csv_Text));
					email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
							getApplicationContext(),
							"com.evvovia.fileprovider",
							piecejointe));

					// We are here sending our mail
					startActivity(Intent.createChooser(email,
							getString(R.string.csv_Select)));
				} else {
					//Here we inform the user that his file doesnt exist
					Log.i("YD", "Pas de fichier....");

					LayoutInflater li = LayoutInflater
							.from(IButtonReaderActivity.this);
					View promptsView = li.inflate(R.layout.prompts_info, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							IButtonReaderActivity.this);

					// set prompts.xml to alertdialog builder
					alertDialogBuilder.setView(promptsView);

					TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
					texte.setText(R.string.csv_Empty);

					// set dialog message
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int id) {

										}
									}).setTitle(R.string.app_name);

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Action for delete button
	 */
	private void addListenerOnDeletecsvButton() {

		// Delete button: asks for confirmation before removing Data.csv.
		deleteButtoncsv = (Button) findViewById(R.id.deleteButtoncsv);
		deleteButtoncsv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alarmIndicator.setImageResource(0);
				results.setText(R.string.waiting_for_user_intervention);
				Log.i("YD", "Passage dans la suppression de fichier csv");
                // this step is made in case of mistake from user
				LayoutInflater li = LayoutInflater
						.from(IButtonReaderActivity.this);
				View promptsView = li.inflate(R.layout.prompts_info, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						IButtonReaderActivity.this);

				// set prompts.xml to alertdialog builder
				alertDialogBuilder.setView(promptsView);

				TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
				texte.setText(R.string.csv_Delete);

				// set dialog message
				alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
									                    int id) {
										// On OK, every regular file named Data.csv in the external
										// files directory is deleted, and the plain mail button
										// comes back.
										Context context = getApplicationContext();
										// get all the files from a directory
										File[] list = context
												.getExternalFilesDir(null)
												.listFiles();

										// get list of files
										for (File f : list) {
											if (f.isFile()&&f.getName().equals("Data.csv")) {
												try {
													Log.i("YD", "Suppression du fichier");
													// The buttons are swapped without checking the
													// result of delete(); only an IOException from
													// getCanonicalFile skips the swap.
													f.getCanonicalFile().delete();
													mailButtoncsv.setVisibility(View.VISIBLE);
													mailButtoncsvcolored
													.setVisibility(View.GONE);
												} catch (IOException e) {
													e.printStackTrace();
												}
											}

										}

									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									// Cancel closes the dialog and leaves the file in place.
									public void onClick(DialogInterface dialog,
									                    int id) {
										dialog.cancel();
									}

								}).setTitle(R.string.app_name);

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
			}
		});
	}
	// If there is aproval we save his Serial number in the application memory
	private void AjoutSnAdapt(Boolean connu,String adaptadd){
		// Nothing is written when connu is false. Otherwise the serial and a ; separator are
		// appended to pref_snadapt, which GetAddressTask searches for the serial followed by ;.
		if (connu){
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// we read the SN adaptateur
		String snadaptreal = settings.getString("pref_snadapt", "");
			// We copy the last version of SNs with the new parameter

		SharedPreferences.Editor editor = settings.edit();
		// Example: a stored "A1;" and the new serial "B2" give "A1;B2;".
		editor.putString("pref_snadapt",snadaptreal+adaptadd+";");
		editor.commit();
		};
	}

	/**
	 * Asks the server whether the adapter serial number is allowed
	 */
	private class Authentif_Adapt extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("INFO", "on va tester la connexion JSON");

		}

		/**
		 * Posts the serial as form field snadapt, reads the reply as ISO-8859-1 text and parses it
		 * as JSON. Only a logged field equal to true sets connu and stores the serial. If the
		 * request fails, is stays null, the read throws, result stays empty and the JSON parse
		 * throws, so false is returned.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			connu=false;
			Log.i("YD", "Communication JSON");
			// input stream
			InputStream is = null;
			// we fill the parameter with the serial number of the adapt
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("snadapt",params[0]));


			// Any failure in the request is only logged, which leaves is null.
			try {
                    // the connection we get our response from our php script
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							strURL);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection " + e.toString());
			}
			// convert response to string
			String result = "";
			try {
				// here we read the result
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();

			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
			}

			// here we store our response
			try {

				JSONObject jsonObject = new JSONObject(result);
				Log.i("YD", jsonObject.getString("logged"));
				if (jsonObject.getString("logged").equals("true")) {
					// Storing the approved serial lets later scans pass the local check without
					// asking the server.
					connu = true;
					// here we store the new adapters in the memory
					AjoutSnAdapt(connu,params[0]);
				} else { connu = false;
				AjoutSnAdapt(connu,"");}


			} catch (JSONException e) {
				Log.e("log_tag", "Error parsing data " + e.toString());
			}

			return connu;

			}

		/**
		 * Only reports the approval; FLAG_autorise is not changed. GetAddressTask has already
		 * stopped the controller for this attempt, so a new button press is needed, and the stored
		 * serial then passes the local check.
		 */
		@Override
		protected void onPostExecute(Boolean reconnu) {
			super.onPostExecute(reconnu);
			Log.i("YD","on est dans le background de l'asyncTask");
			// here the adapter is approved
			if (connu==true) {

				LayoutInflater li = LayoutInflater.from(IButtonReaderActivity.this);
				View promptsView = li.inflate(R.layout.prompts_info, null);

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						IButtonReaderActivity.this);

				// set prompts.xml to alertdialog builder
				alertDialogBuilder.setView(promptsView);

				TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
				texte.setText(R.string.adaptreconnu);

				// set dialog message
				alertDialogBuilder
						.setCancelable(false)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {

									}
								})
						.setTitle(R.string.app_name);

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();

			} else { Log.i("YD","adaptateur inconnu");
			}
		}

	}

	// Saves the SRAM once the new mission is set
	private class SaveSRAMFinal extends AsyncTask<Integer, Void, Integer> {
		/**
		 * Device index kept from doInBackground so that onPostExecute resets access on the same
		 * device.
		 */
		Integer[] romidInteger;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("INFO", "saving sram apr\u00e8s mission...");

		}

		@Override
		protected Integer doInBackground(Integer... romidInteger) {
			this.romidInteger = romidInteger;
			// Reads the device SRAM again after the relaunch; the returned code is not checked.
			return sUsbController.saveSRAM(sUsbController.ROM_NO_LIST[romidInteger[0]]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (progressDialog.isShowing()) {

				progressDialog.dismiss();
			}
			// Access is reset after the dialog closes, which ends the relaunch chain.
			sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
			results.setText(getString(R.string.new_mission_is_set));
		}
	}
	/**
	 * Handles a device that isButtonRegonized reported with code 28. It shows the text the
	 * controller leaves in monTest; the boolean result is not used.
	 */
	private class LectureTempDS18B20 extends AsyncTask<Integer, Void, Boolean> {
		Integer[] romidInteger;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("INFO", "recup temp DS18B20 ...");

		}

		@Override
		protected Boolean doInBackground(Integer... romidInteger) {
			this.romidInteger = romidInteger;
			return sUsbController.lectureDS18B20(sUsbController.ROM_NO_LIST[romidInteger[0]]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Log.i("YD", "On va afficher la temp");
			results.setText(sUsbController.monTest);
		}
	}
	/**
	 * Restarts the mission on the chosen device with the settings that SaveMissionStatus read just
	 * before, so it must run after that task.
	 */
	private class Mission extends AsyncTask<Integer, Void, Boolean> {
		Integer[] romidInteger;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("INFO", "relaunch mission ...");
		}

		@Override
		protected Boolean doInBackground(Integer... romidInteger) {
			this.romidInteger = romidInteger;
			// Every setting is copied from getMissionStatus(), so the relaunched mission keeps the
			// thresholds, rate, delay, rollover, resolutions and name that were just read.
			boolean result = sUsbController.relaunch(sUsbController.ROM_NO_LIST[romidInteger[0]],
					true,
					sUsbController.getMissionStatus().getLowThreshold(),
					sUsbController.getMissionStatus().getHighThreshold(),
					sUsbController.getMissionStatus().getSampleRate(),
					sUsbController.getMissionStatus().getStartDelay(),
					sUsbController.getMissionStatus().getRolloverEnable(),
					sUsbController.getMissionStatus().getSampleRateUnit(),
					sUsbController.getMissionStatus().getresoTemp(),
					sUsbController.getMissionStatus().getLowHumThreshold(),
					sUsbController.getMissionStatus().getHighHumThreshold(),
					sUsbController.getMissionStatus().getresoHum(),
					sUsbController.getMissionStatus().getDeviceName());
			justmission22=true;
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			Log.i("YD","On va lire la NVRAM");
			// After the relaunch, SRAM is read again and the progress dialog is closed in
			// SaveSRAMFinal. A relaunch that failed is told as a button that does not work.
			if (result) {
				new SaveSRAMFinal().execute(new Integer[]{rom_id_used});
			} else {
				progressDialog.dismiss();
				sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
				results.setText(getString(R.string.button_is_not_working));
			}
		}
	}

	/**
	 * Uploads one stored file as multipart POSTs. The constructor resolves the destination URLs
	 * and the server-side file name from preferences, doInBackground sends, and onPostExecute
	 * deletes the file on RECEPT_OK and refreshes the counter.
	 */
	public class SendXML extends AsyncTask<String , Integer, Void> {

		/**
		 * Main destination: either a fixed fallback endpoint or the URL chosen in preferences.
		 */
		URL connectURL;
		/**
		 * Second endpoint, used only when pref_pdfvalue is "Vrai".
		 */
		URL connectURLPDF;
		byte[] dataToServer;
		String responseString;
		String title;
		String description;
		/**
		 * Sent as the filename of the androidData part: pref_idCompany, or "000" when that is
		 * empty.
		 */
		String filename;
		String nameFileToSend;

		public SendXML(String Title, String Description) {
			// the functions that are called when starting
			try {
				// here we get the options which will determine what to send
				SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// destinationvaleur may be replaced below by the user-entered destination, while
				// valeurpref keeps the raw choice for the branch test.
				String destinationvaleur = prefs2.getString("pref_destination", "");
				prefs2.getString("pref_pdfvalue", "");
				SharedPreferences prefdestination = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String valeurpref = prefdestination.getString("pref_destination", "");
				// Any destination other than csv or unset means the data goes to a server URL.
				if (valeurpref.equals("csv")!=true && valeurpref.equals("")!=true) {
					// the destination address may be entered by the user
					if (destinationvaleur.equals("Other")) {
						// Both "Other" and "another destination" take the user-entered URL from
						// pref_another_destination.
						destinationvaleur = prefs2.getString("pref_another_destination", "");
					}
					if (destinationvaleur.equals("another destination")) {
						destinationvaleur = prefs2.getString("pref_another_destination", "");
					}
					Log.i("Adresse envoi 2 : ", destinationvaleur);
					// An empty resolved destination falls back to the fixed endpoint.
					if (destinationvaleur.equals("")) {
						Log.i("Adresse envoi 2 : ", "Passage ici");
						connectURL = new URL("https://www.datalogger-portal.example/TTME/Post_pdf_Fantome.php");


					} else {
						Log.i("Adresse envoi 2 : ", "Passage la");
						// Any other value is used as the URL itself; a malformed one throws into
						// the catch below.
						connectURL = new URL(destinationvaleur);
					}
					connectURLPDF = new URL("https://www.datalogger-portal.example/TTME/Post_pdf.php");
					this.title = Title;
					this.description = Description;
					// here we prepare the name of the file server side
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String val = prefs.getString("pref_idCompany", "");
					if (val.toString().equals("")) {
						filename = "000";
					} else {
						filename = val;

					}
				} else {
					// For csv or unset destinations the fixed endpoints are still set, though
					// uploadFile skips the main POST in this case.
					connectURL = new URL("https://www.datalogger-portal.example/TTME/Post_pdf_Fantome.php");
					connectURLPDF = new URL("https://www.datalogger-portal.example/TTME/Post_pdf.php");
					this.title = Title;
					this.description = Description;
					// here we prepare the name of the file server side
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String val = prefs.getString("pref_idCompany", "");
					if (val.toString().equals("")) {
						filename = "000";
					} else {
						filename = val;
					}
				}
			} catch (Exception ex) {
				// The constructor runs on the thread that builds the task, so the status text is
				// set from there.
				Log.i("SendXML", "URL Malformated");
				results.setText(getString(R.string.invalid_url));
				// error, if there is a malformated URL, then cancel the task
				cancel(true);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// Sends the stored file to the destination URL and, if the pdf option is set, to the pdf URL
		public void uploadFile(String filePath) {
			// fichierenvoye ends true only when a branch got a server answer. A missing file
			// throws FileNotFoundException, which is swallowed and leaves fichierenvoye false.
			try {
				// Logs every stored file name; the list is not used for anything else.
				String[] f_names2 = fileList();
				for (String f_name2 : f_names2) {
					// view each filename found in the local storage
					Log.i("info savedFile", f_name2);
				}
				fichierenvoye = false;
				SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String prefbouchonretirer = "";
				// We get the program configuration in order to know what is selected
				prefbouchonretirer = prefs2.getString("pref_pdfvalue", "");
				SharedPreferences prefdestination = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String valeurpref = prefdestination.getString("pref_destination", "");
				// "DEB" marks that no server answer was received. It stays "DEB" when neither
				// upload branch runs, and the file is then kept as not sent.
				retourURL="DEB";
				/*
				 * step 1 :the withdrawal of the file from internal memory
				 */
				if (valeurpref.equals("csv")!=true && valeurpref.equals("")!=true) {
					// Opens the file by the bare name that fileList() returns. Because the stream
					// is opened before the inner try, a missing file skips both upload branches.
					FileInputStream fileInputStream = new FileInputStream(getFilesDir() + "/"
							+ filePath);
					Log.e("XL PATH INTERNAL STORAGE", getFilesDir() + "/" + filePath);
					try {
						Log.i("fSnd", "Starting Http File Sending to URL");

						// open a URL connection to the Servlet
						HttpURLConnection conn = (HttpURLConnection) connectURL
								.openConnection();
						// Allow Inputs
						conn.setDoInput(true);
						// Allow Outputs
						conn.setDoOutput(true);
						// Don't use a cached copy.
						conn.setUseCaches(false);

						// Use a post method.
						conn.setRequestMethod("POST");

						conn.setRequestProperty("Connection", "Keep-Alive");

						// The boundary is fixed as *****, and every delimiter written below must
						// match it; the closing delimiter adds -- at the end.
						conn.setRequestProperty("Content-Type",
								"multipart/form-data;boundary=" + "*****");

						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

						// Parts are written in order: title, description, then the file as
						// androidData under the server file name. Each part is a delimiter line, a
						// Content-Disposition header, a blank line and the value.
						dos.writeBytes("--" + "*****" + "\r\n");
						dos.writeBytes("Content-Disposition: form-data; name=\""
								+ "title" + "\"" + "\r\n");
						dos.writeBytes("\r\n");
						dos.writeBytes(title);
						dos.writeBytes("\r\n");

						dos.writeBytes("--" + "*****" + "\r\n");
						dos.writeBytes("Content-Disposition: form-data; name=\""
								+ "description" + "\"" + "\r\n");
						dos.writeBytes("\r\n");
						dos.writeBytes(description);
						dos.writeBytes("\r\n");

						dos.writeBytes("--" + "*****" + "\r\n");
						dos.writeBytes("Content-Disposition: form-data; name=\""
								+ "androidData" + "\"" + ";filename=\"" + filename + "\"" + "\r\n");
						dos.writeBytes("\r\n");

						Log.i("fSnd", "Headers are written");

						// create a buffer of maximum size
						int bytesAvailable = fileInputStream.available();

						// Copies in chunks of at most 1024 bytes, sized by available(). Example: a
						// 2500-byte file goes out as 1024, 1024 and 452 bytes; then available() is
						// 0, the read asks for 0 bytes, returns 0, and the loop ends.
						int maxBufferSize = 1024;
						int bufferSize = Math.min(bytesAvailable, maxBufferSize);
						byte[] buffer = new byte[bufferSize];

						// read file and write it into form...
						int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

						while (bytesRead > 0) {
							dos.write(buffer, 0, bufferSize);
							bytesAvailable = fileInputStream.available();
							bufferSize = Math.min(bytesAvailable, maxBufferSize);
							bytesRead = fileInputStream.read(buffer, 0, bufferSize);
						}

						// send multipart form data necesssary after file data...

						dos.writeBytes("\r\n");
						// Ends the file part, then closes the whole body with the final delimiter.
						dos.writeBytes("--" + "*****" + "--" + "\r\n");

						// close streams
						fileInputStream.close();

						dos.flush();

						Log.i("fSnd",
								"File Sent, Response: "
										+ String.valueOf(conn.getResponseCode()));

						// getResponseCode above has already completed the request. The body is
						// read one byte at a time, with each byte taken as one char.
						InputStream is = conn.getInputStream();

						// retrieve the response from server
						int ch;

						StringBuffer b = new StringBuffer();
						while ((ch = is.read()) != -1) {
							b.append((char) ch);
						}
						String s = b.toString();
						// here we have the answer from the server
						Log.i("Response", s);
						dos.close();
						// The reply text becomes retourURL; the callers treat "RECEPT_OK" as
						// confirmation of receipt.
						retourURL=""+s;

					} catch (MalformedURLException ex) {
						// "NOK" marks a failed send. It keeps fichierenvoye false unless the
						// second branch later stores a server answer.
						retourURL="NOK";
						Log.e("fSnd", "URL error: " + ex.getMessage(), ex);
					}

					catch (IOException ioe) {
						retourURL="NOK";
						Log.e("fSnd", "IO error: " + ioe.getMessage(), ioe);
					}

				}

				// The second POST, to connectURLPDF, runs whenever pref_pdfvalue is "Vrai",
				// whatever the destination, and its answer overwrites the first in retourURL.
				if (prefbouchonretirer.equals("Vrai")) {
					// The file is opened again so that this upload starts from its first byte.
					FileInputStream fileInputStream2 = new FileInputStream(getFilesDir() + "/"
							+ filePath);
					Log.e("XL PATH INTERNAL STORAGE", getFilesDir() + "/" + filePath);
					try {
						Log.i("fSnd", "Starting Http File Sending to URLPDF");

						// open a URL connection to the Servlet
						HttpURLConnection conn = (HttpURLConnection) connectURLPDF
								.openConnection();
						// Allow Inputs
						conn.setDoInput(true);
						// Allow Outputs
						conn.setDoOutput(true);
						// Don't use a cached copy.
						conn.setUseCaches(false);

						// Use a post method.
						conn.setRequestMethod("POST");

						conn.setRequestProperty("Connection", "Keep-Alive");
						conn.setRequestProperty("Content-Type",
								"multipart/form-data;boundary=" + "*****");

						DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

						dos.writeBytes("--" + "*****" + "\r\n");
						dos.writeBytes("Content-Disposition: form-data; name=\""
								+ "title" + "\"" + "\r\n");
						dos.writeBytes("\r\n");
						dos.writeBytes(title);
						dos.writeBytes("\r\n");

						dos.writeBytes("--" + "*****" + "\r\n");
						dos.writeBytes("Content-Disposition: form-data; name=\""
								+ "description" + "\"" + "\r\n");
						dos.writeBytes("\r\n");
						dos.writeBytes(description);
						dos.writeBytes("\r\n");

						dos.writeBytes("--" + "*****" + "\r\n");
						dos.writeBytes("Content-Disposition: form-data; name=\""
								+ "androidData" + "\"" + ";filename=\"" + filename + "\"" + "\r\n");
						dos.writeBytes("\r\n");

						Log.i("fSnd", "Headers are written");

						// create a buffer of maximum size
						int bytesAvailable = fileInputStream2.available();

						int maxBufferSize = 1024;
						int bufferSize = Math.min(bytesAvailable, maxBufferSize);
						byte[] buffer = new byte[bufferSize];

						// read file and write it into form...
						int bytesRead = fileInputStream2.read(buffer, 0, bufferSize);

						while (bytesRead > 0) {
							dos.write(buffer, 0, bufferSize);
							bytesAvailable = fileInputStream2.available();
							bufferSize = Math.min(bytesAvailable, maxBufferSize);
							bytesRead = fileInputStream2.read(buffer, 0, bufferSize);
						}

						// send multipart form data necesssary after file data...

						dos.writeBytes("\r\n");
						dos.writeBytes("--" + "*****" + "--" + "\r\n");

						// close streams
						fileInputStream2.close();

						dos.flush();

						Log.i("fSnd",
								"File Sent, Response: "
										+ String.valueOf(conn.getResponseCode()));

						InputStream is2 = conn.getInputStream();

						// retrieve the response from server
						int ch;

						StringBuffer b2 = new StringBuffer();
						while ((ch = is2.read()) != -1) {
							b2.append((char) ch);
						}
						String s2 = b2.toString();
						// here we have the answer from the server
						Log.i("Response", s2);
						dos.close();
						retourURL=""+s2;
					} catch (MalformedURLException ex) {
						retourURL="NOK";
						Log.e("fSnd", "URL error: " + ex.getMessage(), ex);
					}

					catch (IOException ioe) {
						retourURL="NOK";
						Log.e("fSnd", "IO error: " + ioe.getMessage(), ioe);
					}

				}
				// The file counts as sent only when a server answered: an IOException in either
				// branch, or no branch run, leaves it not sent.
				fichierenvoye = !retourURL.equals("NOK") && !retourURL.equals("DEB");

			} catch (FileNotFoundException e) {
			}
		}

		// The background
		@Override
		protected Void doInBackground(String... params) {
			// only the last file name given to execute() is sent
			nameFileToSend = params[params.length - 1];
			// Runs the whole upload on the worker thread and leaves the outcome in the static
			// fields for onPostExecute.
			uploadFile(nameFileToSend);

			return null;
		}

		@Override
		protected void onPostExecute(Void result1) {
			super.onPostExecute(result1);
			// fichierenvoye reflects only the last uploadFile call; for SendPreviousXML that is
			// the last file of the batch.
			if (fichierenvoye == true) {
				if (fileList().length > 0) {
					// if the file is created the deletion
					Log.i("info fichier efface",
							fileList()[fileList().length - 1]);
					// Any other server answer still counts as sent for the message, but the file
					// stays stored and is retried on a later resume.
					if (retourURL.equals("RECEPT_OK")) {
						// Only the last listed file is deleted, and only on "RECEPT_OK".
						// The counter is then refreshed from fileList().
						deleteFile(fileList()[fileList().length - 1]);
					}
				}
				results.setText(R.string.data_sent);
				files_saved_counter.setText(getString(R.string.files_to_upload)
						+ fileList().length);
			} else {
				results.setText(R.string.data_not_sent);
				files_saved_counter.setText(getString(R.string.files_to_upload)
						+ fileList().length);
			}

		}

	}

	/**
	 * Sends every pending file given to execute(), one after another, and deletes each one the
	 * server confirmed. onResume starts it on the thread pool with the full fileList().
	 */
	public class SendPreviousXML extends SendXML {

		// the files whose upload the server confirmed with "RECEPT_OK"
		private final Set<String> filesReceived = new HashSet<String>();

		public SendPreviousXML(String title, String description) {
			super(title, description);
		}

		@Override
		protected Void doInBackground(String... params) {

			for (String filePath : params) {
				// for each files we send them every 0.9 s
				SystemClock.sleep(900);
				// A 900 ms pause comes before each file, including the first. Every file uses the
				// URLs and server file name resolved once in the constructor.
				nameFileToSend = filePath;
				uploadFile(nameFileToSend);
				// retourURL is read right after each upload, before the next upload replaces it.
				if (retourURL.equals("RECEPT_OK")) {
					filesReceived.add(filePath);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The parent step runs first. It may delete the last listed file, and it writes the
			// sent or not-sent message, which the text set below then replaces.
			super.onPostExecute(result);
			for (String f_name : fileList()) {
			    // if the call goes well then the file will been deleted
				if (filesReceived.contains(f_name)) {
					// Only names the server confirmed are deleted. A file the parent step already
					// removed is no longer listed, so it is not deleted twice.
					deleteFile(f_name);
				}
				Log.i("info fichier efface", f_name);
			}
			results.setText(R.string.previous_data_sent);
			files_saved_counter.setText(getString(R.string.files_to_upload)
					+ fileList().length);
		}
	}

	/**
	 * Last step of an alarm read or download. It saves the alarm events, checks the readings
	 * against the type's range, then shows a summary or writes and sends files. It always ends by
	 * dismissing the progress dialog and stopping the controller.
	 */
	private class SaveTempAlarmEvents extends AsyncTask<Integer, Void, Integer> {
		Integer[] romidInteger;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("INFO", "saving tempAlarmEvents ...");
		}

		@Override
		protected Integer doInBackground(Integer... romidInteger) {
			this.romidInteger = romidInteger;
			// The device index is kept for the resetButtonAccess calls in onPostExecute.
			return sUsbController.saveTempAlarmEvents(sUsbController.ROM_NO_LIST[romidInteger[0]]);
		}
        /*
        this function is executed at the end of the background scanner
         */
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			Log.i("YD", "onPostExecute SaveTempAlarmEvents");

			// TempAlarm test
			Log.i("YYYY", "Passage ici");
			Log.e("YYYY", String.valueOf(sUsbController.missionStatus.getminTemp()));
			Log.e("YYYY", String.valueOf(sUsbController.missionStatus.getmaxTemp()));
			Log.e("YYYY", typebuttonconnected);
			// Reset on every run; only a run with logged samples can set it.
			problemealalecture = false;

			// We check if there is a daylog
			if(UsbDS9490RController.getDatalog().getLogsWithTime().size() != 0){
				// A reading at or beyond the type's limits counts as a bad read. Limits in °C:
				// DS1921G and DS1922L -40 to 85, DS1922T 0 to 125, DS1923 -20 to 85; DS1922E reads
				// its values but has no check. Example: a DS1923 minimum of -20 fails, while -19.5
				// passes.
				if(typebuttonconnected == "DS1921G"){
					if(sUsbController.missionStatus.getminTemp()<= -40)
					{problemealalecture = true;}
					if(sUsbController.missionStatus.getmaxTemp()>=85)
					{problemealalecture = true;}
				}
				if(typebuttonconnected == "DS1922L"){
					if(sUsbController.missionStatus.getminTemp()<= -40)
					{problemealalecture = true;}
					if(sUsbController.missionStatus.getmaxTemp()>=85)
					{problemealalecture = true;}
				}
				if(typebuttonconnected == "DS1922T"){
					if(sUsbController.missionStatus.getminTemp()<= 0)
					{problemealalecture = true;}
					if(sUsbController.missionStatus.getmaxTemp()>=125)
					{problemealalecture = true;}
				}
				if(typebuttonconnected == "DS1922E"){
					sUsbController.missionStatus.getminTemp();
					sUsbController.missionStatus.getmaxTemp();
				}
				if(typebuttonconnected == "DS1923"){
					if(sUsbController.missionStatus.getminTemp()<= -20)
					{problemealalecture = true;}
					if(sUsbController.missionStatus.getmaxTemp()>=85)
					{problemealalecture = true;}
				}
				if(problemealalecture == true) {
					// if there is a reading problem we stop then execution and inform the user
					FLAG_saveAlarms = false;
					// Together with FLAG_saveAlarms cleared just above, this keeps both the alarm
					// summary and the download branch below from running for this read.
					FLAG_download = false;
					String texttoprint = getString(R.string.pb_a_la_lecture_1) + "\n";
					texttoprint = texttoprint
							+ getString(R.string.pb_a_la_lecture_2);

					LayoutInflater li = LayoutInflater
							.from(IButtonReaderActivity.this);
					View promptsView = li.inflate(R.layout.prompts_info, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							IButtonReaderActivity.this);

					// set prompts.xml to alertdialog builder
					alertDialogBuilder.setView(promptsView);

					TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
					texte.setText(texttoprint);

					// set dialog message
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

										}
									})
							.setTitle(R.string.app_name);

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
					results.setText(getString(R.string.waiting_for_user_intervention));
					// Access is reset here because neither later branch will run to do it.
					sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
				}
			}
			// cas lecture alarme
			if (FLAG_saveAlarms) {
				// if there is no downloaded data
				if(UsbDS9490RController.getDatalog().getLogsWithTime().size() == 0){
					// With no samples the flag stays set. The access reset and timing after this
					// inner block still run for the alarm read.
					results.setText(getString(R.string.no_sample));
				}else{
				FLAG_saveAlarms=false;
				updateAlarmIndicator();
				Log.e("YD", String.valueOf(sUsbController.missionStatus.getminHum()));
				Log.e("YD", String.valueOf(sUsbController.missionStatus.getmaxHum()));
				Log.e("YD", String.valueOf(sUsbController.missionStatus.getmoyHum()));
				Log.e("YD", String.valueOf(sUsbController.missionStatus.getmissionLastHum()));
				// DS1923 summaries pair each temperature with a humidity value; other types show
				// temperature only.
				if (typebuttonconnected == "DS1923") {
					// The timestamp's T separator becomes a space in the text shown.
					String date2= String.valueOf(sUsbController.missionStatus.getmissionLastTimeStamp());
					String texttoprint = "S/N : " + sUsbController.missionStatus.getserialnumber() + "\n\n";
					texttoprint = texttoprint
							+ getString(R.string.download_min_val)
							+ " : "
							+ sUsbController.missionStatus.getminTemp() + "\u00b0C/" +sUsbController.missionStatus.getminHum() + "%" + "\n";
					texttoprint = texttoprint
							+ getString(R.string.download_max_val)
							+ " : "
							+ sUsbController.missionStatus.getmaxTemp() + "\u00b0C/" +sUsbController.missionStatus.getmaxHum() + "%" +"\n";
					texttoprint = texttoprint
							+ getString(R.string.download_moy_val)
							+ " : "
							+ sUsbController.missionStatus.getmoyTemp() + "\u00b0C/" +sUsbController.missionStatus.getmoyHum() + "%" +"\n\n";
					texttoprint = texttoprint
							+ getString(R.string.download_last) + " : "
							+ date2.replace("T", " ") + " " + sUsbController.missionStatus.getmissionLastTemp() + "\u00b0C/" + sUsbController.missionStatus.getmissionLastHum() + "%" +"\n";
					LayoutInflater li = LayoutInflater
							.from(IButtonReaderActivity.this);
					View promptsView = li.inflate(R.layout.prompts_info, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							IButtonReaderActivity.this);

					// set prompts.xml to alertdialog builder
					alertDialogBuilder.setView(promptsView);

					TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
					texte.setText(texttoprint);

					// set dialog message
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
										                    int id) {

										}
									})
							.setTitle(R.string.app_name);

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				} else {
					String date2= String.valueOf(sUsbController.missionStatus.getmissionLastTimeStamp());
					String texttoprint = "S/N : " + sUsbController.missionStatus.getserialnumber() + "\n\n";
					texttoprint = texttoprint
							+ getString(R.string.download_min)
							+ " : "
							+ sUsbController.missionStatus.getminTemp() + "\u00b0C" + "\n";
					texttoprint = texttoprint
							+ getString(R.string.download_max)
							+ " : "
							+ sUsbController.missionStatus.getmaxTemp() + "\u00b0C" +"\n";

					texttoprint = texttoprint
							+ getString(R.string.download_moy)
							+ " : "
							+ sUsbController.missionStatus.getmoyTemp() + "\u00b0C" +"\n\n";
					texttoprint = texttoprint
							+ getString(R.string.download_last) + " : "
							+ date2.replace("T", " ") + " " + sUsbController.missionStatus.getmissionLastTemp() + "\u00b0C" +"\n";
					LayoutInflater li = LayoutInflater
							.from(IButtonReaderActivity.this);
					View promptsView = li.inflate(R.layout.prompts_info, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							IButtonReaderActivity.this);

					// set prompts.xml to alertdialog builder
					alertDialogBuilder.setView(promptsView);

					TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
					texte.setText(texttoprint);

					// set dialog message
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
										                    int id) {

										}
									})
							.setTitle(R.string.app_name);

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				};
				}
					// Runs for every alarm read that had no reading problem, with or without
					// samples.
					sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
				chronoendTime = System.currentTimeMillis();
				long duration = chronoendTime - chronostartTime;
				Log.i("Time fin Alarme :", "" + duration + "ms");

		}else if (FLAG_download) {
				// Cleared as soon as the download branch is taken.
				FLAG_download = false;
				if (UsbDS9490RController.getDatalog().getLogsWithTime()
						.size() > 0) {

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String prefpdfvalue = prefs.getString("pref_pdfvalue", "");

					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String destinationoption = sharedPref.getString("pref_destination", "");

					// With the csv destination, or E3CONCEPT, the csv is written and the coloured
					// mail button shown. XML is then written and sent only when pref_pdfvalue is
					// "Vrai".
					if (destinationoption.equals("csv") || E3CONCEPT==true) {
						//creation du fichier csv options
						sUsbController.getThermochron().writeCsv();
						mailButtoncsv.setVisibility(View.GONE);
						mailButtoncsvcolored.setVisibility(View.VISIBLE);
						// If the data.pdf option is enabled we execute the upload
						if (prefpdfvalue.equals("Vrai")) {
							// SendXML is handed the whole fileList() and sends only its last
							// entry.
							sUsbController.getThermochron().writeXml();

							// Without a network the file stays stored and is counted; a later
							// onResume with a network sends it.
							if(isNetworkAvailable() == true){
								// send the file
								new SendXML("my title", "my desc").execute(fileList());
							} else if (isNetworkAvailable() == false) {
								results.setText(R.string.data_saved);
								// Update the counter of files to upload
								files_saved_counter.setText(getString(R.string.files_to_upload) + fileList().length);
							}
						} else {
							results.setText(R.string.data_saved);
						}

					} else {
						// Write data to file, then send it
						sUsbController.getThermochron().writeXml();

						// Any other destination always writes the XML. It is sent now when online,
						// and otherwise kept for onResume.
						if(isNetworkAvailable() == true){
							// send the file
							new SendXML("my title", "my desc").execute(fileList());
						} else if (isNetworkAvailable() == false) {
							results.setText(R.string.data_saved);
							// Update the counter of files to upload
							files_saved_counter.setText(getString(R.string.files_to_upload) + fileList().length);
						}
					}

                    // The summary dialog follows whichever path above ran, including the path that
                    // starts no upload.
                    String date = String.valueOf(sUsbController.missionStatus.getmissionLastTimeStamp());
					String texttoprint = "S/N : " + sUsbController.missionStatus.getserialnumber() + "\n\n";

                if (typebuttonconnected == "DS1923") {
					texttoprint = texttoprint
							+ getString(R.string.download_min_val)
							+ " : "
							+ sUsbController.missionStatus.getminTemp() + "\u00b0C/" +sUsbController.missionStatus.getminHum() + "%" + "\n";
					texttoprint = texttoprint
							+ getString(R.string.download_max_val)
							+ " : "
							+ sUsbController.missionStatus.getmaxTemp() + "\u00b0C/" +sUsbController.missionStatus.getmaxHum() + "%" +"\n";

					texttoprint = texttoprint
							+ getString(R.string.download_moy_val)
							+ " : "
							+ sUsbController.missionStatus.getmoyTemp() + "\u00b0C/" +sUsbController.missionStatus.getmoyHum() + "%" +"\n\n";
					texttoprint = texttoprint
							+ getString(R.string.download_last) + " : "
							+ date.replace("T", " ") + " " + sUsbController.missionStatus.getmissionLastTemp() + "\u00b0C/"+ sUsbController.missionStatus.getmissionLastHum() +"%"+"\n";
				} else {
					texttoprint = texttoprint
							+ getString(R.string.download_min)
							+ " : "
							+ sUsbController.missionStatus.getminTemp() + "\u00b0C" + "\n";
					texttoprint = texttoprint
							+ getString(R.string.download_max)
							+ " : "
							+ sUsbController.missionStatus.getmaxTemp() + "\u00b0C" +"\n";

					texttoprint = texttoprint
							+ getString(R.string.download_moy)
							+ " : "
							+ sUsbController.missionStatus.getmoyTemp() + "\u00b0C" +"\n\n";
					texttoprint = texttoprint
							+ getString(R.string.download_last) + " : "
							+ date.replace("T", " ") + " " + sUsbController.missionStatus.getmissionLastTemp() + "\u00b0C" +"\n";
				};
					LayoutInflater li = LayoutInflater
							.from(IButtonReaderActivity.this);
					View promptsView = li.inflate(R.layout.prompts_info, null);

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							IButtonReaderActivity.this);

					// set prompts.xml to alertdialog builder
					alertDialogBuilder.setView(promptsView);

					TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
					texte.setText(texttoprint);

					// set dialog message
					alertDialogBuilder
							.setCancelable(false)
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

				}
			})
			.setTitle(R.string.app_name);

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();

					// show it
					alertDialog.show();
				} else if (UsbDS9490RController.getDatalog().getLogsWithTime()
						.size() == 0) {
					results.setText(getString(R.string.no_sample));
				}
				// Reached for every download, with or without samples.
				sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
			}

			// main button progress dialog -> check if progress dialog show and
			// dismiss it
			if (progressDialog.isShowing()) {

				// Closes the dialog whatever branch ran above.
				progressDialog.dismiss();
			}
			// The controller is stopped but not set to null, so the next USB button stops it again
			// before replacing it.
			sUsbController.stop();

		}
	}

	/**
	 * Reads the device datalog, then always continues with SaveTempAlarmEvents on rom_id_used.
	 */
	public class SaveDatalog extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("INFO", "saving datalog ...");
		}

		@Override
		protected Integer doInBackground(Integer... romidInteger) {
			// The returned code is not checked; onPostExecute continues either way.
			return sUsbController.saveDatalog(sUsbController.ROM_NO_LIST[romidInteger[0]]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			chronoendTime = System.currentTimeMillis();
			long duration = chronoendTime - chronostartTime;
			Log.i("Time avant SaveTempAlarmEvents :", "" + duration + "ms");
			new SaveTempAlarmEvents().execute(new Integer[]{rom_id_used});
		}
	}

	/**
	 * Reads the device SRAM, then continues to SaveDatalog only for alarm reads and downloads.
	 */
	private class SaveSRAM extends AsyncTask<Integer, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("INFO", "saving sram ...");
		}

		@Override
		protected Integer doInBackground(Integer... romidInteger) {
			return sUsbController.saveSRAM(sUsbController.ROM_NO_LIST[romidInteger[0]]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (FLAG_saveAlarms||FLAG_download) {
				chronoendTime = System.currentTimeMillis();
				long duration = chronoendTime - chronostartTime;
				Log.i("Time avant SaveDatalog :", "" + duration + "ms");
				new SaveDatalog().execute(new Integer[]{rom_id_used});
			}

		}
	}

	/**
	 * Reads the mission status that the later steps use. Alarm reads and downloads continue to
	 * SaveSRAM, and a relaunch goes to Mission.
	 */
	private class SaveMissionStatus extends AsyncTask<Integer, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i("INFO", "saving mission status ...");
		}

		@Override
		protected Void doInBackground(Integer... romidInteger) {
			sUsbController.saveMissionStatus(sUsbController.ROM_NO_LIST[romidInteger[0]]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (FLAG_saveAlarms||FLAG_download) {
				chronoendTime = System.currentTimeMillis();
				long duration = chronoendTime - chronostartTime;
				Log.i("Time Avant SaveSRAM :", "" + duration + "ms");
				new SaveSRAM().execute(new Integer[]{rom_id_used});
			} else if (FLAG_relaunchMission) {

				// The relaunch flag is cleared before Mission starts, so one press relaunches
				// once.
				FLAG_relaunchMission = false;
				new Mission().execute(new Integer[]{rom_id_used});
			}
		}
	}

	/**
	 * Stops the mission on the device, then closes the dialog, resets access and releases the
	 * controller.
	 */
	private class StopMissionStatus extends AsyncTask<Integer, Void, Void> {
		Integer[] romIdx;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... romIdx) {
			this.romIdx = romIdx;
			sUsbController.stopMissionStatus(sUsbController.ROM_NO_LIST[romIdx[0]]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			progressDialog.dismiss();
			results.setText(getString(R.string.stopped_button));
			sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
			// The controller is set to null so that the next USB button creates a new one.
			if (sUsbController != null) {
				Log.e("INFO", "UsbController stop() -> nouvelle instance");
				sUsbController.stop();
				sUsbController = null;
			}
		}
	}

	/**
	 * Checks that the device works and records its type, then picks the branch: mission screens
	 * for the mission button, the SaveMissionStatus chain for alarm, download and relaunch, or
	 * StopMissionStatus for stop.
	 */
	private class isButtonWorking extends AsyncTask<Integer, Void, Boolean> {
		Integer[] romIdx;

		@Override
		protected Boolean doInBackground(Integer... romIdx) {
			this.romIdx = romIdx;
			return sUsbController.isButtonWorking(sUsbController.ROM_NO_LIST[romIdx[0]]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A failing device ends the chain after its access is reset; the progress dialog has
			// not been shown on this path.
			if (!result) {
				sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
				results.setText(getString(R.string.button_is_not_working));
			} else if(result == true) {
				// The device name both selects the branch and is kept in typebuttonconnected for
				// SaveTempAlarmEvents.
				String Ref = sUsbController.getDeviceName(sUsbController.ROM_NO_LIST[romIdx[0]]);
				/* here we keep the type of button
				 to block or not the functions according to button type */
				typebuttonconnected = Ref;
				// The "incompatible button" name ends the chain with the compatibility message.
				if(Ref == "incompatible button"){
					sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
					results.setText(getString(R.string.button_is_not_working_compatible));
				}else if (FLAG_mission == true) {
					// DS1921G opens missionDS1921 and keeps the controller. The DS1922 types open
					// missionDS1922, and any other name opens missionDS1923, both after stopping
					// and dropping the controller.
					if (Ref == "DS1921G") {
						sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
						FLAG_autorise = false;
						alarmIndicator.setImageResource(0);
						Intent intent = new Intent(
								getApplicationContext(), missionDS1921.class);
						startActivity(intent);
					} else if (Ref == "DS1922L"||Ref == "DS1922T"||Ref == "DS1922E") {
						sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
						if (sUsbController != null) {
							Log.e("INFO", "UsbController stop() -> nouvelle instance");
							sUsbController.stop();
							sUsbController = null;
						}
						FLAG_autorise = false;
						alarmIndicator.setImageResource(0);
						Intent intent = new Intent(
								getApplicationContext(), missionDS1922.class);
						startActivity(intent);
					} else {
						sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
						if (sUsbController != null) {
							Log.e("INFO", "UsbController stop() -> nouvelle instance");
							sUsbController.stop();
							sUsbController = null;
						}
						FLAG_autorise = false;
						alarmIndicator.setImageResource(0);
						Intent intent = new Intent(
								getApplicationContext(), missionDS1923.class);
						startActivity(intent);
					}
				} else if (FLAG_saveAlarms ||FLAG_download ||FLAG_relaunchMission) {
					// The dialog is shown only here and in the stop branch, once the device is
					// known to work.
					progressDialog.show();

					chronoendTime = System.currentTimeMillis();
					long duration = chronoendTime - chronostartTime;
					Log.i("Time Avant SaveMissionStatus :", "" + duration + "ms");
					new SaveMissionStatus().execute(new Integer[]{rom_id_used});
				} else if (FLAG_stop) {
					// For a stop, the message is set again before the dialog is shown, and
					// StopMissionStatus then ends the chain.
					chronoendTime = System.currentTimeMillis();
					progressDialog.setMessage(getString(R.string.stopping_button)
							+ " ...");
					progressDialog.show();
					new StopMissionStatus().execute(new Integer[]{rom_id_used});
				}
			}
		}
	}

	/**
	 * Asks the controller which family the device belongs to and maps the code. 21 and 2223 go on
	 * to isButtonWorking, 28 reads a DS18B20 temperature, 0 means no button, and any other code
	 * shows an error.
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
			Log.e("INFO", "Asynctask isButtonRecognized executed : " + rom_id_used);
			Log.e("TEST",result+" " +rom_id_used);
			if (result == 21 ) {
				results.setText(getString(R.string.button_supported) + "21G");
				new isButtonWorking().execute(new Integer[]{rom_id_used});
			} else if (result == 2223 ) {
				results.setText(getString(R.string.button_supported) + "22L / 22T / 22E / 23");
				new isButtonWorking().execute(new Integer[]{rom_id_used});
			} else if (result == 0) {
				results.setText(getString(R.string.no_button_detected));
			}else if (result == 28) {
				// This path skips isButtonWorking and the progress dialog entirely.
				results.setText("DS18B20");
				new LectureTempDS18B20().execute(new Integer[]{rom_id_used});
			} else {
				results.setText(getString(R.string.error));
			}

		}
	}

	/**
	 * Scans the bus, formats each ROM number as hex and checks the first one against the approved
	 * adapter serials. It then either continues to isButtonRegonized or stops the controller.
	 */
	private class GetAddressTask extends AsyncTask<byte[], Void, byte[][]> {

		@Override
		protected byte[][] doInBackground(byte[]... params) {
			sUsbController.getAddresses();
			// Returns the controller's list; onPostExecute sizes its output by deviceCount rather
			// than by this array's length.
			return sUsbController.ROM_NO_LIST;
		}

		@Override
		protected void onPostExecute(byte[][] result) {
			Log.i("INFO", "GetAddressTask executed");
			super.onPostExecute(result);
			// Zero devices shows the adapter problem text, and with FLAG_autorise still false the
			// controller is stopped below.
			rom_ids = new String[sUsbController.deviceCount];
			if (rom_ids.length == 0)
			{results.setText(getString(R.string.pbadapt));}
			else {
			    for (int i = 0; i < rom_ids.length; i++) {

				/*
				 * THE THERMOCHRON ADDRESS IS BEING TAKEN AS A LONG STRING OF
				 * HEXADECIMAL CHARACTERS WITH NO DASHES
				 */
				StringBuilder sb = new StringBuilder();
				// Each byte becomes two lowercase hex digits; masking with 0xff keeps negative
				// bytes from sign-extending.
				for (byte b : result[i]) {
					sb.append(String.format("%02x", b & 0xff));
				}
				String return_key = sb.toString();

				/*
				 * THE RETURN KEY IS THEN REFORMATTED AND RETURNED AS A FORMATTED
				 * HEX ROM ID
				 */
				String roml = "";
				// Reverses the byte order. Example with bytes 28 11 22 33 44 55 66 9A: return_key
				// is 281122334455669a, and return_small drops the first and last byte, giving
				// 112233445566. The loop takes pairs from the end, giving 665544332211, and the
				// result is 9A + 665544332211 + 28, upper-cased to 9A66554433221128.
				String return_small = return_key.substring(2, return_key.length()-2);
				int romL = return_small.length() - 1;
				int r = 0;
				// r starts at the last index and steps back by two, so each substring(r-1, r+1) is
				// one byte's two digits. For an even-length string the loop ends after r = 1.
				for (r = romL; 0 < r; r = r - 2) {
					roml += return_small.substring(r - 1, r + 1);
				}
				String return_key_formatted = return_key.substring(return_key.length() - 2, return_key.length()) + roml + return_key.substring(0, 2);
				rom_ids[i] = return_key_formatted.toUpperCase();
				// Only the first device found is treated as the adapter and checked; the other
				// entries are only formatted.
				if (i == 0) {
					adapterSN = rom_ids[i];
					Log.e("ADAPTERSN", "" + rom_ids[i]);
					/* here we get the file called pref_snadapt wich have
					                          the SN adaptateurs which are aproved in the application life
					                        */
					SharedPreferences prefs = getSharedPreferences("pref_snadapt",
							Context.MODE_APPEND);


					// The approved list is read from the default preferences, where AjoutSnAdapt
					// writes it.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// we read the SN adaptateur
					String snadaptreal = settings.getString("pref_snadapt", "");
					Log.e("ADAPTERSN", "SN trouv\u00e9s dans Pr\u00e9f\u00e9rences : " + snadaptreal);
					// here we control the adapters are allowed
					if (snadaptreal.indexOf(rom_ids[i] + ";") >= 0) {
						// here the adapter is approved
						FLAG_autorise = true;

					} else {  Log.e("ADAPTERSN", "Cet adaptateur n'est pas connu");
						// An unknown adapter leaves FLAG_autorise false, so this attempt stops
						// below. With a network the server check runs in Authentif_Adapt;
						// otherwise the pbadaptinternet message is shown.
						results.setText(getString(R.string.pbadapt));
						// if the adapter doesn't exist in the memory then we ask the server for the approval

						if (isNetworkAvailable() == true) {
                            // we call the task "Authentif_Adapt"
							new Authentif_Adapt().execute(rom_ids[i]);
						} else {

							LayoutInflater li = LayoutInflater
									.from(IButtonReaderActivity.this);
							View promptsView = li.inflate(R.layout.prompts_info, null);

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									IButtonReaderActivity.this);

							// set prompts.xml to alertdialog builder
							alertDialogBuilder.setView(promptsView);

							TextView texte = (TextView) promptsView.findViewById(R.id.textView1);
							texte.setText(R.string.pbadaptinternet);

							// set dialog message
							alertDialogBuilder
									.setCancelable(false)
									.setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
												                    int id) {

												}
											})
									.setTitle(R.string.app_name);

							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder.create();

							// show it
							alertDialog.show();
						}
					}
				}
			}
			}
			// Only an approved adapter continues to isButtonRegonized.
			if (FLAG_autorise) {

				if (FLAG_download) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					String sauvegardepdf = sharedPref.getString("pref_pdfvalue", "");
					// With the pdf option on, a download first asks for the recipient. The chain
					// continues only when OK is pressed, since the dialog cannot be cancelled.
					if (sauvegardepdf.equals("Vrai")) {
						LayoutInflater li = LayoutInflater
								.from(IButtonReaderActivity.this);
						View promptsView = li.inflate(R.layout.prompts_destinataire,
								null);

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								IButtonReaderActivity.this);

						// set prompts.xml to alertdialog builder
						alertDialogBuilder.setView(promptsView);

						final EditText userInput = (EditText) promptsView
								.findViewById(R.id.editTextDialogUserInput);


						SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						PDF_Destinataire = sharedPref2.getString("pref_mailpdf",
								"");
						userInput.setText(PDF_Destinataire);
						// set dialog message
						alertDialogBuilder
								.setCancelable(false)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
											                    int id) {
												// The entered address replaces PDF_Destinataire for
												// this download; it is not written back to
												// preferences.
												PDF_Destinataire = userInput.getText().toString();


												if (FLAG_relaunchMission) {

												} else {
													progressDialog.setMessage(getString(R.string.download)
															+ " ...");
												}
												new isButtonRegonized().execute();
											}
										})
								.setTitle(R.string.app_name);


						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show it
						alertDialog.show();
						userInput.requestFocus();

						// The keyboard for the focused input field is requested 100 ms after the
						// dialog is shown.
						userInput.postDelayed(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(userInput, 0);
							}

						}, 100);


					} else {
						if (FLAG_relaunchMission) {

						} else {
							progressDialog.setMessage(getString(R.string.download)
									+ " ...");
						}
						new isButtonRegonized().execute();

					}
				} else {
					// A relaunch keeps the message its button set; every other operation gets the
					// download text.
					if (FLAG_relaunchMission) {

					} else {
						progressDialog.setMessage(getString(R.string.download)
								+ " ...");
					}
					new isButtonRegonized().execute();

				}
			} else { // if not allowed we stop the USB communication
				// Adapter not approved: the controller is stopped and dropped, which ends the
				// chain for this press.
				if (sUsbController != null) {
					sUsbController.stop();
					sUsbController = null;

				}
			}
		}
	}

	/**
	 * First task of every USB operation: opens the USB device on a worker thread, then starts the
	 * address scan.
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
			// An empty byte array is passed only to fit the parameter type; GetAddressTask does
			// not read it.
			new GetAddressTask().execute(new byte[0][]);
		}
	}
	
}
