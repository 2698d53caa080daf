/*
 * Gives the tests a MiroNexAPI built on one shared MiroNexBoard, and a way to run a call while
 * capturing what it prints to standard output.
 */
package mironex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import com.pi4j.io.gpio.GpioFactory;

/**
 * Starts MiroNexAPI as a program on the robot would, on the board stand-in.
 */
final class Robot {

	/** The MiroNex board stand-in, installed before MiroNexAPI is loaded */
	static final MiroNexBoard BOARD = new MiroNexBoard();

	/** What the last start or captured call printed */
	static String printed;

	static MiroNexAPI start() throws Exception {
		GpioFactory.setDefaultProvider(BOARD);
		return capture(MiroNexAPI::new);
	}

	/** Runs a call, keeping what it prints in printed */
	static <T> T capture(Callable<T> call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush writes each print straight into bytes, so nothing is still buffered when it is
		// read.
		System.setOut(new PrintStream(bytes, true));
		try {
			return call.call();
		} finally {
			// Restored in finally, so standard output comes back even when the call throws, and
			// printed then holds what was printed up to the throw.
			System.setOut(out);
			printed = bytes.toString();
		}
	}
}
