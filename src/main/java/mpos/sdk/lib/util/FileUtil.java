package mpos.sdk.lib.util;

import java.io.FileWriter;
import java.io.IOException;

import mpos.sdk.lib.AudioLib;

public class FileUtil {

	/**
	 * Appends one line to the log file named by AudioLib.fpath; nothing is written while it is
	 * null. Write errors are only printed.
	 */
	public static void appendLog(String text) {
		if (AudioLib.fpath == null)
			return;
		try {
			FileWriter writer = new FileWriter(AudioLib.fpath, true);
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
