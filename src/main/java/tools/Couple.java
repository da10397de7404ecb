/*
 * Holds a mutable pair of same-typed values in a two-slot list, index 0 first and index 1 second.
 */
package tools;

import java.util.ArrayList;

public class Couple<T> {

	private ArrayList<T> couple;
	
	public Couple(T first, T second) {
		this.couple = new ArrayList<T>();
		this.couple.add(0,first);
		this.couple.add(1,second);
	}
	
	public T setFirst(T first) {
		// Returns the value it replaced.
		return this.couple.set(0,first);
	}
	
	public T setSecond(T second) {
		return this.couple.set(1,second);
	}
	
	public T getFirst() {
		return this.couple.get(0);
	}
	
	public T getSecond() {
		return this.couple.get(1);
	}
}
