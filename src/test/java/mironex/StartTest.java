/*
 * Checks that a start with no miroNex.obj or GpioScript.py reports no previous version, writes
 * both files, pulls the buttons up and provisions nine pins. A second start after shutdown prints
 * nothing, because it reads the file the first start wrote.
 */
package mironex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.PinPullResistance;

/**
 * Job 1: a start provisions the pins, writes GpioScript.py and keeps miroNex.obj.
 */
class StartTest {

	@Test
	void firstStartProvisionsPinsAndWritesVersionFileThatALaterStartReadsQuietly() throws Exception {
		Path version = Paths.get("miroNex.obj");
		// Deleting both files forces the first-start path, whatever earlier tests left behind.
		Files.deleteIfExists(version);
		Files.deleteIfExists(Paths.get("GpioScript.py"));

		MiroNexAPI miroNex = Robot.start();
		assertTrue(Robot.printed.contains("No previous MiroNex version found"));
		assertTrue(Files.size(version) > 0);
		assertTrue(new String(Files.readAllBytes(Paths.get("GpioScript.py"))).startsWith("import RPi.GPIO"));
		for (GpioPinDigitalInput button : miroNex.BUTTONS)
			assertEquals(PinPullResistance.PULL_UP, button.getPullResistance());
		// 4 buttons, 4 button lights and the motor enable
		assertEquals(9, MiroNexAPI.GPIO.getProvisionedPins().size());

		// Releases the pins so that the second start can provision them again.
		miroNex.shutdown();
		Robot.start();
		// Empty output means the saved file was read with no message.
		assertEquals("", Robot.printed);
	}
}
