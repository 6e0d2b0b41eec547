package com.dalrotro.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Device facts read from the system.
 */
public class SystemUtil {

	/**
	 * Counts the cpuN entries under /sys/devices/system/cpu; falls back to the JVM's count.
	 */
	public static int getNumCores() {
		File[] files = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return Pattern.matches("cpu[0-9]+", f.getName());
			}
		});
		if (files == null || files.length == 0)
			return Math.max(1, Runtime.getRuntime().availableProcessors());
		return files.length;
	}

}
