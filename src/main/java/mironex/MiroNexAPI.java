package mironex;

import com.bdb.piglow4j.PiGlow;
import com.bdb.piglow4j.PiGlowLED;
import com.hopding.jrpicam.RPiCamera;
import com.hopding.jrpicam.enums.AWB;
import com.hopding.jrpicam.enums.DRC;
import com.hopding.jrpicam.enums.Encoding;
import com.hopding.jrpicam.exceptions.FailedToRunRaspistillException;
import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.wiringpi.SoftPwm;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * 
 * Description/title: MiroNex API <br/>
 *
 */
public class MiroNexAPI implements Serializable {

	/**
	 * UID for serialization
	 */
	private static final long serialVersionUID = 40000L;

	/**
	 * The underlights along the MiroNex PCB. To access an underlight, use one of
	 * the 6 values in UNDERLIGHTS (e.g. Underlight.FRONT_LEFT).
	 */
	public static enum Underlight {
		/**
		 * lightNumber runs from 0 to 5 and picks a block of three PiGlow LED keys. Changing a
		 * number moves which LEDs that constant drives.
		 */
		FRONT_LEFT(0), FRONT_RIGHT(1), MIDDLE_RIGHT(2), BACK_RIGHT(3), BACK_LEFT(4), MIDDLE_LEFT(5);
		/** The assigned number of the underlight on the MiroNex PCB. */
		public final int lightNumber;

		private Underlight(int lightNumber) {
			this.lightNumber = lightNumber;
		}
	}

	/**
	 * Image sizes offered by the MiroNex API.
	 */
	public static enum ImageSize {
		SQUARE_48x48(48), SQUARE_144x144(144), SQUARE_240x240(240), SQUARE_480x480(480), SQUARE_720x720(720);

		/** The length (px) of the image. */
		public final int size;

		private ImageSize(int size) {
			this.size = size;
		}
	}

	/*************************
	 * MiroNexAPI Variables *
	 *************************/

	// Control Variables
	/** Control variable for Pi4J */
	static final transient GpioController GPIO = GpioFactory.getInstance();
	/** List of provisioned pins for shutdown methods */
	private transient ArrayList<GpioPin> provisionedPins = new ArrayList<>();

	// PiGlow Variables
	/** Control object for Piglow */
	final transient PiGlow PG = PiGlow.getInstance();
	/** Map to access individual LEDs in a light */
	private transient HashMap<Integer, PiGlowLED> leds = new HashMap<>();

	// Button Variables
	/** The 4 Buttons on the MiroNex */
	public final transient GpioPinDigitalInput BUTTON_A = GPIO.provisionDigitalInputPin(RaspiPin.GPIO_21, "Button A",
			PinPullResistance.PULL_UP);
	/**
	 * These are instance fields, so each construction provisions GPIO 21, 22, 27 and 5 again. Pi4J
	 * rejects a second provisioning of the same pin while the first holder keeps it.
	 */
	public final transient GpioPinDigitalInput BUTTON_B = GPIO.provisionDigitalInputPin(RaspiPin.GPIO_22, "Button B",
			PinPullResistance.PULL_UP);
	public final transient GpioPinDigitalInput BUTTON_X = GPIO.provisionDigitalInputPin(RaspiPin.GPIO_27, "Button X",
			PinPullResistance.PULL_UP);
	public final transient GpioPinDigitalInput BUTTON_Y = GPIO.provisionDigitalInputPin(RaspiPin.GPIO_05, "Button Y",
			PinPullResistance.PULL_UP);
	/**
	 * All 4 Buttons on the MiroNex. Example use: check all buttons for press
	 * without having to specify each button.
	 */
	public final transient GpioPinDigitalInput[] BUTTONS = { BUTTON_A, BUTTON_B, BUTTON_X, BUTTON_Y };

	/** The 4 light outputs on each of the MiroNex buttons */
	private static final transient GpioPinDigitalOutput LIGHT_A = GPIO.provisionDigitalOutputPin(RaspiPin.GPIO_04);
	/**
	 * These pins are static, so they are provisioned once per class load and shared by every
	 * instance.
	 */
	private static final transient GpioPinDigitalOutput LIGHT_B = GPIO.provisionDigitalOutputPin(RaspiPin.GPIO_03);
	private static final transient GpioPinDigitalOutput LIGHT_X = GPIO.provisionDigitalOutputPin(RaspiPin.GPIO_00);
	private static final transient GpioPinDigitalOutput LIGHT_Y = GPIO.provisionDigitalOutputPin(RaspiPin.GPIO_02);
	/**
	 * All button lights on the MiroNex. Example use: enable/disable all button
	 * lights without having to specify each button light.
	 */
	private static final transient GpioPinDigitalOutput[] LIGHTS = { LIGHT_A, LIGHT_B, LIGHT_X, LIGHT_Y };

	// Motor Variables
	private static final transient GpioPinDigitalOutput MOTOR_CONTROL = GPIO.provisionDigitalOutputPin(RaspiPin.GPIO_25);
	// To set all motor pins to LOW, see the shutdown() method.
	static final int LEFT_MOTOR_FORWARDS = 14;
	/**
	 * These are wiringPi pin numbers passed straight to SoftPwm, not Pi4J pin objects, so
	 * provisionedPins does not track them.
	 */
	static final int LEFT_MOTOR_BACKWARDS = 10;
	static final int RIGHT_MOTOR_FORWARDS = 12;
	static final int RIGHT_MOTOR_BACKWARDS = 13;

	// Other Variables
	/**
	 * The 6 underlights on the MiroNex PCB. Example use: Cycle through each light.
	 */
	public final Underlight[] UNDERLIGHTS = Underlight.values();

	/******************************
	 * MiroNexAPI Initialization *
	 ******************************/

