package tormevel.fast.batterycharge.scan;

import java.text.DecimalFormat;

/**
 * Formats a byte count with the same units and decimals as CacheScanner.formatSize, number and
 * unit in one string: 5,000,000 bytes is "4.77 MB", 150,000 bytes is "146 KB".
 */
public class SizeFormatter {
	public static String format(double bytes) {
		double value = bytes / 1024;
		String unit = "KB";

		if (bytes >= 1024 * 1024 * 1024) {
			value = bytes / (1024 * 1024 * 1024);
			unit = "GB";
		} else if (bytes >= 1024 * 1024) {
			value = bytes / (1024 * 1024);
			unit = "MB";
		}

		String pattern = value < 10 ? "#.##" : value < 100 ? "#.#" : "#";
		return new DecimalFormat(pattern).format(value) + " " + unit;
	}
}
