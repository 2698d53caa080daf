package mironex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import com.pi4j.io.gpio.GpioFactory;

/**
 * Starts MiroNexAPI as a program on the robot would, on the board stand-in.
 */
final class Robot {

	/** The MiroNex board stand-in, installed before MiroNexAPI is loaded */
	static final MiroNexBoard BOARD = new MiroNexBoard();

	/** What the last start printed */
	static String printed;

	static MiroNexAPI start() {
		GpioFactory.setDefaultProvider(BOARD);
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			return new MiroNexAPI();
		} finally {
			System.setOut(out);
			printed = bytes.toString();
		}
	}
}