	/**
	 * Initialisation of MiroNex API Class
	 */
	public MiroNexAPI() throws ExceptionInInitializerError {

		// Python Script Execution
		try {
			// The script configures BCM pins 25, 16 and 24 as inputs and then releases them. It is
			// written to the working directory each time an instance is constructed.
			String python = "import RPi.GPIO as GPIO\r\n"
					+ "GPIO.setmode(GPIO.BCM)\r\n"
					+ "GPIO.setup(25,GPIO.IN)\r\n"
					+ "GPIO.setup(16,GPIO.IN)\r\n"
					+ "GPIO.setup(24,GPIO.IN)\r\n"
					+ "GPIO.cleanup()";
			BufferedWriter out = new BufferedWriter(new FileWriter("GpioScript.py"));
			out.write(python);
			out.close();
			// waitFor lets the script finish before the pins are initialised below. The instance pin
			// fields and the static pins were provisioned before this body runs: the button fields
			// as instance initialisers, and the lights and MOTOR_CONTROL when the class was loaded.
			Runtime.getRuntime().exec("python GpioScript.py").waitFor();
		} catch (Exception e) {
			System.out.println("Warning: potential ultrasound and button errors");
		}

		// PiGlow Initialization
		List<PiGlowLED> unorderedLeds = PiGlowLED.allLEDs();
		// Keys 1 to 18 are filled in address order regardless of the order allLEDs returns. An
		// address absent from that list has no key in leds.
		for (int i = 1; i <= 18; i++)
			for (PiGlowLED light : unorderedLeds)
				if (light.getAddress() == i) {
					leds.put(i, light);
					break;
				}

		// Initialize pins after Python script execution
		for (GpioPinDigitalInput button : BUTTONS) {
			// The script's setup and cleanup turn the pull-ups of buttons X and Y off
			button.setPullResistance(PinPullResistance.PULL_UP);
			provisionedPins.add(button);
		}
		// Shutdown options make GPIO.shutdown() drive these pins low and unexport them.
		for (GpioPinDigitalOutput light : LIGHTS) {
			light.setShutdownOptions(true, PinState.LOW);
			provisionedPins.add(light);
		}
		// The motor enable gets the same low-on-shutdown rule.
		MOTOR_CONTROL.setShutdownOptions(true, PinState.LOW);
		provisionedPins.add(MOTOR_CONTROL);

		// Serialization and Build Finalization
		if (!Version.checkBuild(this))
			if (!Version.build(this))
				System.out.println("API build issue: see error messages");
	}

	/**
	 * Releases the unused GPIO pins on the Pi
	 */
	public void shutdown() {
		// GPIO is a static controller shared by every instance, so this ends GPIO use for the
		// whole class, not just this object. It runs first, while the pins are still
		// provisioned, so their shutdown options drive the lights and motor enable low.
		GPIO.shutdown();
		// Unprovision pins
		for (GpioPin pin : provisionedPins)
			GPIO.unprovisionPin(pin);
	}

	/*************************
	 * MiroNex API Movement *
	 *************************/
	
	/**
	 * Begins moving the wheels for operation independent of other commands
	 * 
	 * @param leftVelocity
	 *            Left Motor Velocity (-100 to 100)
	 * @param rightVelocity
	 *            Right Motor Velocity (-100 to 100)
	 * @throws IllegalArgumentException
	 *             Invalid Value
	 */
	public void startMove(int leftVelocity, int rightVelocity) throws IllegalArgumentException {
		// Both velocities are checked before any pin changes, so a rejected call leaves the motors
		// as they were.
		if (leftVelocity > 100 || leftVelocity < -100)
			throw new IllegalArgumentException();
		if (rightVelocity > 100 || rightVelocity < -100)
			throw new IllegalArgumentException();

		// A range of 100 makes a velocity magnitude equal to a duty cycle percentage. For example,
		// 60 means 60% duty.
		SoftPwm.softPwmCreate(LEFT_MOTOR_FORWARDS, 0, 100);
		SoftPwm.softPwmCreate(LEFT_MOTOR_BACKWARDS, 0, 100);
		SoftPwm.softPwmCreate(RIGHT_MOTOR_FORWARDS, 0, 100);
		SoftPwm.softPwmCreate(RIGHT_MOTOR_BACKWARDS, 0, 100);

		// Both velocities zero: keep the motors disabled
		if (leftVelocity == 0 && rightVelocity == 0)
			MOTOR_CONTROL.low();
		else {
			// MOTOR_CONTROL high enables the driver. When both velocities are zero it is held low
			// and the PWM values are not written.
			MOTOR_CONTROL.high();

			// Left Motor Control
			if (leftVelocity < 0) {
				// For each motor, exactly one of the forward and backward pins carries duty and
				// the other is set to 0. For example, -40 puts 40 on the backwards pin.
				SoftPwm.softPwmWrite(LEFT_MOTOR_FORWARDS, 0);
				SoftPwm.softPwmWrite(LEFT_MOTOR_BACKWARDS, Math.abs(leftVelocity));
			} else if (leftVelocity <= 100) {
				SoftPwm.softPwmWrite(LEFT_MOTOR_FORWARDS, leftVelocity);
				SoftPwm.softPwmWrite(LEFT_MOTOR_BACKWARDS, 0);
			}

			// Right Motor Control
			if (rightVelocity < 0) {
				SoftPwm.softPwmWrite(RIGHT_MOTOR_FORWARDS, 0);
				SoftPwm.softPwmWrite(RIGHT_MOTOR_BACKWARDS, Math.abs(rightVelocity));
			} else if (rightVelocity <= 100) {
				SoftPwm.softPwmWrite(RIGHT_MOTOR_FORWARDS, rightVelocity);
				SoftPwm.softPwmWrite(RIGHT_MOTOR_BACKWARDS, 0);
			}
		}
	}

