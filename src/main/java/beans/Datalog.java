package beans;

import android.util.SparseArray;

import java.util.ArrayList;

import tools.HumLog;
import tools.TempLog;
import tools.TimeDate;

public class Datalog {

	private int numLog;

	private ArrayList<TempLog> logsWithTime;
	private ArrayList<HumLog> logsHumWithTime;

	private TimeDate startTime;
	private double interval;
	private SparseArray<Double> logs;

	private String loggingFormat;
	private double maxLogs;   //Maximum nb of logs in MEMORY

	private SparseArray<Double> logsHum;

	private String loggingFormatHum;
	private double maxLogsHum ;    //Maximum nb of logs in MEMORY

	/**
	 * maxLogs defaults to 2048 here; numLogs is truncated to int.
	 */
	public  Datalog (TimeDate startTime, double interval, double numLogs){
		this.numLog=(int) numLogs;
		this.logsWithTime=new ArrayList<TempLog>();
		this.startTime = startTime;
		this.interval = interval;
		this.logs = new SparseArray<Double>();
		this.loggingFormat ="";
		this.maxLogs=2048; // default
	}

	public  Datalog (TimeDate startTime, double interval, double numLogs, String loggingFormat){
		this.numLog=(int) numLogs;
		this.logsWithTime=new ArrayList<TempLog>();
		this.startTime = startTime;
		this.interval = interval;
		this.logs = new SparseArray<Double>();
		this.loggingFormat =loggingFormat;
		// Any format other than "8_bit" or "16_bit" leaves maxLogs at 0; a null format throws
		// NullPointerException.
		if(loggingFormat.equals("8_bit")){
			this.maxLogs=8192;
		} else if(loggingFormat.equals("16_bit")){
			this.maxLogs=4096;
		}
	}


	/**
	 * Humidity lists are only created by this constructor; with the others logsHum and
	 * logsHumWithTime stay null.
	 */
	public  Datalog (TimeDate startTime, double interval, double numLogs, String loggingFormat,  String loggingFormatHum){
		this.numLog=(int) numLogs;
		this.logsWithTime=new ArrayList<TempLog>();
		this.logsHumWithTime=new ArrayList<HumLog>();
		this.startTime = startTime;
		this.interval = interval;
		this.logs = new SparseArray<Double>();
		this.logsHum = new SparseArray<Double>();
		this.loggingFormat =loggingFormat;
		this.loggingFormatHum =loggingFormatHum;

		// Temperature and humidity share the memory, so both limits are always equal: 4096 each
		// with two 8-bit formats, 2560 with one, 2048 with none. Any value other than "8_bit"
		// counts as the wider format.
		if(loggingFormat.equals("8_bit")){ //Temperature
			if(loggingFormatHum.equals("8_bit")){  //Humidity
				this.maxLogs=4096;
				this.maxLogsHum = 4096;
			} else {
				this.maxLogs=2560;
				this.maxLogsHum = 2560;
			}
		} else { //Temperature
			if(loggingFormatHum.equals("8_bit")){ //Humidity
				this.maxLogs=2560;
				this.maxLogsHum = 2560;
			} else {
				this.maxLogs=2048;
				this.maxLogsHum = 2048;
			}
		}
	}


	/** Save the logs corresponding to the Temperature logs of the device
	 * 	@param logs
	 */
	public void saveLogs(SparseArray<Double> logs){
		// Keeps the caller's array itself, so later changes by the caller show up here.
		this.logs = logs;
	}


	/** Save the logs corresponding to the Humidity logs of the device
	 * 	@param logsHum
	 */
	public void saveLogsHum(SparseArray<Double> logsHum){
		this.logsHum = logsHum;
	}




	public void saveLogsWithTime(ArrayList<TempLog> logsWithTime){
		this.logsWithTime = logsWithTime;
	}

	public void saveLogsHumWithTime(ArrayList<HumLog> logsHumWithTime){
		this.logsHumWithTime = logsHumWithTime;
	}




	/**
	 * Methode d'affichage simplifiee
	 */
	@Override
	public String toString() {
		return "Datalog [numLog=" + numLog + ", logsWithTime=" + logsWithTime + ", startTime=" + startTime
				+ ", interval="+ interval  + ", logs=" + logsToString()+ "]";
	}

	/**
	 * Methode utilisee pour afficher les logs depuis la methode toString (classe Datalog)
	 * @return les logs sous forme de texte
	 */
	public String logsToString() {
		String all= "";
		// Uses i as the key, so the text only matches the data when the keys run 0..size-1; a
		// missing key prints null.
		for(int i=0; i<logs.size();i++){
			String str="";
			str+="pos="+i+",v="+String.valueOf(logs.get(i));
			all+=str;
		}
		return all;
	}

	/**
	 * @return le numLog
	 */
	public int getNumLog() {
		return numLog;
	}

	/**
	 * @return the logs
	 */
	public SparseArray<Double> getLogs() {
		return logs;
	}

	/**
	 * @return the logsWithTime
	 */
	public ArrayList<TempLog> getLogsWithTime() {
		return logsWithTime;
	}


	/**
	 * @return the loggingFormat
	 */
	public String getLoggingFormat() {
		return loggingFormat;
	}


	/**
	 * @return the maxLogs
	 */
	public double getMaxLogs() {
		return maxLogs;
	}

	//Humidity part

	/**
	 * @return the logsHum
	 */
	public SparseArray<Double> getLogsHum() {
		return logsHum;
	}


	/**
	 * @return the logsHumWithTime
	 */
	public ArrayList<HumLog> getLogsHumWithTime() {
		return logsHumWithTime;
	}


	/**
	 * @return the loggingFormatHum
	 */
	public String getLoggingFormatHum() {
		return loggingFormatHum;
	}


	/**
	 * @return the maxLogsHum
	 */
	public double getMaxLogsHum() {
		return maxLogsHum;
	}



}
