package com.hopding.jrpicam;

import java.awt.image.BufferedImage;
import java.io.IOException;

import com.hopding.jrpicam.enums.AWB;
import com.hopding.jrpicam.enums.DRC;
import com.hopding.jrpicam.enums.Encoding;

/**
 * Stand-in for JRPiCam's RPiCamera, which no registry serves. The Pi camera is a device, so a
 * still is a synthetic colour frame of the asked size, its colour scaled by the saturation
 * (-100 gives grey in every pixel).
 */
public class RPiCamera {

	private int saturation = 0;

	public RPiCamera setAWB(AWB awb) {
		// Every setter here except setSaturation ignores its argument, whereas JRPiCam passes each
		// one on as a raspistill option.
		return this;
	}

	public RPiCamera setDRC(DRC drc) {
		return this;
	}

	public RPiCamera setContrast(int contrast) {
		return this;
	}

	public RPiCamera setSharpness(int sharpness) {
		return this;
	}

	public RPiCamera setQuality(int quality) {
		return this;
	}

	public RPiCamera setTimeout(int timeout) {
		return this;
	}

	public RPiCamera setEncoding(Encoding encoding) {
		return this;
	}

	/**
	 * @param saturation
	 *            -100 (grey) to 100
	 */
	public RPiCamera setSaturation(int saturation) {
		this.saturation = saturation;
		return this;
	}

	public RPiCamera turnOffPreview() {
		return this;
	}

	/**
	 * Takes a still of exactly width x height pixels.
	 */
	public BufferedImage takeBufferedStill(int width, int height) throws IOException, InterruptedException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++) {
				int[] rgb = { 255 * x / width, 255 * y / height, 160 };
				int grey = (rgb[0] + rgb[1] + rgb[2]) / 3;
				int pixel = 0;
				for (int c : rgb)
					pixel = (pixel << 8) | Math.max(0, Math.min(255, grey + (c - grey) * (100 + saturation) / 100));
				image.setRGB(x, y, pixel);
			}
		return image;
	}
}