	/**
	 * Stops the MiroNex from moving
	 */
	public void stopMove() {
		// Duty is written to 0 before the PWM threads are stopped, so each motor pin is left low.
		SoftPwm.softPwmWrite(RIGHT_MOTOR_FORWARDS, 0);
		SoftPwm.softPwmWrite(RIGHT_MOTOR_BACKWARDS, 0);
		SoftPwm.softPwmWrite(LEFT_MOTOR_FORWARDS, 0);
		SoftPwm.softPwmWrite(LEFT_MOTOR_BACKWARDS, 0);

		SoftPwm.softPwmStop(LEFT_MOTOR_FORWARDS);
		SoftPwm.softPwmStop(LEFT_MOTOR_BACKWARDS);
		SoftPwm.softPwmStop(RIGHT_MOTOR_FORWARDS);
		SoftPwm.softPwmStop(RIGHT_MOTOR_BACKWARDS);

		MOTOR_CONTROL.low();
	}

	/**
	 * Moves the wheels based on the set velocities and the time to move them
	 * 
	 * @param leftVelocity
	 *            Left Motor Velocity (-100 to 100)
	 * @param rightVelocity
	 *            Right Motor Velocity (-100 to 100)
	 * @param timeToHold
	 *            Time to Hold Movement (milliseconds)
	 * @throws InterruptedException
	 *             Interrupted Thread
	 * @throws IllegalArgumentException
	 *             Invalid Value
	 */
	public void move(int leftVelocity, int rightVelocity, int timeToHold)
			throws InterruptedException, IllegalArgumentException {
		// Same range rule as startMove. Zero velocities are not special-cased here, so
		// MOTOR_CONTROL still goes high.
		if (leftVelocity > 100 || leftVelocity < -100)
			throw new IllegalArgumentException();
		if (rightVelocity > 100 || rightVelocity < -100)
			throw new IllegalArgumentException();

		SoftPwm.softPwmCreate(LEFT_MOTOR_FORWARDS, 0, 100);
		SoftPwm.softPwmCreate(LEFT_MOTOR_BACKWARDS, 0, 100);
		SoftPwm.softPwmCreate(RIGHT_MOTOR_FORWARDS, 0, 100);
		SoftPwm.softPwmCreate(RIGHT_MOTOR_BACKWARDS, 0, 100);

		MOTOR_CONTROL.high();

		// Left Motor Control
		if (leftVelocity < 0) {
			SoftPwm.softPwmWrite(LEFT_MOTOR_FORWARDS, 0);
			SoftPwm.softPwmWrite(LEFT_MOTOR_BACKWARDS, Math.abs(leftVelocity));
		} else if (leftVelocity <= 100) {
			SoftPwm.softPwmWrite(LEFT_MOTOR_FORWARDS, leftVelocity);
			SoftPwm.softPwmWrite(LEFT_MOTOR_BACKWARDS, 0);
		}

		// Right Motor Control
		if (rightVelocity < 0) {
			SoftPwm.softPwmWrite(RIGHT_MOTOR_FORWARDS, 0);
			SoftPwm.softPwmWrite(RIGHT_MOTOR_BACKWARDS, Math.abs(rightVelocity));
		} else if (rightVelocity <= 100) {
			SoftPwm.softPwmWrite(RIGHT_MOTOR_FORWARDS, rightVelocity);
			SoftPwm.softPwmWrite(RIGHT_MOTOR_BACKWARDS, 0);
		}

		// With timeToHold of zero or less there is no wait, and the PWM outputs are left running
		// at the set duty. Only MOTOR_CONTROL is driven low afterwards.
		if (timeToHold > 0) {
			Thread.sleep(timeToHold);

			SoftPwm.softPwmWrite(RIGHT_MOTOR_FORWARDS, 0);
			SoftPwm.softPwmWrite(RIGHT_MOTOR_BACKWARDS, 0);
			SoftPwm.softPwmWrite(LEFT_MOTOR_FORWARDS, 0);
			SoftPwm.softPwmWrite(LEFT_MOTOR_BACKWARDS, 0);

			SoftPwm.softPwmStop(LEFT_MOTOR_FORWARDS);
			SoftPwm.softPwmStop(LEFT_MOTOR_BACKWARDS);
			SoftPwm.softPwmStop(RIGHT_MOTOR_FORWARDS);
			SoftPwm.softPwmStop(RIGHT_MOTOR_BACKWARDS);
		}
		// Reached on both paths, so the driver ends disabled whether or not the hold ran.
		MOTOR_CONTROL.low();
	}

	/*******************
	 * Camera Commands *
	 *******************/

	/**
	 * Takes a still picture on the Raspberry Pi.
	 * 
	 * @param filePath
	 *            The path to the folder where the image gets saved
	 * @param fileName
	 *            Name of the file in which the image gets saved
	 * @param size
	 *            Size/resolution of the image (See ImageSize enum for a list of
	 *            sizes)
	 * @return A BufferedImage of size/resolution specified by the user
	 * @throws IOException
	 * @throws FailedToRunRaspistillException
	 * @throws InterruptedException
	 * @throws FileNotFoundException
	 */
	public BufferedImage takeStill(String filePath, String fileName, ImageSize size)
			throws IOException, FailedToRunRaspistillException, InterruptedException, FileNotFoundException {
		// Throws IOException, FailedToRunRaspistillException, InterruptedException
		// Check for invalid file path/name
		fileName = checkFileName(fileName);

		// Call RPiCamera method and set variables for image capture
		RPiCamera piCamera = new RPiCamera();
		// Settings are applied to the camera object before takeImage captures. The order among the
		// setters does not affect the result.
		piCamera = basicCameraSetup(piCamera);
		piCamera = setPreviewOff(piCamera);

		return takeImage(piCamera, filePath, fileName, size); // Take & Save Image
	}

