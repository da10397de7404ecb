/*
 * Wraps a mutable Gregorian calendar, set to now or to given fields, and renders it as a local
 * date-time string; the add methods shift it in place and return this for chaining.
 */
package tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeDate {
	private Calendar calendar;
	private SimpleDateFormat format;

	public TimeDate() {
		this.calendar = new GregorianCalendar();
		// The year is printed as a literal 20 followed by its last two digits.
		this.format = new SimpleDateFormat("'20'yy-MM-dd'T'HH:mm:ss");
	}

	public TimeDate(int second, int minute, int hour, int day, int month, int year) {
		this.calendar = new GregorianCalendar();
		// Calendar months are zero-based, so month 1 means January; milliseconds keep their
		// current value.
		this.calendar.set(year, month-1, day, hour, minute, second);
		this.format = new SimpleDateFormat("'20'yy-MM-dd'T'HH:mm:ss");
	}

	public TimeDate addMinutes(int minutes) {
		this.calendar.add(Calendar.MINUTE, minutes);
		return this;
	}
	
	public TimeDate addSeconds(int seconds) {
		this.calendar.add(Calendar.SECOND, seconds);
		return this;
	}

	public String toStringXML() {
		return this.format.format(this.calendar.getTime());
	}
	public Calendar getCalendar() {
		return this.calendar;
	}

	@Override
	public String toString() {
		return this.toStringXML();
	}
	
}
