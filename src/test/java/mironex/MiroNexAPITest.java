/*
 * Tests the driving, camera, button, ultrasound and underlight methods of one MiroNexAPI started
 * on MiroNexBoard, and reads the results back from the hardware classes: SoftPwm duties for the
 * motors, GPIO states for the enable pin, lights and buttons, and the intensities PiGlow shows.
 * All tests share the one static instance and the board, so each test restores what it changes
 * (stopping the motors, releasing a button) and the outcome does not depend on test order. The
 * motor assertions rely on every duty reading 0 and the enable pin reading LOW once a move ends.
 */
package mironex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bdb.piglow4j.PiGlow;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.wiringpi.SoftPwm;

import mironex.MiroNexAPI.ImageSize;
import mironex.MiroNexAPI.Underlight;

/**
 * Jobs 3 to 11 on one started MiroNexAPI, and the rules they rest on.
 */
class MiroNexAPITest {

	/**
	 * Shared by every test and started once in start().
	 */
	static MiroNexAPI miroNex;
	/**
	 * shown only changes on updateLEDs or allOff, so it tells apart values that were set but not
	 * yet shown.
	 */
	static final PiGlow PIGLOW = PiGlow.getInstance();

	/**
	 * JUnit gives each test a new directory and deletes it afterwards.
	 */
	@TempDir
	File folder;

	@BeforeAll
	static void start() throws Exception {
		// Installs the board as the GPIO provider before the first construction and captures what
		// the constructor prints.
		miroNex = Robot.start();
	}

	/** Duties of the left forward and backward, right forward and backward PWM pins */
	static int[] duties() {
		// A positive velocity v puts v on the forward pin and 0 on the backward pin, and a
		// negative one puts |v| on the backward pin: startMove(-45, 80) gives {0, 45, 80, 0}.
		return new int[] { SoftPwm.duty(14), SoftPwm.duty(10), SoftPwm.duty(12), SoftPwm.duty(13) };
	}

	static PinState motorEnable() {
		// GPIO 25 is the motor enable, which is HIGH only while a move runs.
		return Robot.BOARD.getState(RaspiPin.GPIO_25);
	}

	/** What the PiGlow shows for LEDs first to last */
	static int[] shown(int first, int last) {
		// The range is inclusive, so shown(16, 18) gives three values.
		int[] shown = new int[last - first + 1];
		for (int address = first; address <= last; address++)
			shown[address - first] = PIGLOW.shown(address);
		return shown;
	}