	/**
	 * Takes a still picture on the Raspberry Pi.
	 * 
	 * @param filePath
	 *            The path to the folder where the image gets saved
	 * @param fileName
	 *            Name of the file in which the image gets saved
	 * @param size
	 *            Size/resolution of the image (See ImageSize enum for a list of
	 *            sizes)
	 * @param print
	 *            Print the Image Path after the image is taken
	 * @return A BufferedImage of size/resolution specified by the user
	 * @throws IOException
	 * @throws FailedToRunRaspistillException
	 * @throws InterruptedException
	 * @throws FileNotFoundException
	 */
	public BufferedImage takeStill(String filePath, String fileName, ImageSize size, boolean print)
			throws IOException, FailedToRunRaspistillException, InterruptedException, FileNotFoundException {
		// Throws IOException, FailedToRunRaspistillException, InterruptedException
		// Check for invalid file path/name
		fileName = checkFileName(fileName);

		// Call RPiCamera method and set variables for image capture
		RPiCamera piCamera = new RPiCamera();
		piCamera = basicCameraSetup(piCamera);
		piCamera = setPreviewOff(piCamera);

		// Take & Save Image
		return takeImage(piCamera, filePath, fileName, size, print);
	}

	/**
	 * Takes a grayscale picture on the Raspberry Pi.
	 * 
	 * @param filePath
	 *            The path to the folder where the image gets saved
	 * @param fileName
	 *            Name of the file in which the image gets saved
	 * @param size
	 *            Size/resolution of the image (See ImageSize enum for a list of
	 *            sizes)
	 * @return A BufferedImage of size/resolution specified by the user
	 * @throws IOException
	 * @throws FailedToRunRaspistillException
	 * @throws InterruptedException
	 * @throws FileNotFoundException
	 */
	public BufferedImage takeGrayscaleStill(String filePath, String fileName, ImageSize size)
			throws IOException, FailedToRunRaspistillException, InterruptedException, FileNotFoundException {
		// Throws IOException, FailedToRunRaspistillException, InterruptedException
		// Check for invalid file path/name
		fileName = checkFileName(fileName);

		// Call RPiCamera method and set variables for image capture
		RPiCamera piCamera = new RPiCamera();
		piCamera = basicCameraSetup(piCamera);
		piCamera = setGrayscale(piCamera);
		piCamera = setPreviewOff(piCamera);

		return takeImage(piCamera, filePath, fileName, size); // Take & Save Image
	}

	/**
	 * Takes a grayscale picture on the Raspberry Pi.
	 * 
	 * @param filePath
	 *            The path to the folder where the image gets saved
	 * @param fileName
	 *            Name of the file in which the image gets saved
	 * @param size
	 *            Size/resolution of the image (See ImageSize enum for a list of
	 *            sizes)
	 * @param print
	 *            Print the Image Path after the image is taken
	 * @return A BufferedImage of size/resolution specified by the user
	 * @throws IOException
	 * @throws FailedToRunRaspistillException
	 * @throws InterruptedException
	 * @throws FileNotFoundException
	 */
	public BufferedImage takeGrayscaleStill(String filePath, String fileName, ImageSize size, boolean print)
			throws FailedToRunRaspistillException, IOException, InterruptedException, FileNotFoundException {
		// Throws IOException, FailedToRunRaspistillException, InterruptedException
		// Check for invalid file path/name
		fileName = checkFileName(fileName);

		// Call RPiCamera method and set variables for image capture
		RPiCamera piCamera = new RPiCamera();
		piCamera = basicCameraSetup(piCamera);
		piCamera = setGrayscale(piCamera);
		piCamera = setPreviewOff(piCamera);

		// Take & Save Image
		return takeImage(piCamera, filePath, fileName, size, print);
	}

	/**
	 * Checks the file name based off the criteria of the following: - If it is
	 * empty, throw 'FileNotFoundException' - If it does not end with '.png', make
	 * it so it does
	 * 
	 * @param fileName
	 * @return fileName
	 * @throws FileNotFoundException
	 */
	private String checkFileName(String fileName) throws FileNotFoundException {
		// An empty name is rejected before any camera work starts.
		if (fileName.equals(""))
			throw new FileNotFoundException();
		// A name ending in ".png" is kept unchanged. Any other name gets ".png" appended, so
		// "shot" becomes "shot.png".
		if (!Pattern.compile("\\.png$").matcher(fileName).find())
			fileName += ".png";
		return fileName;
	}

	/**
	 * Set's basic camera settings
	 * 
	 * @param piCamera
	 * @return piCamera
	 */
	private RPiCamera basicCameraSetup(RPiCamera piCamera) {
		// setTimeout(1) gives raspistill a 1 ms delay before capture. PNG encoding matches the
		// "png" format that takeImage passes to ImageIO.
		piCamera.setAWB(AWB.AUTO).setDRC(DRC.OFF).setContrast(100).setSharpness(100).setQuality(100).setTimeout(1)
				.setEncoding(Encoding.PNG);
		return piCamera;
	}

	/**
	 * Changes the color saturation to -100 (grayscale)
	 * 
	 * @param piCamera
	 * @return piCamera
	 */
	private RPiCamera setGrayscale(RPiCamera piCamera) {
		// Saturation -100 removes colour. The image is still returned as an ordinary
		// BufferedImage.
		piCamera.setSaturation(-100);
		return piCamera;
	}

