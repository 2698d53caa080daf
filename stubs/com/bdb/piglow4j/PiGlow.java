package com.bdb.piglow4j;

import java.io.IOException;

/**
 * Stand-in for piglow4j's PiGlow, which no registry serves: the PiGlow (SN3218) board on the
 * Pi's I2C bus. It keeps what each LED shows, readable through shown(address).
 */
public class PiGlow {

	private static final PiGlow INSTANCE = new PiGlow();

	/** Intensity the board shows, indexed by LED address */
	private final int[] shown = new int[19];

	/**
	 * @return the one PiGlow board
	 */
	public static PiGlow getInstance() {
		return INSTANCE;
	}

	/**
	 * The board now shows every LED's set intensity.
	 * 
	 * @throws IOException
	 *             I2C write failure on the real board
	 */
	public synchronized void updateLEDs() throws IOException {
		for (PiGlowLED led : PiGlowLED.allLEDs())
			shown[led.getAddress()] = led.intensity;
	}

	/**
	 * Sets every LED to 0 and shows it at once.
	 */
	public synchronized void allOff() {
		for (PiGlowLED led : PiGlowLED.allLEDs()) {
			led.setIntensity(0);
			shown[led.getAddress()] = 0;
		}
	}

	/**
	 * Read-out of the stand-in.
	 * 
	 * @param address
	 *            LED address (1 to 18)
	 * @return the intensity the board shows for that LED
	 */
	public synchronized int shown(int address) {
		return shown[address];
	}
}
