/*
 * Reads a button through a USB adapter as a chain of AsyncTasks, each started from the previous
 * one's onPostExecute on the UI thread. The order is USB init, address scan, button recognition
 * and a working check, then mission status, SRAM, datalog and alarm events. Every step shares one
 * UsbDS9490RController and reads the static rom_id_used index into its ROM_NO_LIST. Results go to
 * the results view and to the min, max, average and last views, and a progress dialog covers the
 * work from the working check to the final step. A separate send button mails Data.csv from the
 * app's external files directory.
 */
package activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvovia.thermotrackMobileEdition.R;

import java.io.File;

import usb.IUsbConnectionHandler;
import usb.L;
import usb.UsbDS9490RController;

public class Download extends Activity {

    /**
     * These flags are static, so they outlive an instance; onCreate resets all four to false, and
     * the download button sets FLAG_downloadCSV.
     */
    private static boolean FLAG_saveAlarms;
    private static boolean FLAG_relaunchMission;
    private static boolean FLAG_download;
    private static boolean FLAG_downloadCSV;
    /**
     * Holds one hex address string per device found by the last scan, built byte-reversed and in
     * uppercase by GetAddressTask and exposed through getRom_ids.
     */
    private static String[] rom_ids;

    private UsbDS9490RController sUsbController;

    /**
     * Set from rom_ids[0], the first address of the most recent scan.
     */
    public static String adapterSN;

    private Button downloadButton;
    private Button homeButton;
    private Button emptyCellCSV;
    public TextView results;
    public TextView download_min;
    public TextView download_max;
    public TextView download_moy;
    public TextView download_last;

    public ProgressDialog progressDialog;

    /**
     * USB vendor and product IDs passed to each UsbDS9490RController this screen creates.
     */
    private static final int VID = 0x04fa;
    private static final int PID = 0x2490;

    /**
     * Index into ROM_NO_LIST that every download step reads; UsbDS9490RController.isButtonRecognize
     * sets it before the chain reaches isButtonWorking.
     */
    public static Integer rom_id_used;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("YD","on a ouvert le Download");

        setContentView(R.layout.activity_download);

        addListenerOnHomeButton();
        addListenerOnDownloadButton();
        addListenerOnSendButton();


        results = (TextView) findViewById(R.id.results);
        download_min=(TextView) findViewById(R.id.download_min);
        download_max=(TextView) findViewById(R.id.download_max);
        download_moy=(TextView) findViewById(R.id.download_moy);
        download_last=(TextView) findViewById(R.id.download_last);

		/* Progress Dialog*/
        progressDialog = new ProgressDialog(this);

        if (sUsbController == null) {
            sUsbController = new UsbDS9490RController(this, mConnectionHandler, VID, PID);
        }