	/**
	 * Disables MiroNex camera preview on screen
	 * 
	 * @param piCamera
	 * @return piCamera
	 */
	private RPiCamera setPreviewOff(RPiCamera piCamera) {
		piCamera.turnOffPreview();
		return piCamera;
	}

	/**
	 * Takes a still picture in the form of a BufferedImage and saves the image to
	 * the Raspberry Pi.
	 * 
	 * @param piCamera
	 * @param filePath
	 * @param fileName
	 * @param size
	 * @return image
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private BufferedImage takeImage(RPiCamera piCamera, String filePath, String fileName, ImageSize size)
			throws IOException, InterruptedException {
		// Width and height are both size.size, so every capture is square. For example,
		// SQUARE_240x240 gives 240 by 240.
		BufferedImage buffImg = piCamera.takeBufferedStill(size.size, size.size);
		// filePath is the parent folder and fileName is the child name. The folder must already
		// exist for the write to succeed.
		File saveFile = new File(filePath, fileName);
		// The same BufferedImage that was saved is the one returned.
		ImageIO.write(buffImg, "png", saveFile);
		return buffImg;
	}

	/**
	 * Takes a still picture in the form of a BufferedImage and saves the image to
	 * the Raspberry Pi.
	 * 
	 * @param piCamera
	 * @param filePath
	 * @param fileName
	 * @param size
	 * @param print
	 * @return image
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private BufferedImage takeImage(RPiCamera piCamera, String filePath, String fileName, ImageSize size,
			boolean print) throws IOException, InterruptedException {
		BufferedImage buffImg = piCamera.takeBufferedStill(size.size, size.size);
		File saveFile = new File(filePath, fileName);
		ImageIO.write(buffImg, "png", saveFile);
		if (print)
			System.out.println("New PNG file saved to:\n\t" + saveFile.getAbsolutePath());
		return buffImg;
	}

	/********************************
	 * Button/ButtonLight Functions *
	 ********************************/

	/**
	 * Enables/disables button light a
	 * 
	 * @param state
	 *            state to be set for the button
	 */
	public void setButtonLightA(boolean state) {
		if (state)
			LIGHT_A.high();
		else
			LIGHT_A.low();
	}

	/**
	 * Enables/disables button light b
	 * 
	 * @param state
	 *            state to be set for the button
	 */
	public void setButtonLightB(boolean state) {
		if (state)
			LIGHT_B.high();
		else
			LIGHT_B.low();
	}

	/**
	 * Enables/disables button light x
	 * 
	 * @param state
	 *            state to be set for the button
	 */
	public void setButtonLightX(boolean state) {
		if (state)
			LIGHT_X.high();
		else
			LIGHT_X.low();
	}

	/**
	 * Enables/disables button light y
	 * 
	 * @param state
	 *            state to be set for the button
	 */
	public void setButtonLightY(boolean state) {
		if (state) {
			LIGHT_Y.high();
		} else {
			LIGHT_Y.low();
		}
	}

	/**
	 * Toggles button light A
	 */
	public void toggleButtonLightA() {
		LIGHT_A.toggle();
	}

	/**
	 * Toggles button light B
	 */
	public void toggleButtonLightB() {
		LIGHT_B.toggle();
	}

	/**
	 * Toggles button light X
	 */
	public void toggleButtonLightX() {
		LIGHT_X.toggle();
	}

	/**
	 * Toggles button light Y
	 */
	public void toggleButtonLightY() {
		LIGHT_Y.toggle();
	}

	/**
	 * Fills/enables all the lights on every button
	 */
	public void fillButtonLights() {
		for (GpioPinDigitalOutput light : LIGHTS)
			light.high();
	}

	/**
	 * Disables all the lights on every button
	 */
	public void disableButtonLights() {
		for (GpioPinDigitalOutput light : LIGHTS)
			light.low();
	}

	/**
	 * Checks if button light A is enabled
	 * 
	 * @return is button light A enabled?
	 */
	public boolean getButtonLightA() {
		return LIGHT_A.isHigh();
	}

	/**
	 * Checks if button light B is enabled
	 * 
	 * @return is button light B enabled?
	 */
	public boolean getButtonLightB() {
		return LIGHT_B.isHigh();
	}

	/**
	 * Checks if button light X is enabled
	 * 
	 * @return is button light X enabled?
	 */
	public boolean getButtonLightX() {
		return LIGHT_X.isHigh();
	}

	/**
	 * Checks if button light Y is enabled
	 * 
	 * @return is button light Y enabled?
	 */
	public boolean getButtonLightY() {
		return LIGHT_Y.isHigh();
	}

	/*****************
	 * Other Methods *
	 *****************/

