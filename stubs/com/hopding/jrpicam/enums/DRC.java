package com.hopding.jrpicam.enums;

/**
 * Stand-in for JRPiCam's DRC, which no registry serves: the camera's dynamic range compression.
 */
public enum DRC {
	/**
	 * Only OFF here; JRPiCam's DRC has levels too.
	 */
	OFF
}
