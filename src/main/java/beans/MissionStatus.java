/*
 * Holds the status of a logging mission: identity, sampling settings, alarm thresholds and flags,
 * timestamps, summary statistics and a raw copy of status bytes. Setters store values and getters
 * read them back, mostly without checks. Each instance owns a PropertyChangeSupport, and the
 * constructor registers a listener on it that derives rolloverOccurred. setDeviceSamplesCounter is
 * the only method here that fires an event. That listener reads missionSamples and rolloverEnable,
 * so both should be set before the device counter is updated for the rollover flag to reflect
 * them.
 */
package beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;

import tools.TimeDate;

public class MissionStatus {

	private String serialNumber;
	private String deviceName; 
	private double missionInProgress;
	private double sampleRate;
	private String sampleRateUnit ; // By default _Min
	/**
	 * Numeric flag where only exactly 1 counts as enabled, both in isRolloverEnabled and in the
	 * constructor's listener; a value such as 2.0 reads as disabled.
	 */
	private double rolloverEnable;
	/**
	 * The listener sets this to true and never clears it; only setRolloverOccured can turn it back
	 * to false.
	 */
	private boolean rolloverOccurred;
	private boolean alarmWithDepTempo;
	private boolean alarmWithoutTempo;
	private boolean alarmHumWithDepTempo ;
	private boolean alarmHumWithoutTempo;
	private double startDelay;

	private TimeDate missionTimeStamp;
	private TimeDate missionTimeStampDeb;
	/**
	 * Left null by the constructor, unlike the two mission timestamps, so getCurrentTime returns
	 * null until setCurrentTime is called.
	 */
	private TimeDate currentTime;
	private double missionSamples;
	private double deviceSamplesCounter;
	private double highThreshold;
	private double lowThreshold;
	private double highHumThreshold;
	private double lowHumThreshold;

	/**
	 * Not initialized by the constructor, so getresoTemp and getresoHum return null until their
	 * setters run.
	 */
	private String resoTemp;
	private String resoHum;


	// Mission stats
	private double minTemp=200; //default high
	/**
	 * Paired with minTemp as sentinels: until set, the minimum (200) exceeds the maximum (-200),
	 * which shows that no statistics were stored.
	 */
	private double maxTemp=-200; //default low
	private double moyTemp=0;
	private String missionLastTimeStamp ="";
	private double missionLastTemp =0;		
	private double minHum=200; //default high
	private double maxHum=-200; //default low
	private double moyHum=0;
	private double missionLastHum =0;

	private HashMap<Integer, Byte> statusRaw; //De la position 512 à 543 ( 32 bytes)

	private PropertyChangeSupport changeSupport;