	/**
	 * Takes 5 readings and calculates the median of these readings.
	 * 
	 * @return Median ultrasound measurement, or NaN when no reading is valid
	 */
	public double useUltrasound() {
		// Set up GPIO pins
		GpioPinDigitalInput ultrasoundInput = GPIO.provisionDigitalInputPin(RaspiPin.GPIO_06, PinPullResistance.PULL_DOWN);
		// The pins are provisioned per call and unprovisioned before returning or throwing. Pi4J
		// rejects provisioning a pin that is already provisioned, so a second call depends on that
		// release.
		GpioPinDigitalOutput ultrasoundOutput = GPIO.provisionDigitalOutputPin(RaspiPin.GPIO_23, PinState.HIGH);
		double distance = 0.0;
		ultrasoundOutput.setShutdownOptions(true, PinState.LOW);
		Instant pulseStart = null;
		Instant pulseEnd = null;
		ArrayList<Double> readings = new ArrayList<Double>();
		try {
			for (int i = 0; i < 5; i++) {
				boolean validReading = true;
			
				// Turn off output for 2 micro seconds
				ultrasoundOutput.low();
				// Sequence: trigger low for 2 µs, high for 10 µs, then low. The sensor answers by
				// holding the echo input high for the round-trip time.
				busyWaitMicros(2);
			
				// Turn on output for 10 micro seconds
				ultrasoundOutput.high();
				busyWaitMicros(10);
			
				// Turn off output
				ultrasoundOutput.low();
			
				// Save the signal fire time by recording when the signal goes high
				int reject = 0;
				// reject is shared by both wait loops and is not reset between them. The first loop
				// gives up after 1,000,000 polls, and the second stops once the running total reaches
				// 3,000,000. The limits count polls, not nanoseconds, because each busyWaitNanos(1)
				// lasts at least one System.nanoTime call.
				while (ultrasoundInput.isLow()) {
					busyWaitNanos(1);
					reject++;
					if (reject == 1000000) {
						validReading = false;
						break;
					}
				}
				// Taken even when the first loop timed out. validReading then stays false, so the
				// timing from this pass is computed but never added to readings.
				pulseStart = Instant.now();

				// Save the end time by recording when the signal goes low
				while (ultrasoundInput.isHigh()) {
					busyWaitNanos(1);
					reject++;
					if (reject == 3000000) {
						validReading = false;
						break;
					}
				}

				pulseEnd = Instant.now();
				// Echo-high time in whole microseconds. For example, 1160 µs gives 20.0 and 1200 µs
				// gives about 20.7.
				long pulseDuration = ChronoUnit.MICROS.between(pulseStart, pulseEnd);

				// Convert duration to centimeters
				// speed of sound = 34cm/1000 micro seconds
				// distance = time x velocity
				distance = pulseDuration / 58.0; // due to travel and echo return
				// Only readings whose wait loops both finished in time are kept. With all five
				// rejected the list is empty, and the result is NaN.
				if (validReading)
					readings.add(distance);
			}

			// Takes median
			distance = readings.isEmpty() ? Double.NaN : getMedian(readings);
		} finally {
			// Reset the pins that were used
			GPIO.unprovisionPin(ultrasoundInput);
			GPIO.unprovisionPin(ultrasoundOutput);
		}
		return distance;
	}

	/**
	 * Sorts the caller's list in place. With four readings {10, 12, 14, 20} the result is (14 +
	 * 12) / 2 = 13. With five readings it is the element at index 2.
	 */
	private static double getMedian(ArrayList<Double> readings) {
		Collections.sort(readings);
		double median;
		// The caller must pass at least one reading: size 0 takes this even branch and reads index
		// 0.
		if (readings.size() % 2 == 0)
			median = (readings.get(readings.size() / 2) + readings.get((readings.size() / 2) - 1)) / 2;
		else
			median = readings.get(readings.size() / 2);
		return median;
	}

	/**
	 * Sleeps by empty looping for more exact sleep intervals than
	 * Thread.sleep().
	 * 
	 * @param nanos
	 *            Time to sleep (nanoseconds)
	 */
	private static void busyWaitNanos(long nanos){
		// Spins instead of sleeping, so the thread holds a CPU core for the whole wait. With nanos
		// = 1 this is effectively a single nanoTime check.
		long waitUntil = System.nanoTime() + nanos;
		while(waitUntil > System.nanoTime()){;}
	}
	
	/**
	 * Sleeps by empty looping for more exact sleep intervals than
	 * Thread.sleep().
	 * 
	 * @param micros
	 *            Time to sleep (microseconds)
	 */
	private static void busyWaitMicros(long micros){
		// micros * 1000 converts microseconds to nanoseconds. For example, 10 µs gives a deadline
		// 10,000 ns ahead.
		long waitUntil = System.nanoTime() + (micros * 1000);
		while(waitUntil > System.nanoTime()){;}
	}

	/**
	 * Updates the PiGlow lights with the changes that have been set.
	 * 
	 * @see #setUnderlight(Underlight, int, int, int)
	 * @see #setUnderlight(Underlight, int[])
	 * @see #fillUnderlights(int, int, int, boolean)
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 */
	public void updateUnderlights() throws IOException {
		PG.updateLEDs();
	}

	/**
	 * Disables all PiGlow lights
	 */
	public void disableUnderlights() {
		PG.allOff();
	}

	/**
	 * Disables the specified underlight and updates the underlights.
	 * 
	 * @param underlight
	 *            The explicit Underlight to be disabled
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 */
	public void disableUnderlight(Underlight underlight) throws IOException {
		// Turn off only the specified light
		int light = underlight.lightNumber;
		// Underlight n owns keys 3n+1, 3n+2 and 3n+3 for red, green and blue. FRONT_LEFT (0) maps
		// to 1, 2, 3, and MIDDLE_LEFT (5) maps to 16, 17, 18, the top of the range.
		PiGlowLED rLed = leds.get(light * 3 + 1);
		PiGlowLED gLed = leds.get(light * 3 + 2);
		PiGlowLED bLed = leds.get(light * 3 + 3);
		rLed.setIntensity(0);
		gLed.setIntensity(0);
		bLed.setIntensity(0);
		updateUnderlights();
	}

	/**
	 * Disables the specified underlight, updating only if the update param is set
	 * to true.
	 * 
	 * @param underlight
	 *            The explicit Underlight to be disabled
	 * @param update
	 *            If true, update the underlights after changes to the underlight
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 */
	public void disableUnderlight(Underlight underlight, boolean update) throws IOException {
		// Turn off only the specified light
		int light = underlight.lightNumber;
		PiGlowLED rLed = leds.get(light * 3 + 1);
		PiGlowLED gLed = leds.get(light * 3 + 2);
		PiGlowLED bLed = leds.get(light * 3 + 3);
		rLed.setIntensity(0);
		gLed.setIntensity(0);
		bLed.setIntensity(0);
		if (update)
			updateUnderlights();
	}

