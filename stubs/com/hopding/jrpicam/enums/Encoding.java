package com.hopding.jrpicam.enums;

/**
 * Stand-in for JRPiCam's Encoding, which no registry serves: the camera's encoding of the picture.
 */
public enum Encoding {
	/**
	 * Only PNG here; JRPiCam's Encoding has other formats.
	 */
	PNG
}
