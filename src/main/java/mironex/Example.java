/*
 * Runs each MiroNexAPI feature once, in order, on one instance: button lights, underlights,
 * driving, a colour and a grayscale still, an ultrasound reading and the four buttons' states. The
 * optional first argument is the picture folder.
 */
package mironex;

import com.pi4j.io.gpio.GpioPinDigitalInput;

/**
 * Example use of the MiroNex API on the robot: lights, underlights, driving, pictures, distance
 * and buttons.
 */
public class Example {

	/**
	 * @param args
	 *            the folder where the pictures get saved
	 */
	public static void main(String[] args) throws Exception {
		// With no argument the pictures go to the working directory.
		String folder = args.length > 0 ? args[0] : ".";
		MiroNexAPI miroNex = new MiroNexAPI();

		// Button lights
		miroNex.setButtonLightA(true);
		miroNex.toggleButtonLightX();
		System.out.println("Button lights A B X Y: " + miroNex.getButtonLightA() + " " + miroNex.getButtonLightB()
				+ " " + miroNex.getButtonLightX() + " " + miroNex.getButtonLightY());
		// fillButtonLights turns all four lights on, so the Y read below prints true.
		miroNex.fillButtonLights();
		System.out.println("All button lights on: " + miroNex.getButtonLightY());
		miroNex.disableButtonLights();

		// Underlights
		miroNex.setUnderlight(MiroNexAPI.Underlight.FRONT_LEFT, 255, 0, 0);
		// Replaces the red just given to FRONT_LEFT, because all six underlights take the same
		// colour; the int[] form shows it at once.
		miroNex.fillUnderlights(new int[] { 0, 0, 128 });

		// Driving: forwards for half a second, then a turn until stopped
		miroNex.move(60, 60, 500);
		// The left side runs backward and the right side forward at the same speed, so the robot
		// turns instead of driving straight.
		miroNex.startMove(-40, 40);
		Thread.sleep(300);
		miroNex.stopMove();

		// Pictures
		miroNex.takeStill(folder, "colour", MiroNexAPI.ImageSize.SQUARE_240x240, true);
		miroNex.takeGrayscaleStill(folder, "grayscale.png", MiroNexAPI.ImageSize.SQUARE_240x240, true);

		// Distance and buttons
		System.out.println("Distance (cm): " + miroNex.useUltrasound());
		// The buttons are pulled up, so a button reads LOW only while it is pressed.
		for (GpioPinDigitalInput button : miroNex.BUTTONS)
			System.out.println(button.getName() + (button.isLow() ? " pressed" : " released"));

		miroNex.disableUnderlights();
		// Releases every provisioned pin and drives the button lights and motor enable LOW, so it
		// must come last.
		miroNex.shutdown();
	}
}
