/*
 * Static helpers that delete, append to and read whole UTF-8 text files in the app's private files
 * directory; write failures are logged, and read failures yield an empty string instead of
 * throwing.
 */
package com.fm.openinstall.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text files among the app's own files.
 */
public class FileUtil {
	private static Logger logger = Logger.getLogger(FileUtil.class);

	public static void deleteFile(Context context, String name) {
		context.deleteFile(name);
	}

	public static void append(Context context, String name, String text) {
		try (FileOutputStream out = context.openFileOutput(name, Context.MODE_APPEND)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.warn("cannot write " + name, e);
		}
	}

	/**
	 * Returns "" when the file is missing or unreadable.
	 */
	public static String read(Context context, String name) {
		File file = new File(context.getFilesDir(), name);
		try (FileInputStream in = new FileInputStream(file)) {
			// The array is sized from the file's length at open; if fewer bytes arrive, the loop
			// stops at end of stream and only the bytes read are decoded.
			byte[] data = new byte[(int) file.length()];
			int size = 0;
			while (size < data.length) {
				int n = in.read(data, size, data.length - size);
				if (n == -1) {
					break;
				}
				size += n;
			}
			return new String(data, 0, size, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
