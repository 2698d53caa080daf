package com.bdb.piglow4j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for piglow4j's PiGlowLED, which no registry serves: one of the 18 LEDs on the
 * PiGlow (SN3218) chip, holding the intensity it is set to until PiGlow shows it.
 */
public class PiGlowLED {

	/** The 18 LEDs, addresses 1 to 18 */
	private static final List<PiGlowLED> LEDS = new ArrayList<>();

	static {
		for (int address = 1; address <= 18; address++)
			LEDS.add(new PiGlowLED(address));
	}

	private final int address;
	/** Set intensity, shown on the next PiGlow.updateLEDs() */
	int intensity;

	private PiGlowLED(int address) {
		this.address = address;
	}

	/**
	 * @return the 18 LEDs of the PiGlow
	 */
	public static List<PiGlowLED> allLEDs() {
		return Collections.unmodifiableList(LEDS);
	}

	/**
	 * @return the LED's address on the chip (1 to 18)
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * @param intensity
	 *            brightness to show on the next update
	 */
	public void setIntensity(int intensity) {
		this.intensity = intensity;
	}
}