        FLAG_saveAlarms = false;
        FLAG_relaunchMission = false;
        FLAG_download = false;
        FLAG_downloadCSV = false;



    }

    /**
     * Gestionnaire d'evenements USB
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
            // Stopping and nulling the controller makes the next download click take the null
            // branch and build a fresh one.
            Log.i("YD","on n'a pas trouve de device");
            if (sUsbController != null) {
                sUsbController.stop();
                sUsbController = null;
            }
        }
    };

    private void addListenerOnHomeButton() {

        homeButton = (Button) findViewById(R.id.d_home);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplicationContext(), IButtonReaderActivity.class);
                startActivity(intent);
            }

        });
    }

    private void addListenerOnSendButton() {

        homeButton = (Button) findViewById(R.id.d_send);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a share intent that carries Data.csv as a FileProvider content URI rather
                // than a file path, so the receiving app can open it; the chooser lets the user
                // pick the mail app.
                Intent i = new Intent(android.content.Intent.ACTION_SEND);

                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, new String("Test envoi Mail"));
                i.putExtra(Intent.EXTRA_TEXT, "TEST");
                i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(),
                        "com.evvovia.fileprovider", new File(getExternalFilesDir(null), "Data.csv")));
                startActivity(Intent.createChooser(i, "Envoi mail..."));

            }

        });
    }

    private void addListenerOnDownloadButton() {

        downloadButton = (Button) findViewById(R.id.d_downloadButton);

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click stops any existing controller and builds a new one, so every download
                // starts InitUsbEpTask on a fresh USB session.
                if (sUsbController == null) {
                    Log.e("INFO", "UsbController null -> nouvelle instance");
                    sUsbController = new UsbDS9490RController(Download.this, mConnectionHandler, VID, PID);
                } else {
                    Log.e("INFO", "UsbController stop() -> nouvelle instance");
                    sUsbController.stop();
                    sUsbController = new UsbDS9490RController(Download.this, mConnectionHandler, VID, PID);
                }

                new InitUsbEpTask().execute();

                // This runs after execute() but still comes before the show() in isButtonWorking,
                // because every onPostExecute runs on the UI thread only after this click handler
                // returns.
                progressDialog.setMessage(getString(R.string.download)+" ...");
                FLAG_downloadCSV = true;
            }

        });
    }


    public static String[] getRom_ids() {
        return rom_ids;
    }

    /**
     * Last step of the chain. It reads alarm events in the background, then on the UI thread
     * writes the CSV or reports no samples, releases the button and closes the progress dialog.
     */
    private class SaveTempAlarmEvents extends AsyncTask<Integer, Void, Integer> {

        Integer[] romidInteger;

        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("INFO", "saving tempAlarmEvents ...");
        }

        protected Integer doInBackground(Integer... romidInteger) {
            // Keeps the index so onPostExecute releases the same ROM address that was read.
            this.romidInteger = romidInteger;
            return sUsbController.saveTempAlarmEvents_Download(sUsbController.ROM_NO_LIST[romidInteger[0]]);
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Both checks read the static datalog filled by SaveDatalog: a size above zero writes
            // the CSV, and a size of zero shows no_sample.
            if (UsbDS9490RController.getDatalog().getLogsWithTime().size()>0){
               sUsbController.getThermochron().writeCsv();
            }else if (UsbDS9490RController.getDatalog().getLogsWithTime().size()==0){
                results.setText(getString(R.string.no_sample));
            }
            sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romidInteger[0]]);
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }

        }
    }

    /**
     * Reads the datalog for the current button, then on the UI thread starts SaveTempAlarmEvents
     * and fills the four summary views from missionStatus.
     */
    public class SaveDatalog extends AsyncTask<Integer, Void, Integer> {

        Integer[] romIdx;

        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("INFO", "saving datalog ...");
        }

        protected Integer doInBackground(Integer... romIdx) {
            this.romIdx = romIdx;
            return sUsbController.saveDatalog(sUsbController.ROM_NO_LIST[romIdx[0]]);

        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The next step starts before the summary views are filled, so its background read
            // overlaps these setText calls.
            new SaveTempAlarmEvents().execute(rom_id_used);

            // For a device named DS1923, each view shows the temperature, then " - ", then the
            // humidity, and the last-sample view puts its timestamp first; other devices show the
            // temperature only.
            if (sUsbController.missionStatus.getDeviceName().equals("DS1923")){
                download_min.setText(String.valueOf(sUsbController.missionStatus.getminTemp())+" - "+String.valueOf(sUsbController.missionStatus.getminHum()));
                download_max.setText(String.valueOf(sUsbController.missionStatus.getmaxTemp())+" - "+String.valueOf(sUsbController.missionStatus.getmaxHum()));
                download_moy.setText(String.valueOf(sUsbController.missionStatus.getmoyTemp())+" - "+String.valueOf(sUsbController.missionStatus.getmoyHum()));
                download_last.setText(sUsbController.missionStatus.getmissionLastTimeStamp()+" "+String.valueOf(sUsbController.missionStatus.getmissionLastTemp())+" - "+String.valueOf(sUsbController.missionStatus.getmissionLastHum()));
            }else {
                download_min.setText(String.valueOf(sUsbController.missionStatus.getminTemp()));
                download_max.setText(String.valueOf(sUsbController.missionStatus.getmaxTemp()));
                download_moy.setText(String.valueOf(sUsbController.missionStatus.getmoyTemp()));
                download_last.setText(sUsbController.missionStatus.getmissionLastTimeStamp()+" "+String.valueOf(sUsbController.missionStatus.getmissionLastTemp()));
            }

        }

        protected void onProgressUpdate() {

        }
    }

    /**
     * Reads SRAM for the current button, then starts SaveDatalog with rom_id_used.
     */
    private class SaveSRAM extends AsyncTask<Integer, Void, Integer> {

        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("INFO", "saving sram ...");
        }

        protected Integer doInBackground(Integer... romIdx) {
            return sUsbController.saveSRAM(sUsbController.ROM_NO_LIST[romIdx[0]]);
        }

        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            new SaveDatalog().execute(rom_id_used);
        }
    }

    /**
     * First read after the working check; its onPostExecute starts SaveSRAM, so mission status is
     * saved before SRAM and the datalog.
     */
    private class SaveMissionStatus extends AsyncTask<Integer, Void, Void> {

        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("INFO", "saving mission status ...");
        }

        protected Void doInBackground(Integer... romIdx) {
            sUsbController.saveMissionStatus_download(sUsbController.ROM_NO_LIST[romIdx[0]]);
            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            new SaveSRAM().execute(rom_id_used);
        }
    }

    /**
     * Checks that the recognized button responds. On failure it releases the button and ends the
     * chain with button_is_not_working; on success it asks for the device name, shows the progress
     * dialog and starts SaveMissionStatus.
     */
    private class isButtonWorking extends AsyncTask<Integer, Void, Boolean> {

        Integer[] romIdx;

        protected Boolean doInBackground(Integer... romIdx) {
            this.romIdx = romIdx;
            return sUsbController.isButtonWorking(sUsbController.ROM_NO_LIST[romIdx[0]]);
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Log.e("INFO", "Asynctask isButtonWorking executed");
            if (!result) {
                sUsbController.resetButtonAccess(sUsbController.ROM_NO_LIST[romIdx[0]]);
                results.setText(getString(R.string.button_is_not_working));
            } else if (result) {
                sUsbController.getDeviceName(sUsbController.ROM_NO_LIST[romIdx[0]]);

                progressDialog.show();
                new SaveMissionStatus().execute(rom_id_used);
            }
        }

    }


    /**
     * Runs the controller's recognition in the background; the integer code it returns picks the
     * message and whether the chain continues.
     */
    private class isButtonRegonized extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        protected Integer doInBackground(Void... params) {
            return sUsbController.isButtonRecognize();
        }


        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Log.e("INFO", "Asynctask isButtonRecognized executed : " + rom_id_used);
            // Codes 21 and 2223 continue to isButtonWorking, labelled 21G or 22L / 22T / 22E / 23;
            // 0 means no button was found, and any other code shows the error text and ends the
            // chain.
            if (result == 21) {
                results.setText(getString(R.string.button_supported) + "21G");
                new isButtonWorking().execute(rom_id_used);
            } else if (result == 2223) {
                results.setText(getString(R.string.button_supported) + "22L / 22T / 22E / 23");
                new isButtonWorking().execute(rom_id_used);
            } else if (result == 0x00) {
                results.setText(getString(R.string.no_button_detected));
            } else {
                results.setText(getString(R.string.error));
            }

        }
    }

    /**
     * Scans for device addresses in the background, then turns each into a display string before
     * starting recognition.
     */
    private class GetAddressTask extends AsyncTask<byte[], Void, byte[][]> {

        @Override
        protected byte[][] doInBackground(byte[]... arg0) {
            sUsbController.getAddresses();

            return sUsbController.ROM_NO_LIST;
        }

        @Override
        protected void onPostExecute(byte[][] result) {
            Log.i("INFO", "GetAddressTask executed");
            super.onPostExecute(result);
            // Sized by deviceCount, so the loop expects ROM_NO_LIST to hold at least that many
            // addresses.
            rom_ids = new String[sUsbController.deviceCount];
            // with the device address, we remove CRC (crc is LSB)
            for (int index = 0; index < rom_ids.length; index++) {
                StringBuilder sb = new StringBuilder();
                for (byte b : result[index])
                    sb.append(String.format("%02x", b & 0xff));
                String str = sb.toString();
                // The middle bytes are reversed pair by pair and the end bytes swapped, which
                // reverses the whole address: bytes a0 b1 c2 d3 e4 f5 06 17 give str
                // "a0b1c2d3e4f50617", R1 "b1c2d3e4f506", R2 "06f5e4d3c2b1", and the result
                // "1706F5E4D3C2B1A0".
                String R1 = str.substring(2, str.length() - 2);
                String R2 = "";
                for (int j = R1.length(); j > 0; j = j - 2) {
                    R2 += R1.substring(j - 2, j);
                }
                // Device address is crc/MSB -> LSB
                String new_str = str.substring(str.length() - 2, str.length()) + R2 + str.substring(0, 2);
                rom_ids[index] = new_str.toUpperCase();

                if (index == 0) {
                    adapterSN = rom_ids[index];
                    Log.e("ADAPTERSN",""+rom_ids[index]);
                }

            }

            new isButtonRegonized().execute();
        }
    }

    /**
     * First step of the chain: opens the USB device in the background, then starts the address
     * scan.
     */
    private class InitUsbEpTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            sUsbController.initUsbDevice();
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            Log.i("INFO", "InitUsbEpTask executed : on va executer la commande GetAddressTask");
            // An empty array is passed because GetAddressTask ignores its arguments.
            new GetAddressTask().execute(new byte[][]{});
        }
    }

}
