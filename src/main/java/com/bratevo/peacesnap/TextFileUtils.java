package com.bratevo.peacesnap;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextFileUtils {
	private static final String TAG = "TextFileUtils";

	/**
	 * Returns the whole raw resource as one UTF-8 string, or an empty string when it cannot be read.
	 */
	public static String readRawTextFile(Context context, int resId) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			InputStream is = context.getResources().openRawResource(resId);
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				text.write(buffer, 0, bytesRead);
			}
			is.close();
		}
		catch (IOException ex) {
			Log.e(TAG, "Exception reading raw resource " + resId, ex);
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}
}
