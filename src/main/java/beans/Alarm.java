/*
 * Holds one alarm's duration plus optional start and end times as mutable Date fields, and counts
 * how many alarms were built in a static counter shared by every instance.
 */
package beans;

import java.util.Date;

public class Alarm {

	/**
	 * Incremented once per constructor call and never decremented here; setCount can overwrite it,
	 * for example resetting it to 0.
	 */
	private static int count;
	private Date duration;
	private Date startTime;
	private Date endTime;
	
	public Alarm(Date duration){
		this.duration=duration;
		count++;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public static int getCount() {
		return count;
	}

	public static void setCount(int count) {
		Alarm.count = count;
	}
	
	public void setDuration(Date d){
		this.duration=d;
	}

	@Override
	public String toString() {
		return "Alarm [duration=" + duration + ", startTime=" + startTime
				+ ", endTime=" + endTime + "]";
	}

	
}
