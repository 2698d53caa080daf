package com.hopding.jrpicam.exceptions;

/**
 * Stand-in for JRPiCam's FailedToRunRaspistillException, which no registry serves: raised on the
 * Pi when raspistill cannot be run.
 */
public class FailedToRunRaspistillException extends Exception {

	private static final long serialVersionUID = 1L;

	public FailedToRunRaspistillException(String message) {
		super(message);
	}
}
