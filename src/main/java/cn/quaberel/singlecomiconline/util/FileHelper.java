/*
 * Static and instance helpers over java.io.File and Android Environment for deleting, measuring,
 * copying, moving and reading or writing files. The tree operations (delDir, getLength,
 * copyFilesTo, moveFilesTo) walk listFiles() and recurse into each subdirectory. Moving is built
 * from copying: moveFileTo copies one file and then deletes the source, and moveFilesTo does the
 * same for a whole tree. Text is converted with the platform default charset in both saveText and
 * readText.
 */
package cn.quaberel.singlecomiconline.util;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {

	/**
	 * 删除文件
	 */
	public static boolean delFile(File file) {
		// Directories are refused with false; anything else goes to File.delete, whose result is
		// returned.
		if (file.isDirectory()) {
			return false;
		} else
			return file.delete();
	}

	/**
	 * 删除文件夹
	 */
	public static boolean delDir(File file) {

		// A null, missing or plain-file argument gives false. Otherwise children are removed
		// depth-first so the directory is empty before its own delete; true is returned once the
		// walk ends, whatever each delete call reported.
		if (null != file && file.exists() && !file.isFile()) {
			for (File f : file.listFiles()) {
				if (f.isFile())
					f.delete();
				else if (f.isDirectory()) {
					delDir(f);
				}

			}
			file.delete();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获得文件或文件夹大小
	 */
	public static long getLength(File file) {
		// A file gives its own length, a directory gives the recursive sum of its files' lengths,
		// and null or missing gives 0. For example, a 100-byte file plus a subfolder holding a
		// 50-byte file gives 150.
		long len = 0l;
		if (null != file && file.exists()) {
			if (file.isFile()) {
				len = file.length();
			} else {
				for (File f : file.listFiles()) {
					if (f.isFile()) {
						len = len + f.length();
					} else if (f.isDirectory()) {
						len = len + getLength(f);
					}

				}

			}

		}
		return len;
	}


	/**
	 * SD card status
	 * 
	 * @return true if SDcard is correctly mounted to its location
	 */
	public boolean getExternalStorageState() {

		// Only the plain MEDIA_MOUNTED state counts, so storage mounted read-only gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * SDcard path
	 * 
	 * @return the SDcard directory
	 */
	public File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * @return the application's private files directory
	 */
	public File getFilesDir(Context context) {
		return context.getFilesDir();
	}

	public String getPath(File file) {
		return file.getPath();
	}

	public String getAbsoultePath(File file) {
		return file.getAbsolutePath();
	}

	public String getName(File file) {
		return file.getName();
	}

	/**
	 * create a new file
	 * 
	 * @return false when the file was not created
	 */
	public boolean createNewFile(File file) {

		try {
			// File.createNewFile also returns false when the file already exists; an IOException
			// is turned into false as well.
			return file.createNewFile();

		} catch (IOException e) {
			return false;
		}
	}

	public boolean isDirectory(File file) {
		return file.isDirectory();

	}

	public static boolean exists(String filePath) {
		return new File(filePath).exists();
	}

	public static void saveText(File file, String text) throws Exception {
		// The stream opens without append, so existing content is replaced, and try-with-resources
		// closes it even when the write throws.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(text.getBytes(), 0, text.getBytes().length);
		}
	}

	public static String readText(String filePath) {

		File file = new File(filePath);
		// The file is read in 1 KB chunks into memory and decoded at the end; a missing file or
		// read error returns null instead of throwing.
		try (FileInputStream fis = new FileInputStream(file)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];

			int len = 0;

			while ((len = fis.read(buffer)) > 0) {

				baos.write(buffer, 0, len);

			}

			String str = baos.toString();

			baos.close();

			return str;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return null;
	}

	public static boolean copyFileTo(File sourceFile, File targetFile)
			throws IOException {
		// Both sides must be non-directories; the target is created or truncated, and any I/O
		// error reaches the caller.
		if (sourceFile.isDirectory() || targetFile.isDirectory())
			return false;

		try (FileInputStream fi = new FileInputStream(sourceFile);
				FileOutputStream fo = new FileOutputStream(targetFile)) {
			int count = 0;
			byte[] b = new byte[1024];
			while ((count = fi.read(b)) != -1)
				fo.write(b, 0, count);
			fo.flush();
		}
		return true;
	}

	public static boolean copyFilesTo(File sourceFile, File targetFile)
			throws IOException {

		// The target directory chain is created first, and false comes only from that mkdirs
		// failing; each child is then copied under the same name, with subdirectories handled by
		// recursion.
		if (!targetFile.exists()) {
			if (!targetFile.mkdirs())
				return false;
		}

		File[] files = sourceFile.listFiles();

		for (int i = 0; i < files.length; i++) {

			if (files[i].isFile()) {

				File sourceF = files[i];

				// java.io.File normalises repeated separators, so the "//" join yields an ordinary
				// child path.
				File targetF = new File(targetFile.getPath() + "//"
						+ files[i].getName());
				copyFileTo(sourceF, targetF);
			} else if (files[i].isDirectory()) {
				File sourceF = files[i];

				File targetF = new File(targetFile.getPath() + "//"
						+ files[i].getName());
				copyFilesTo(sourceF, targetF);
			}

		}
		return true;
	}

	public static boolean moveFileTo(File sourceFile, File targetFile)
			throws IOException {

		// The source is deleted only after the copy returns true; if copying throws, the source is
		// left in place.
		if (!copyFileTo(sourceFile, targetFile))
			return false;
		else
			delFile(sourceFile);
		return true;
	}

	public static boolean moveFilesTo(File sourceFile, File targetFile)
			throws IOException {

		// Mirrors copyFilesTo, but each file is moved and each subdirectory is removed with delDir
		// after its contents move; sourceFile itself is left in place.
		if (!targetFile.exists()) {
			if (!targetFile.mkdirs())
				return false;
		}

		File[] files = sourceFile.listFiles();

		for (int i = 0; i < files.length; i++) {

			if (files[i].isFile()) {

				File sourceF = files[i];

				File targetF = new File(targetFile.getPath() + "//"
						+ files[i].getName());
				moveFileTo(sourceF, targetF);
				delFile(files[i]);
			} else if (files[i].isDirectory()) {
				File sourceF = files[i];

				File targetF = new File(targetFile.getPath() + "//"
						+ files[i].getName());
				moveFilesTo(sourceF, targetF);
				delDir(files[i]);
			}

		}
		return true;
	}

}
