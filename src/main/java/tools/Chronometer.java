/*
 * Measures wall-clock time since start(), read by getValue() in whole seconds or reported by
 * stop() in milliseconds.
 */
package tools;

public class Chronometer {
	private long startTime = 0;
	private long endTime = 0;

	public void start() {
		this.startTime = System.currentTimeMillis();
	}

	public long getValue() {
		// Integer division truncates, so 1999 ms reads as 1.
		long value = (System.currentTimeMillis() - this.startTime) / 1000;
		return value;
	}

	public String stop() {
		this.endTime = System.currentTimeMillis();
		String tempReturn =  "Time :" + (this.endTime-this.startTime)+"ms";
		return tempReturn;
	}
}