	/**
	 * Sets every field except resoTemp and resoHum to a neutral default. It creates the change
	 * support before registering the rollover listener, because addPropertyChangeListener
	 * dereferences changeSupport and would throw if called earlier.
	 */
	public MissionStatus() {

		this.serialNumber="";
		this.deviceName="";

		this.missionInProgress=0;

		this.sampleRate=0;
		this.sampleRateUnit="_Min";

		this.rolloverEnable=0;
		this.rolloverOccurred=false;

		this.alarmWithDepTempo=false;
		this.alarmWithoutTempo=false;

		this.alarmHumWithDepTempo=false;
		this.alarmHumWithoutTempo=false;

		this.startDelay=0;
		this.missionTimeStamp= new TimeDate(0,0,0,0,0,0);
		this.missionTimeStampDeb= new TimeDate(0,0,0,0,0,0);
		this.currentTime= null;
		this.missionSamples=0;
		this.deviceSamplesCounter=0;

		this.highThreshold=0;
		this.lowThreshold=0;
		this.highHumThreshold=0;
		this.lowHumThreshold=0;


		this.minTemp=200; //default high
		this.maxTemp=-200; //default low
		this.moyTemp=0;
		this.missionLastTimeStamp ="";
		this.missionLastTemp =0;		
		this.minHum=200; //default high
		this.maxHum=-200; //default low
		this.moyHum=0;
		this.missionLastHum =0;

		// Initial capacity 32 is only a sizing hint; the map grows if initStatusRaw is given more
		// bytes.
		this.statusRaw = new HashMap<Integer, Byte>(32);

		changeSupport = new PropertyChangeSupport(this);

		addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Rollover has occurred once more samples than the memory holds were taken
				if(rolloverEnable==1.0 && missionSamples> 2048 ){
					// Runs on each event fired by setDeviceSamplesCounter. Example: with
					// rolloverEnable 1.0, missionSamples 2049 sets the flag, while 2048 does not,
					// since the test is strictly greater.
					rolloverOccurred = true;


				}

			}

		});

	}

	public String getresoTemp() {
		return resoTemp;
	}

	public String getresoHum() {
		return resoHum;
	}

	public double getSampleRate() {
		return sampleRate;
	}


	public double getRolloverEnable() {
		return rolloverEnable;
	}

	public TimeDate getMissionTimeStamp() {
		return missionTimeStamp;
	}

	public TimeDate getMissionTimeStampDeb() {
		return missionTimeStampDeb;
	}

	public void setLowThreshold(double lowThreshold) {
		this.lowThreshold = lowThreshold;
	}

	public void setLowHumThreshold(double lowHumThreshold) {
		this.lowHumThreshold = lowHumThreshold;
	}

	public void setHightemperature(double highThreshold) {
		this.highThreshold = highThreshold;
	}

	public void setHighHum(double highHumThreshold) {
		this.highHumThreshold = highHumThreshold;
	}

	public void setMissionInProgress(double missionInProgress) {
		this.missionInProgress = missionInProgress;
	}

	public void setresoTemp(String s) {
		this.resoTemp = s;
	}
	public void setresoHum(String h) {
		this.resoHum = h;
	}

	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setRolloverEnable(double rolloverEnable) {
		this.rolloverEnable = rolloverEnable;
	}

	public void setStartDelay(double startDelay) {
		this.startDelay = startDelay;
	}

	public void setCurrentTime(TimeDate currentTime) {
		this.currentTime = currentTime;
	}

	public void setMissionTimeStamp(TimeDate missionTimeStamp) {
		this.missionTimeStamp = missionTimeStamp;
	}

	public void setMissionTimeStampDeb(TimeDate missionTimeStampDeb) {
		this.missionTimeStampDeb = missionTimeStampDeb;
	}

	public void setMissionSamples(double missionSamples) {
		this.missionSamples = missionSamples;
	}

	public double getStartDelay() {
		return startDelay;
	}

	public double getMissionInProgress() {
		return missionInProgress;
	}

	/**
	 * The listener runs synchronously on the calling thread while this lock is held.
	 * PropertyChangeSupport fires nothing when the boxed old and new values are equal, so writing
	 * the same counter value twice triggers no rollover check.
	 */
	public synchronized void setDeviceSamplesCounter(double devSamplesCounter) {
		double oldValue = this.deviceSamplesCounter; 
		this.deviceSamplesCounter = devSamplesCounter;
		changeSupport.firePropertyChange("value", oldValue, devSamplesCounter);


	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber=serialNumber;
	}

	public void setRolloverOccured(boolean RO) {
		this.rolloverOccurred = RO;
	}

	public void setalarmWithDepTempo(boolean waDT) {
		this.alarmWithDepTempo = waDT;
	}
	public void setalarmHumWithDepTempo(boolean haDT) {
		this.alarmHumWithDepTempo = haDT;
	}
	public void setalarmWithoutTempo(boolean waT) {
		this.alarmWithoutTempo = waT;
	}	
	public void setalarmHumWithoutTempo(boolean haT) {
		this.alarmHumWithoutTempo = haT;
	}

	public TimeDate getCurrentTime() {
		return this.currentTime;
	}

	public String getLowThresholdXml() {
		// Appends a literal 0 to the Double.toString output, so 25.5 becomes "25.50" and -10.0
		// becomes "-10.00"; the other three Xml getters follow the same rule.
		return this.lowThreshold+"0"; //to pass to XML format
	}

	public String getLowHumThresholdXml() {
		return this.lowHumThreshold+"0"; //to pass to XML format
	}

	public String getHighThresholdXml() {
		return this.highThreshold+"0"; //to pass to XML format
	}
	public String getHighHumThresholdXml() {
		return this.highHumThreshold+"0"; //to pass to XML format
	}

	public String getDeviceName() {
		return this.deviceName;
	}
	public void setDeviceName(String name) {
		this.deviceName=name;
	}

	public double getMissionSamples() {
		return this.missionSamples;
	}

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * Copies list element k to key 512 + k, so a 32-byte list fills keys 512 to 543. A null list
	 * is ignored. Later calls overwrite matching keys and leave in place any keys from a longer
	 * earlier list.
	 */
	public void initStatusRaw(ArrayList<Byte> arrayList) {
		if(arrayList == null){
			return;
		}
		for(int i = 512; i < 512 + arrayList.size(); i++){
			statusRaw.put(i,arrayList.get(i - 512));
		}

	}

	/**
	 * @return the highTemperature
	 */
	public double getHighThreshold() {
		return highThreshold;
	}

	/**
	 * @return the highHumThreshold
	 */
	public double getHighHumThreshold() {
		return highHumThreshold;
	}


	/**
	 * @return the sampleRateUnit
	 */
	public String getSampleRateUnit() {
		return sampleRateUnit;
	}

	/**
	 * @param sRU the sampleRateUnit
	 */
	public void setSampleRateUnit(String sRU) {
		this.sampleRateUnit = sRU;
	}


	/**
	 * @return the lowTemperature
	 */
	public double getLowThreshold() {
		return lowThreshold;
	}

	/**
	 * @return the lowHumThreshold
	 */
	public double getLowHumThreshold() {
		return lowHumThreshold;
	}

	/**
	 * @return the rolloverOccurred
	 */
	public boolean isRolloverOccurred() {
		return rolloverOccurred;
	}

	/**
	 * @return the rolloverEnable
	 */
	public boolean isRolloverEnabled() {
		return rolloverEnable==1;
	}

	/**
	 * @return the alarmWithDepTempo
	 */
	public boolean isalarmWithDepTempo() {
		return alarmWithDepTempo;
	}

	/**
	 * @return the alarmHumWithDepTempo
	 */
	public boolean isalarmHumWithDepTempo() {
		return alarmHumWithDepTempo;
	}


	/**
	 * @return the alarmWithoutTempo
	 */
	public boolean isalarmWithoutTempo() {
		return alarmWithoutTempo;
	}


	/**
	 * @return the alarmHumWithoutTempo
	 */
	public boolean isalarmHumWithoutTempo() {
		return alarmHumWithoutTempo;
	}

	/**
	 * Methode d'affichage
	 */
	@Override
	public String toString() {
		// Omits deviceName, the humidity thresholds and flags, the resolutions and the statistics.
		// statusRaw prints in HashMap iteration order, and changeSupport prints its default object
		// text.
		return "MissionStatus [serialNumber=" + serialNumber
				+ ", missionInProgress=" + missionInProgress + ", sampleRate="
				+ sampleRate + ", rolloverEnable=" + rolloverEnable
				+ ", rolloverOccurred=" + rolloverOccurred + ", startDelay="
				+ startDelay + ", missionTimeStamp=" + missionTimeStamp
				+ ", currentTime=" + currentTime + ", missionSamples="
				+ missionSamples + ", deviceSamplesCounter="
				+ deviceSamplesCounter + ", highThreshold=" + highThreshold
				+ ", lowThreshold=" + lowThreshold + ", statusRaw="
				+ statusRaw + ", changeSupport=" + changeSupport + "]";
	}

	public double getDeviceSamplesCounter() {
		return this.deviceSamplesCounter;
	}



	/**
	 * The statistics setters store values as given; nothing here compares a new minimum or maximum
	 * against the stored one.
	 */
	public void setminTemp(double minTemp) {
		this.minTemp=minTemp;
	}

	public double getminTemp() {
		return minTemp;
	}

	public void setmaxTemp(double maxTemp) {
		this.maxTemp=maxTemp;
	}

	public double getmaxTemp() {
		return maxTemp;
	}

	public void setmoyTemp(double moyTemp) {
		this.moyTemp=moyTemp;
	}

	public double getmoyTemp() {
		return moyTemp;
	}

	public void setmissionLastTemp(double missionLastTemp) {
		this.missionLastTemp=missionLastTemp;
	}

	public double getmissionLastTemp() {
		return missionLastTemp;
	}

	public void setminHum(double minHum) {
		this.minHum=minHum;
	}

	public double getminHum() {
		return minHum;
	}

	public void setmaxHum(double maxHum) {
		this.maxHum=maxHum;
	}

	public double getmaxHum() {
		return maxHum;
	}

	public void setmoyHum(double moyHum) {
		this.moyHum=moyHum;
	}

	public double getmoyHum() {
		return moyHum;
	}

	public void setmissionLastHum(double missionLastHum) {
		this.missionLastHum=missionLastHum;
	}

	public double getmissionLastHum() {
		return missionLastHum;
	}

	/**
	 * Empty string by default rather than null, so callers can concatenate it before any mission
	 * is read.
	 */
	public void setmissionLastTimeStamp(String missionLastTimeStamp) {
		this.missionLastTimeStamp=missionLastTimeStamp;
	}

	public String getmissionLastTimeStamp() {
		return missionLastTimeStamp;
	}

	public String getserialnumber(){
		return serialNumber;
	}


}