	/**
	 * Sets the choice and brightness (RGB) of an underlight and updates the
	 * underlights.
	 * 
	 * @param underlight
	 *            The explicit Underlight to be set
	 * @param r
	 *            Brightness level of red
	 * @param g
	 *            Brightness level of green
	 * @param b
	 *            Brightness level of blue
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 * @throws IllegalArgumentException
	 *             Invalid brightness input
	 */
	public void setUnderlight(Underlight underlight, int r, int g, int b) throws IOException, IllegalArgumentException {
		int light = underlight.lightNumber;
		// All three channels are checked before any LED changes, so an out-of-range value leaves
		// the light untouched.
		if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255)
			throw new IllegalArgumentException("Invalid brightness. Brightness levels must be between 0 and 255");
		// Create LEDs to access lights
		PiGlowLED rLed = leds.get(light * 3 + 1);
		PiGlowLED gLed = leds.get(light * 3 + 2);
		PiGlowLED bLed = leds.get(light * 3 + 3);

		// Set the underlight (RGB)
		rLed.setIntensity(r);
		gLed.setIntensity(g);
		bLed.setIntensity(b);

		updateUnderlights();
	}

	/**
	 * Sets the choice and brightness (RGB) of an underlight, updating only if the
	 * update param is set to true.
	 * 
	 * @param underlight
	 *            The explicit Underlight to be set
	 * @param r
	 *            Brightness level of red
	 * @param g
	 *            Brightness level of green
	 * @param b
	 *            Brightness level of blue
	 * @param update
	 *            If true, update the underlights after changes to the underlight
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 * @throws IllegalArgumentException
	 *             Invalid brightness input
	 */
	public void setUnderlight(Underlight underlight, int r, int g, int b, boolean update)
			throws IOException, IllegalArgumentException {
		int light = underlight.lightNumber;
		if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255)
			throw new IllegalArgumentException("Invalid brightness. Brightness levels must be between 0 and 255");
		// Create LEDs to access lights
		PiGlowLED rLed = leds.get(light * 3 + 1);
		PiGlowLED gLed = leds.get(light * 3 + 2);
		PiGlowLED bLed = leds.get(light * 3 + 3);

		// Set the underlight (RGB)
		rLed.setIntensity(r);
		gLed.setIntensity(g);
		bLed.setIntensity(b);

		if (update)
			updateUnderlights();
	}

	/**
	 * Sets the choice and brightness (RGB) of an underlight and updates the
	 * underlights.
	 * 
	 * @param underlight
	 *            The explicit Underlight to be set
	 * @param rgb
	 *            The RGB vector of brightness levels
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 * @throws IllegalArgumentException
	 *             Invalid rgb array size
	 */
	public void setUnderlight(Underlight underlight, int[] rgb) throws IOException, IllegalArgumentException {
		int light = underlight.lightNumber;
		// If incorrect array size
		if (rgb.length != 3)
			throw new IllegalArgumentException(
					"You must input 3 brightness values. Current input size: " + rgb.length);
		// The length check above runs first, so an array shorter than 3 is rejected before these
		// indices are read.
		if (rgb[0] < 0 || rgb[0] > 255 || rgb[1] < 0 || rgb[1] > 255 || rgb[2] < 0 || rgb[2] > 255)
			throw new IllegalArgumentException("Invalid brightness. Brightness levels must be between 0 and 255");

		// Create LEDs to access lights
		PiGlowLED rLed = leds.get(light * 3 + 1);
		PiGlowLED gLed = leds.get(light * 3 + 2);
		PiGlowLED bLed = leds.get(light * 3 + 3);

		// Set the underlight (RGB)
		rLed.setIntensity(rgb[0]);
		gLed.setIntensity(rgb[1]);
		bLed.setIntensity(rgb[2]);

		updateUnderlights();
	}

	/**
	 * Sets the choice and brightness (RGB) of an underlight, updating only if the
	 * update param is set to true.
	 * 
	 * @param underlight
	 *            The explicit Underlight to be set
	 * @param rgb
	 *            The RGB vector of brightness levels
	 * @param update
	 *            If true, update the underlights after changes to the underlight
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 * @throws IllegalArgumentException
	 *             Invalid rgb array size
	 */
	public void setUnderlight(Underlight underlight, int[] rgb, boolean update)
			throws IOException, IllegalArgumentException {
		int light = underlight.lightNumber;
		// If incorrect array size
		if (rgb.length != 3)
			throw new IllegalArgumentException(
					"You must input 3 brightness values. Current input size: " + rgb.length);
		if (rgb[0] < 0 || rgb[0] > 255 || rgb[1] < 0 || rgb[1] > 255 || rgb[2] < 0 || rgb[2] > 255)
			throw new IllegalArgumentException("Invalid brightness. Brightness levels must be between 0 and 255");

		// Create LEDs to access lights
		PiGlowLED rLed = leds.get(light * 3 + 1);
		PiGlowLED gLed = leds.get(light * 3 + 2);
		PiGlowLED bLed = leds.get(light * 3 + 3);

		// Set the underlight (RGB)
		rLed.setIntensity(rgb[0]);
		gLed.setIntensity(rgb[1]);
		bLed.setIntensity(rgb[2]);

		if (update)
			updateUnderlights();
	}

	/**
	 * Fills the underlights with a given choice and brightness (RGB).
	 * 
	 * @param r
	 *            Brightness level of red
	 * @param g
	 *            Brightness level of green
	 * @param b
	 *            Brightness level of blue
	 * @throws IllegalArgumentException
	 *             Invalid brightness input
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 */
	public void fillUnderlights(int r, int g, int b) throws IllegalArgumentException, IOException {
		if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255)
			throw new IllegalArgumentException("Invalid brightness. Brightness levels must be between 0 and 255");
		for (Underlight underlight : Underlight.values()) {
			setUnderlight(underlight, r, g, b);
		}
		updateUnderlights();
	}

	/**
	 * Fills the underlights with a given choice and brightness (RGB), updating only
	 * if the update param is set to true.
	 * 
	 * @param r
	 *            Brightness level of red
	 * @param g
	 *            Brightness level of green
	 * @param b
	 *            Brightness level of blue
	 * @param update
	 *            If true, update the underlights after changes to the underlight
	 * @throws IllegalArgumentException
	 *             Invalid brightness input
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 */
	public void fillUnderlights(int r, int g, int b, boolean update) throws IllegalArgumentException, IOException {
		if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255)
			throw new IllegalArgumentException("Invalid brightness. Brightness levels must be between 0 and 255");
		for (Underlight underlight : Underlight.values()) {
			setUnderlight(underlight, r, g, b, false);
		}

		if (update)
			updateUnderlights();
	}

	/**
	 * Fills the underlights with a given choice and brightness (RGB vector).
	 * 
	 * @param rgb
	 *            The RGB vector of brightness levels
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 * @throws IllegalArgumentException
	 *             Invalid rgb array size
	 * @throws IllegalArgumentException
	 *             Invalid brightness input
	 */
	public void fillUnderlights(int[] rgb) throws IllegalArgumentException, IOException {
		// If incorrect array size
		if (rgb.length != 3)
			throw new IllegalArgumentException(
					"You must input 3 brightness values. Current input size: " + rgb.length);

		if (rgb[0] < 0 || rgb[0] > 255 || rgb[1] < 0 || rgb[1] > 255 || rgb[2] < 0 || rgb[2] > 255)
			throw new IllegalArgumentException("Invalid brightness. Brightness levels must be between 0 and 255");

		// Loop through and light all the underlights
		for (Underlight underlight : Underlight.values())
			setUnderlight(underlight, rgb[0], rgb[1], rgb[2]);

		updateUnderlights();
	}

	/**
	 * Fills the underlights with a given choice and brightness (RGB vector),
	 * updating only if the update param is set to true.
	 * 
	 * @param rgb
	 *            The RGB vector of brightness levels
	 * @param update
	 *            If true, update the underlights after changes to the underlight
	 * @throws IOException
	 *             Non-overloaded methods use this to update the underlights.
	 *             Overloaded versions only update the underlights if the update
	 *             parameter is true.
	 * @throws IllegalArgumentException
	 *             Invalid rgb array size
	 * @throws IllegalArgumentException
	 *             Invalid brightness input
	 */
	public void fillUnderlights(int[] rgb, boolean update) throws IllegalArgumentException, IOException {
		// If incorrect array size
		if (rgb.length != 3)
			throw new IllegalArgumentException(
					"You must input 3 brightness values. Current input size: " + rgb.length);

		if (rgb[0] < 0 || rgb[0] > 255 || rgb[1] < 0 || rgb[1] > 255 || rgb[2] < 0 || rgb[2] > 255)
			throw new IllegalArgumentException("Invalid brightness. Brightness levels must be between 0 and 255");

		// Loop through and light all the underlights
		for (Underlight underlight : Underlight.values())
			setUnderlight(underlight, rgb[0], rgb[1], rgb[2], false);

		if (update)
			updateUnderlights();
	}

	/**
	 * Only the non-transient state is written: the UNDERLIGHTS array and the class's
	 * serialVersionUID. A miroNex.obj written with a different serialVersionUID fails to read
	 * back, and that failure triggers a rebuild.
	 */
	private static class Version {
		/**
		 * Deserialize MiroNexAPI object for usage
		 *
		 * @param miroNex
		 *            mironex object being checked for previous version
		 * @return whether a previous version was deserialized successfully
		 */
		public static boolean checkBuild(MiroNexAPI miroNex) {
			// Returns true only when miroNex.obj exists and reads back as a MiroNexAPI. A
			// missing file and a failed read both return false, which makes the constructor call
			// build.
			try (FileInputStream fis = new FileInputStream("miroNex.obj")) {
				try (ObjectInputStream ois = new ObjectInputStream(fis)) {
					// The object is read only to check that it deserialises, then discarded.
					// Deserialising a Serializable class does not run its constructor or instance
					// initialisers, so no pins are provisioned here.
					MiroNexAPI obj = (MiroNexAPI) ois.readObject();
				}
				return true;
			} catch (FileNotFoundException e) {
				System.out.println("No previous MiroNex version found");
				System.out.println("Serializing MiroNex");
				return false;
			} catch (Exception e) {
				System.out.println("Deserialization Error!");
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Serialize MiroNexAPI object for compatibility control
		 * 
		 * @param miroNex
		 *            mironex object
		 * @return whether serialization and the following deserialization succeeded
		 */
		public static boolean build(MiroNexAPI miroNex) {
			// Overwrites miroNex.obj in the working directory, then rereads it. True means both
			// the write and the read succeeded.
			try (FileOutputStream fos = new FileOutputStream("miroNex.obj")) {
				try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
					oos.writeObject(miroNex);
					oos.flush();
				}
			} catch (Exception e) {
				System.out.println("Serialization Error!");
				e.printStackTrace();
				return false;
			}
			try (FileInputStream fis = new FileInputStream("miroNex.obj")) {
				try (ObjectInputStream ois = new ObjectInputStream(fis)) {
					MiroNexAPI obj = (MiroNexAPI) ois.readObject();
				}
				return true;
			} catch (Exception e) {
				System.out.println("Deserialization Error!");
				e.printStackTrace();
				return false;
			}
		}
	}
}
