/*
 * Pairs a humidity reading with its timestamp string; getTime/getTimeDate and setTime/setTimeDate
 * are aliases over the same field.
 */
package tools;

public class HumLog {
    /**
     * Kept exactly as passed in; nothing here parses or checks its format.
     */
    private String timeXML;
    private double humidite;

    public HumLog(String timeXML, double humidite) {
        this.timeXML = timeXML;
        this.humidite = humidite;
    }

    public String getTime() {
        return timeXML;
    }

    public void setTime(String timeXML) {
        this.timeXML = timeXML;
    }

    public double getHumidite() {
        return humidite;
    }

    public void setHumidite(double humidite) {
        this.humidite = humidite;
    }

    public String getTimeDate() {
        return timeXML;
    }

    public void setTimeDate(String timeXML) {
        this.timeXML = timeXML;
    }

    @Override
    public String toString() {
        return "HumLog [time=" + timeXML + ", humidite=" + humidite + "]";
    }

}
