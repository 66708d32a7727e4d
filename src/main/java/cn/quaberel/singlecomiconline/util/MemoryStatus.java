/*
 * Reports total and free bytes for the internal data partition and for primary external storage,
 * each as StatFs block count times block size. The external readers return -1 when the storage is
 * removed and 0 in any other unmounted state. fileSize turns a byte count into a truncated KB or
 * MB string.
 */
package cn.quaberel.singlecomiconline.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemoryStatus {

	// 手机内存总大小
	public static long getTotalInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// The int block figures are stored as longs, so the product is computed in long: 4096-byte
		// blocks times 1,000,000 blocks gives 4,096,000,000 bytes without int overflow.
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();

		return totalBlocks * blockSize;
	}

	// 手机内存可用大小
	public static long getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		// Available blocks count only what apps may use, which can be less than the free total.
		long availableBlocks = stat.getAvailableBlocks();

		return availableBlocks * blockSize;
	}

	// 手机外部内存总大小
	public static long getTotalExternalMemorySize() {
		long totalBlocks = 0l;

		// This yields three outcomes: mounted gives the byte total, removed gives -1, and any
		// other state falls through to 0.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			totalBlocks = stat.getBlockCount();
			return totalBlocks * blockSize;
		} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
			return -1;

		return totalBlocks;
	}

	// 手机外部内存可用大小
	public static long getAvailableExternalMemorySize() {
		long availableBlocks = 0l;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			availableBlocks = stat.getAvailableBlocks();

			return availableBlocks * blockSize;
		} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED))
			return -1;
		return availableBlocks;
	}

	// 大小换算 将b,转换成kb，mb
	public static String fileSize(long size) {
		// Integer division truncates and MB is the largest unit. For example, 500 gives "500",
		// 1536 gives "1KB", and 3,145,728 gives "3MB".
		String showUnitSize = "";
		if (size >= 1024) {
			showUnitSize = "KB";
			size /= 1024;
			if (size >= 1024) {
				showUnitSize = "MB";
				size /= 1024;
			}
		}
		return size + showUnitSize;
	}


}
