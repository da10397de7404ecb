package beans;

import activities.IButtonReaderActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

import tools.HumLog;
import tools.TempLog;
import tools.TimeDate;

public class Thermochron
{

	private MissionStatus missionStatus;
	private Datalog datalog;
    private SRAM sram;
    private String romCode;
    private String deviceName;
    private TempAlarmEvents tempAlarmEvents;
    private XmlSerializer serializer;
    private StringWriter writer;
    private Context fileContext;
	private String filename;
	private FileOutputStream fileOutputStream;
	private String TypeButton;

	
	public Thermochron(MissionStatus missionStatus, Datalog datalog,
			SRAM sram, String romCode,
			String deviceName, TempAlarmEvents tempAlarmEvents, Context fileContext,String filename,String typebutton)
	{
		super();
		this.missionStatus = missionStatus;
		this.datalog = datalog;
		this.sram = sram;
		this.romCode = romCode;
		this.deviceName = deviceName;
		this.tempAlarmEvents = tempAlarmEvents;

		this.serializer = Xml.newSerializer();
		this.writer = new StringWriter();
		this.filename= filename;
		this.fileContext= fileContext;
		this.TypeButton=typebutton;
	}
	
	public String writeXml()
	{
		String result="";
		
		try {
			try {
				fileOutputStream =fileContext.getApplicationContext().openFileOutput(filename, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
	    	
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "thermochron");
			
			serializer.startTag(null, "idcompany");
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fileContext);
			String pref_idCompany = prefs.getString("pref_idCompany", "");          
			serializer.text(pref_idCompany.toString());
			serializer.endTag(null, "idcompany");

			serializer.startTag(null, "adapterSN");
			serializer.text(activities.IButtonReaderActivity.adapterSN);
			serializer.endTag(null, "adapterSN");
			
						SharedPreferences pref_PDFValue = PreferenceManager.getDefaultSharedPreferences(fileContext);
						String PDFvalue = pref_PDFValue.getString("pref_pdfvalue", "");
				
					if(PDFvalue.equals("Vrai")){
						serializer.startTag(null, "destinatairePDF");
						serializer.text(activities.IButtonReaderActivity.PDF_Destinataire);
						serializer.endTag(null, "destinatairePDF");
						SharedPreferences pref_ccPDF = PreferenceManager.getDefaultSharedPreferences(fileContext);
						String ccpdf = pref_ccPDF.getString("pref_mailpdf", "");
				
						serializer.startTag(null, "ccPDF");
						serializer.text(ccpdf);
						serializer.endTag(null, "ccPDF");
					}
			
			SharedPreferences pref_Language = PreferenceManager.getDefaultSharedPreferences(fileContext);
			String lang = pref_Language.getString("pref_language", "");
				
			serializer.startTag(null, "LanguageTTME");
			serializer.text(lang);
			serializer.endTag(null, "LanguageTTME");
			
			serializer.startTag(null, "maxTemp");
			serializer.text(String.valueOf(missionStatus.getmaxTemp()));
			serializer.endTag(null, "maxTemp");

			serializer.startTag(null, "minTemp");
			serializer.text(String.valueOf(missionStatus.getminTemp()));
			serializer.endTag(null, "minTemp");
			
			serializer.startTag(null, "moyTemp");
			serializer.text(String.valueOf(missionStatus.getmoyTemp()));
			serializer.endTag(null, "moyTemp");
			
			if(TypeButton.equals("DS1923")){
			serializer.startTag(null, "maxHum");
			serializer.text(String.valueOf(missionStatus.getmaxHum()));
			serializer.endTag(null, "maxHum");

			serializer.startTag(null, "minHum");
			serializer.text(String.valueOf(missionStatus.getminHum()));
			serializer.endTag(null, "minHum");
			
			serializer.startTag(null, "moyHum");
			serializer.text(String.valueOf(missionStatus.getmoyHum()));
			serializer.endTag(null, "moyHum");
			}
			
			serializer.startTag(null, "romcode");
			serializer.text(romCode);
			serializer.endTag(null, "romcode");
			
			serializer.startTag(null, "devicename");
			serializer.text(deviceName);
			serializer.endTag(null, "devicename");
			
			serializer.startTag(null, "uploadtime");
			Date date = new Date();
		    
		    TimeDate timeDate = new TimeDate(
					date.getSeconds(),
					date.getMinutes(),
					date.getHours(),
					date.getDate(),
					date.getMonth() + 1,
					date.getYear());
			serializer.text(timeDate.toStringXML());
			serializer.endTag(null, "uploadtime");
			
			serializer.startTag(null, "gpsram");
			// strip characters that are not allowed in XML
			serializer.text(sram.getSramASCII().replaceAll("[^\\u0009\\r\\n\\u0020-\\uD7FF\\uE000-\\uFFFD\\uD800\\uDC00-\\uDBFF\\uDFFF]", ""));
			serializer.endTag(null, "gpsram");
			
			
			serializer.startTag(null, "gpsramHexa");
			serializer.text(sram.getSramHEX());
			serializer.endTag(null, "gpsramHexa");
			
			serializer.startTag(null, "registers");
			
			serializer.startTag(null, "clock");
			serializer.startTag(null, "time");
			serializer.text(missionStatus.getCurrentTime().toString());
			serializer.endTag(null, "time");
			serializer.endTag(null, "clock");
			
			serializer.startTag(null, "temperaturealarms");
			serializer.startTag(null, "low");
			serializer.startTag(null, "active");
			serializer.text("TRUE");
			serializer.endTag(null, "active");
			serializer.startTag(null, "threshold");
			serializer.text(missionStatus.getLowThresholdXml()+"0");
			serializer.endTag(null, "threshold");
			serializer.endTag(null, "low");
			
			serializer.startTag(null, "high");
			serializer.startTag(null, "active");
			serializer.text("FALSE");
			serializer.endTag(null, "active");
			serializer.startTag(null, "threshold");
			serializer.text(missionStatus.getHighThresholdXml()+"0");
			serializer.endTag(null, "threshold");
			serializer.endTag(null, "high");
			serializer.endTag(null, "temperaturealarms");
			
			if(TypeButton.equals("DS1923")){
			serializer.startTag(null, "humidityalarms");
			serializer.startTag(null, "lowhum");
			serializer.startTag(null, "active");
			serializer.text("TRUE");
			serializer.endTag(null, "active");
			serializer.startTag(null, "threshold");
			serializer.text(missionStatus.getLowHumThresholdXml()+"0");
			serializer.endTag(null, "threshold");
			serializer.endTag(null, "lowhum");
			
			serializer.startTag(null, "highhum");
			serializer.startTag(null, "active");
			serializer.text("FALSE");
			serializer.endTag(null, "active");
			serializer.startTag(null, "threshold");
			serializer.text(missionStatus.getHighHumThresholdXml()+"0");
			serializer.endTag(null, "threshold");
			serializer.endTag(null, "highhum");
			serializer.endTag(null, "humidityalarms");
			}
			
			serializer.startTag(null, "mission");

			serializer.startTag(null, "active");
			if (missionStatus.getMissionInProgress() == 1) {
				result="TRUE";
			}
			else
				result="FALSE";
			serializer.text(result);
			serializer.endTag(null, "active");
			
			serializer.startTag(null, "rollover");
			if (missionStatus.isRolloverEnabled())
				result="TRUE";
			else
				result="FALSE";
			serializer.text(result);
			serializer.endTag(null, "rollover");
			
			if(missionStatus.getDeviceName().equals("DS1922L") || missionStatus.getDeviceName().equals("DS1922T")|| missionStatus.getDeviceName().equals("DS1922E") || missionStatus.getDeviceName().equals("DS1923")) {
				serializer.startTag(null, "temperature");		
				serializer.startTag(null, "loggingformat");
				serializer.text(datalog.getLoggingFormat());
				serializer.endTag(null, "loggingformat");
				serializer.startTag(null, "enabled");
				serializer.text("TRUE");
				serializer.endTag(null, "enabled");
				serializer.endTag(null, "temperature");		
			}
			//humidity
			if(missionStatus.getDeviceName().equals("DS1923"))
			{
				serializer.startTag(null, "humidity");		
				serializer.startTag(null, "loggingformat");
				serializer.text(datalog.getLoggingFormatHum());
				serializer.endTag(null, "loggingformat");
				serializer.startTag(null, "enabled");
				serializer.text("TRUE");
				serializer.endTag(null, "enabled");
				serializer.endTag(null, "humidity");
				
			}
			
			serializer.startTag(null, "startdelay");
			double startDelayInMinutes = missionStatus.getStartDelay();
			result= ((int)startDelayInMinutes)+"_Min";
			serializer.text(result);
			serializer.endTag(null, "startdelay");

			serializer.startTag(null, "minutesbetweenconversions");
			double sampleRate = missionStatus.getSampleRate();
			result=""+(int)sampleRate + missionStatus.getSampleRateUnit();
			serializer.text(result);
			serializer.endTag(null, "minutesbetweenconversions");

			serializer.startTag(null, "timestamp");
			result=""+missionStatus.getMissionTimeStampDeb();
			serializer.text(result);
			serializer.endTag(null, "timestamp");

			serializer.startTag(null, "samplescounter");
			result=""+(int)missionStatus.getMissionSamples();
			serializer.text(result);
			serializer.endTag(null, "samplescounter");

			serializer.endTag(null, "mission");

			serializer.startTag(null, "device");

			serializer.startTag(null, "samplescounter");
			result=""+(int)missionStatus.getDeviceSamplesCounter();
			serializer.text(result);
			serializer.endTag(null, "samplescounter");

			serializer.endTag(null, "device");

			serializer.startTag(null, "datalog");

			serializer.startTag(null, "numsamples");
			result=""+datalog.getNumLog();
			serializer.text(result);
			serializer.endTag(null, "numsamples");

			serializer.startTag(null, "firstsampletime");
			serializer.text(datalog.getLogsWithTime().get(0).getTime());
			serializer.endTag(null, "firstsampletime");

			serializer.startTag(null, "lastsampletime");
			serializer.text(datalog.getLogsWithTime().get(datalog.getLogsWithTime().size()-1).getTime());
			serializer.endTag(null, "lastsampletime");

			serializer.startTag(null, "samples");

			if(TypeButton.equals("DS1923")){
				
			Iterator<HumLog> it = datalog.getLogsHumWithTime().iterator();
			for(TempLog logs : datalog.getLogsWithTime()){
			HumLog h = it.next();
				
			serializer.startTag(null, "entry");
			serializer.startTag(null, "time");
			serializer.text(logs.getTime());
			serializer.endTag(null, "time");
			serializer.startTag(null, "temp");
			result=""+logs.getTemperature();
			serializer.text(result);
			serializer.endTag(null, "temp");
			//hum
			serializer.startTag(null, "hum");
			result="" + h.getHumidite();
			serializer.text(result);
			serializer.endTag(null, "hum");
			serializer.endTag(null, "entry");
			
			}
			}else{
			for(TempLog logs : datalog.getLogsWithTime()){
				serializer.startTag(null, "entry");
				serializer.startTag(null, "time");
				serializer.text(logs.getTime());
				serializer.endTag(null, "time");
				serializer.startTag(null, "temp");
				result=""+logs.getTemperature();
				serializer.text(result);
				serializer.endTag(null, "temp");
				
				serializer.endTag(null, "entry");

				
			}}
			serializer.endTag(null, "samples");

			serializer.endTag(null, "datalog");

			serializer.endTag(null, "registers");

			serializer.endTag(null, "thermochron");
			serializer.endDocument();
			serializer.flush();
			
			OutputStreamWriter osw =  new OutputStreamWriter(fileOutputStream);
			
			fileOutputStream.write(writer.toString().getBytes());
			
			osw.flush();
			osw.close();
			
			fileOutputStream.close();
			
			FileInputStream fis=fileContext.getApplicationContext().openFileInput(filename);
		
	        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
	        
			Log.e("Save XML",""+isr.read());
			isr.close();
			
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return writer.toString();
	}
	
	
	public String writeCsv()
	{
		try {
			try {
				Log.e("YD",""+filename);
				File file = new File(fileContext.getExternalFilesDir(null), "Data.csv");
				fileOutputStream =new FileOutputStream(file,true);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return "";
			}
			
			OutputStreamWriter osw = new OutputStreamWriter(fileOutputStream);
			
			osw.write("SN : "+romCode+"\n");
			
			String tab[] = sram.getSramASCII().split(Pattern.quote("}}"));
			String tab2[] = tab[0].split(Pattern.quote("!!"));
			String rep = "NVRAM : "+tab2[tab2.length-1]+"\n";
			Log.i("AAAAAA", ""+rep);
			osw.write(rep);			
			
			if(TypeButton.equals("DS1923")){
				
			Iterator<HumLog> it = datalog.getLogsHumWithTime().iterator();
			for(TempLog logs : datalog.getLogsWithTime()){
				HumLog h = it.next();
				osw.write(logs.getTime().replace("T", " ")+";"+logs.getTemperature()+";"+h.getHumidite()+"\n");
		    }}
			else{
				 for(TempLog logs : datalog.getLogsWithTime())
				    osw.write(logs.getTime().replace("T", " ")+";"+logs.getTemperature()+"\n");
				
			}
		    
			osw.flush();
			osw.close();
			
			fileOutputStream.close();
			
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return writer.toString();
	}
	

}
