/*
 * Holds alarm events for a mission: counts of low and high events, fixed arrays of 11 event
 * timestamps, a 23-row table of alarm values, and a traffic-light color. The color is static, so
 * every instance shares it, and each construction resets it to green.
 */
package beans;

import java.beans.PropertyChangeSupport;
import java.util.Arrays;

import tools.TimeDate;

public class TempAlarmEvents {

	private TimeDate[] lowEndTime;
	private TimeDate[] highStartTime;
	private TimeDate[] highEndTime; 
	public static String indicatorColor;
	private int numLow;
	private int numHigh;
	PropertyChangeSupport changeSupport;

	private double[][] alarms;

	private TimeDate[] lowStartTime;

	
	
	public TempAlarmEvents() {
		super();
		this.numLow = 0;
		this.lowStartTime = new TimeDate[11];
		this.numHigh = 0;
		this.highStartTime = new TimeDate[11];
		this.highEndTime= new TimeDate[11];
		this.alarms = new double [23][];
		indicatorColor="green";
	}

	public void setIndicatorColor(boolean isRed, boolean isOrange) {
		

				if(isRed){
					indicatorColor="red";
				} else if(isOrange){
					indicatorColor="orange";
				} else {
					indicatorColor="green";
				} 
				
	}
	/**
	 * Temperature outranks humidity: any temperature flag gives red even when humidity flags are
	 * set, humidity alone gives orange, and otherwise the color is green.
	 */
	public void setIndicatorColor(boolean tHigh, boolean hHigh, boolean tOvalue, boolean hOvalue) {
			if (tHigh||tOvalue) {
				indicatorColor="red";
			} else if(hHigh||hOvalue){
				indicatorColor="orange";
			} else {
				indicatorColor="green";
			} 
			
		
	}

	public double[][] getAlarms() {
		return alarms;
	}

	public void setAlarms(double[][] alarms) {
		this.alarms = alarms;
	}






	public int getNumLow() {
		return numLow;
	}

	public synchronized void setNumLow(int numLow) {
		
		this.numLow = numLow;
	}

	public int getNumHigh() {
		return numHigh;
	}

	public void setNumHigh(int numHigh) {
		this.numHigh = numHigh;
	}


	@Override
	public String toString() {
		String str="";
		
		// Rows start null, so before setAlarms a new instance prints "null" 23 times with no
		// separators.
		for(int i=0;i<alarms.length;i++){
			str+=Arrays.toString(alarms[i]);
		}
	    return str;
	}

	
}
