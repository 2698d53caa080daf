package mironex;

import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.SimulatedGpioProvider;

/**
 * Stand-in for the MiroNex board on the Pi's GPIO header, built on Pi4J's simulated provider.
 * Inputs pulled up read HIGH until pressed (setState(pin, PinState.LOW)); the HC-SR04 answers
 * each fall of its trigger (GPIO 23) by holding its echo (GPIO 6) HIGH for the set distance times
 * 58 microseconds, and not at all for a negative distance. Install it before MiroNexAPI is first
 * loaded.
 */
public class MiroNexBoard extends SimulatedGpioProvider {

	static final Pin TRIGGER = RaspiPin.GPIO_23;
	static final Pin ECHO = RaspiPin.GPIO_06;

	/** Distance the ultrasound sensor sees (cm) */
	private volatile int distance = 20;
	/** System.nanoTime() bounds of the echo pulse */
	private volatile long echoStart, echoEnd;

	/**
	 * @param centimetres
	 *            distance the ultrasound sensor sees from now on
	 */
	public void setDistance(int centimetres) {
		distance = centimetres;
	}

	@Override
	public void setPullResistance(Pin pin, PinPullResistance resistance) {
		super.setPullResistance(pin, resistance);
		if (resistance == PinPullResistance.PULL_UP)
			getPinCache(pin).setState(PinState.HIGH);
	}

	@Override
	public void setState(Pin pin, PinState state) {
		if (pin.equals(TRIGGER) && state == PinState.LOW && getPinCache(pin).getState() == PinState.HIGH) {
			// The echo rises the instant the trigger falls, whereas a real HC-SR04 first sends its
			// burst and raises the echo later.
			echoStart = System.nanoTime();
			echoEnd = echoStart + distance * 58L * 1000;
		}
		super.setState(pin, state);
	}

	@Override
	public PinState getState(Pin pin) {
		if (!pin.equals(ECHO))
			return super.getState(pin);
		long now = System.nanoTime();
		return now >= echoStart && now < echoEnd ? PinState.HIGH : PinState.LOW;
	}

	/**
	 * Installs a board and runs the example with the same arguments.
	 */
	public static void main(String[] args) throws Exception {
		GpioFactory.setDefaultProvider(new MiroNexBoard());
		Example.main(args);
	}
}
