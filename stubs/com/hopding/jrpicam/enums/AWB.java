package com.hopding.jrpicam.enums;

/**
 * Stand-in for JRPiCam's AWB, which no registry serves: the camera's automatic white balance.
 */
public enum AWB {
	/**
	 * Only AUTO here; JRPiCam's AWB has more modes.
	 */
	AUTO
}
