/*
 * Pairs a temperature reading with its timestamp string; the time and time-date accessors are
 * aliases over one field, and nothing is validated.
 */
package tools;

public class TempLog {

	private String timeXML;
	private double temperature;

	public TempLog(String timeXML, double temperature) {
		this.timeXML = timeXML;
		this.temperature = temperature;
	}


	public String getTime() {
		return timeXML;
	}
	public void setTime(String timeXML) {
		this.timeXML = timeXML;
	}
	public double getTemperature() {
		return temperature;
	}
	public void setTemperature(double temperature) {
		this.temperature = temperature;
	}
	public String getTimeDate() {
		return timeXML;
	}
	public void setTimeDate(String timeXML) {
		this.timeXML = timeXML;
	}

	@Override
	public String toString() {
		// For a temperature of 21.5 the text ends with temperature=21.5].
		return "TempLog [time=" + timeXML + ", temperature=" + temperature
				+ "]";
	}

}
