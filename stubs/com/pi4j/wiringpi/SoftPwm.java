package com.pi4j.wiringpi;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Pi4J's SoftPwm, whose native wiringPi library cannot load off the Pi: it keeps
 * each pin's duty (0 once stopped), readable through duty(pin). It comes before pi4j-core on the
 * test and exec classpaths and is left out of the library jar.
 */
public class SoftPwm {

	private static final Map<Integer, Integer> DUTIES = new HashMap<>();

	/**
	 * Starts software PWM on a wiringPi pin.
	 * 
	 * @return 0 on success
	 */
	public static synchronized int softPwmCreate(int pin, int value, int range) {
		DUTIES.put(pin, value);
		return 0;
	}

	/**
	 * Sets the duty of a pin.
	 */
	public static synchronized void softPwmWrite(int pin, int value) {
		// Stored as given, with range ignored, whereas wiringPi clamps the value to between 0 and
		// the range given at create.
		DUTIES.put(pin, value);
	}

	/**
	 * Stops software PWM on a pin, leaving it low.
	 */
	public static synchronized void softPwmStop(int pin) {
		DUTIES.put(pin, 0);
	}

	/**
	 * Read-out of the stand-in.
	 * 
	 * @return the pin's duty, 0 for a pin never driven
	 */
	public static synchronized int duty(int pin) {
		return DUTIES.getOrDefault(pin, 0);
	}
}
