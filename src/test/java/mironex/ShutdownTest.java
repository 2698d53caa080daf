/*
 * Starts MiroNexAPI after writing bytes to miroNex.obj that are not a serialized object. It then
 * checks that the start reports the failed read and replaces the file with a readable MiroNexAPI,
 * and that shutdown leaves the button light and motor enable LOW with no pins provisioned.
 */
package mironex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;

/**
 * Job 2, on a start that found an unreadable miroNex.obj.
 */
class ShutdownTest {

	static MiroNexAPI miroNex;

	@BeforeAll
	static void startOnUnreadableVersionFile() throws Exception {
		// A relative path, so this is the working-directory file that the start reads.
		Files.write(Paths.get("miroNex.obj"), "not a MiroNex".getBytes());
		miroNex = Robot.start();
	}

	@Test
	void unreadableVersionFileIsRebuilt() throws Exception {
		// No test here captures output again, so printed still holds what the start printed.
		assertTrue(Robot.printed.contains("Deserialization Error!"));
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream("miroNex.obj"))) {
			// The file must now deserialize into a MiroNexAPI, so the start wrote a new one.
			assertTrue(in.readObject() instanceof MiroNexAPI);
		}
	}

	@Test
	void shutdownReleasesPinsAndDrivesLightsAndMotorEnableLow() {
		miroNex.setButtonLightA(true);
		// Turns a light on and starts the motors, so that shutdown has both to turn off.
		miroNex.startMove(50, 50);
		miroNex.shutdown();
		assertEquals(PinState.LOW, Robot.BOARD.getState(RaspiPin.GPIO_04));
		assertEquals(PinState.LOW, Robot.BOARD.getState(RaspiPin.GPIO_25));
		assertTrue(MiroNexAPI.GPIO.getProvisionedPins().isEmpty());
	}
}
