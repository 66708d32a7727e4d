/*
 * Loads files bundled in the app's assets by name. getTxt joins the lines with no line breaks and,
 * on any error, returns what it read so far, often an empty string. getImage returns the decoded
 * bitmap, or null when the file cannot be opened.
 */
package cn.quaberel.singlecomiconline.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Assets {

	public static String getTxt(Context context, String fileName) {
		String result = "";
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(context.getResources().getAssets().open(fileName)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				result += line;
			}

		} catch (Exception e) {
		}
		return result;
	}

	public static Bitmap getImage(Context context, String fileName) {
		Bitmap bitmap = null;
		try {
			AssetManager am = context.getAssets();
			InputStream is = am.open(fileName);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
		}
		return bitmap;
	}
}