	@Test
	void moveDrivesEachMotorForTheTimeThenStops() throws Exception {
		// move blocks for its whole time, so it runs on its own thread while this thread samples
		// the pins partway through. A Runnable cannot throw checked exceptions, so the interrupt
		// is wrapped.
		Thread driving = new Thread(() -> {
			try {
				miroNex.move(60, -30, 1000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		driving.start();
		// 300 ms into the 1000 ms move, so it is still driving.
		Thread.sleep(300);
		// Left 60 drives left forward at 60, and right -30 drives right backward at 30.
		assertArrayEquals(new int[] { 60, 0, 0, 30 }, duties());
		assertEquals(PinState.HIGH, motorEnable());
		// Waits until move returns after its 1000 ms, when the motors must already be stopped.
		driving.join();
		assertArrayEquals(new int[4], duties());
		assertEquals(PinState.LOW, motorEnable());
	}

	@Test
	void startMoveRunsUntilStopMove() {
		miroNex.startMove(-45, 80);
		assertArrayEquals(new int[] { 0, 45, 80, 0 }, duties());
		assertEquals(PinState.HIGH, motorEnable());
		miroNex.stopMove();
		assertArrayEquals(new int[4], duties());
		assertEquals(PinState.LOW, motorEnable());

		// Zero on both sides leaves the enable LOW, so nothing is driven.
		miroNex.startMove(0, 0);
		assertEquals(PinState.LOW, motorEnable());
	}

	@Test
	void velocitiesOutsideRangeAreRejectedBeforeAnyPinChanges() {
		// The running move lets the test check that the rejected calls below left its duties as
		// they were.
		miroNex.startMove(20, 20);
		// Velocities range from -100 to 100, so 101 and -101 are each one outside.
		assertThrows(IllegalArgumentException.class, () -> miroNex.startMove(101, 0));
		assertThrows(IllegalArgumentException.class, () -> miroNex.move(0, -101, 10));
		assertArrayEquals(new int[] { 20, 0, 20, 0 }, duties());
		miroNex.stopMove();
	}

	@Test
	void takeStillSavesAColourPngAndPrintsItsPath() throws Exception {
		// capture returns the image that takeStill returns and keeps what it prints.
		BufferedImage image = Robot
				.capture(() -> miroNex.takeStill(folder.getPath(), "shot", ImageSize.SQUARE_48x48, true));
		File saved = new File(folder, "shot.png");
		assertTrue(Robot.printed.contains(saved.getAbsolutePath()));
		BufferedImage read = ImageIO.read(saved);
		assertEquals(48, read.getWidth());
		assertEquals(48, read.getHeight());
		// The saved pixel equals the returned one, because PNG stores it without loss.
		assertEquals(image.getRGB(40, 5), read.getRGB(40, 5));
		int rgb = read.getRGB(40, 5);
		// In the camera frame red grows with x and green with y, so at (40, 5) they differ unless
		// the still came out grey.
		assertTrue((rgb >> 16 & 255) != (rgb >> 8 & 255));

		// This overload has no print flag; an empty name fails with FileNotFoundException.
		assertThrows(FileNotFoundException.class,
				() -> miroNex.takeStill(folder.getPath(), "", ImageSize.SQUARE_48x48));
	}

	@Test
	void takeGrayscaleStillSavesAGreyPng() throws Exception {
		// Here the name already has .png and is used as given.
		miroNex.takeGrayscaleStill(folder.getPath(), "grey.png", ImageSize.SQUARE_144x144);
		BufferedImage read = ImageIO.read(new File(folder, "grey.png"));
		assertEquals(144, read.getWidth());
		// Checks every 7th pixel in each direction; a grey pixel has equal blue (bits 0-7), green
		// (8-15) and red (16-23).
		for (int x = 0; x < 144; x += 7)
			for (int y = 0; y < 144; y += 7) {
				int rgb = read.getRGB(x, y);
				assertEquals(rgb & 255, rgb >> 8 & 255);
				assertEquals(rgb & 255, rgb >> 16 & 255);
			}
	}

	@Test
	void buttonLightsDriveTheirPins() {
		// Starts from all lights off, since the other tests share the lights.
		miroNex.disableButtonLights();
		miroNex.setButtonLightB(true);
		miroNex.toggleButtonLightY();
		assertEquals(PinState.HIGH, Robot.BOARD.getState(RaspiPin.GPIO_03));
		assertEquals(PinState.HIGH, Robot.BOARD.getState(RaspiPin.GPIO_02));
		assertFalse(miroNex.getButtonLightA());
		assertTrue(miroNex.getButtonLightY());
		miroNex.fillButtonLights();
		assertTrue(miroNex.getButtonLightA() && miroNex.getButtonLightX());
		miroNex.disableButtonLights();
		assertEquals(PinState.LOW, Robot.BOARD.getState(RaspiPin.GPIO_03));
	}

	@Test
	void buttonsReadLowWhilePressed() {
		// The pull-up keeps a released button HIGH, and GPIO 27 is the pin of button X.
		assertTrue(miroNex.BUTTON_X.isHigh());
		Robot.BOARD.setState(RaspiPin.GPIO_27, PinState.LOW);
		assertTrue(miroNex.BUTTON_X.isLow());
		// Releases the button again so that later tests see it up.
		Robot.BOARD.setState(RaspiPin.GPIO_27, PinState.HIGH);
	}

	@Test
	void useUltrasoundMeasuresCentimetresAndGivesNaNWithoutEcho() {
		// A negative distance gives no echo pulse, so the reading is NaN.
		Robot.BOARD.setDistance(-1);
		assertTrue(Double.isNaN(miroNex.useUltrasound()));
		Robot.BOARD.setDistance(35);
		// Allows 1 cm of error because the echo is timed against the real clock.
		assertEquals(35, miroNex.useUltrasound(), 1);
	}

	@Test
	void setUnderlightDrivesItsThreeLeds() throws Exception {
		miroNex.setUnderlight(Underlight.MIDDLE_LEFT, 1, 2, 3);
		// MIDDLE_LEFT is PiGlow addresses 16 to 18, in red, green, blue order.
		assertArrayEquals(new int[] { 1, 2, 3 }, shown(16, 18));
		// With false the value is only stored; FRONT_RIGHT (4 to 6) shows nothing until
		// updateUnderlights.
		miroNex.setUnderlight(Underlight.FRONT_RIGHT, new int[] { 4, 5, 6 }, false);
		assertArrayEquals(new int[3], shown(4, 6));
		miroNex.updateUnderlights();
		assertArrayEquals(new int[] { 4, 5, 6 }, shown(4, 6));
		miroNex.disableUnderlight(Underlight.MIDDLE_LEFT);
		// disableUnderlight shows the change at once, with no update call.
		assertArrayEquals(new int[3], shown(16, 18));
	}

	@Test
	void brightnessOutOfRangeOrRgbNotOfThreeIsRejectedWithTheLightUntouched() throws Exception {
		miroNex.setUnderlight(Underlight.BACK_LEFT, 7, 7, 7);
		// 256 is one above the top brightness of 255.
		assertThrows(IllegalArgumentException.class, () -> miroNex.setUnderlight(Underlight.BACK_LEFT, 7, 256, 7));
		assertThrows(IllegalArgumentException.class,
				() -> miroNex.setUnderlight(Underlight.BACK_LEFT, new int[] { 7, 7 }));
		// The update shows the 7s again, so neither rejected call changed the stored value.
		miroNex.updateUnderlights();
		assertArrayEquals(new int[] { 7, 7, 7 }, shown(13, 15));
	}

	@Test
	void fillUnderlightsSetsAllSixAndDisableTurnsEveryLedOff() throws Exception {
		miroNex.fillUnderlights(9, 8, 7);
		// Steps through the six underlights, which start at addresses 1, 4, 7, 10, 13 and 16,
		// three LEDs each.
		for (int address = 1; address <= 18; address += 3)
			assertArrayEquals(new int[] { 9, 8, 7 }, shown(address, address + 2));
		miroNex.disableUnderlights();
		// All 18 LEDs show 0 afterwards.
		assertArrayEquals(new int[18], shown(1, 18));
	}

	@Test
	void fillUnderlightsWithoutUpdateShowsOnlyOnUpdate() throws Exception {
		miroNex.fillUnderlights(new int[] { 30, 30, 30 });
		miroNex.fillUnderlights(new int[] { 1, 2, 3 }, false);
		miroNex.fillUnderlights(4, 5, 6, false);
		// Both fills made with false are stored but not shown, so the 30s remain.
		assertArrayEquals(new int[] { 30, 30, 30 }, shown(1, 3));
		miroNex.updateUnderlights();
		// The later stored fill wins, so 4, 5, 6 appears.
		assertArrayEquals(new int[] { 4, 5, 6 }, shown(16, 18));
	}
}
