package com.welmelio.android.ipbike.map;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The storage roots of the device, where map files may be found, and a write test for folders.
 */
public class IpStorageUtils {
	private static final Logger Logger = LoggerFactory.getLogger(IpStorageUtils.class);

	public static class StorageInfo {
		public final String path;
		public final boolean readonly;
		public final boolean removable;
		public final int number;

		public StorageInfo(String path, boolean readonly, boolean removable, int number) {
			this.path = path;
			this.readonly = readonly;
			this.removable = removable;
			this.number = number;
		}
	}

	/**
	 * The primary external storage first, then any secondary storage the system names in
	 * SECONDARY_STORAGE. The list may be added to.
	 */
	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		File primary = getStorage();
		if (primary != null) {
			boolean readonly = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			list.add(new StorageInfo(primary.getPath(), readonly, Environment.isExternalStorageRemovable(), 0));
		}
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			int number = 1;
			for (String path : secondary.split(File.pathSeparator)) {
				if ((path.length() > 0) && new File(path).exists()) {
					list.add(new StorageInfo(path, !new File(path).canWrite(), true, number++));
				}
			}
		}
		Logger.debug("getStorageList found {}", list.size());
		return list;
	}

	public static File getStorage() {
		return Environment.getExternalStorageDirectory();
	}

	/**
	 * True when a file can be made in the folder.
	 */
	public static boolean isWritable(File dir) {
		if ((dir == null) || !dir.isDirectory()) {
			return false;
		}
		try {
			File test = File.createTempFile("ipbike", null, dir);
			test.delete();
			return true;
		} catch (IOException e) {
			Logger.debug("isWritable false for {}", dir.getPath());
			return false;
		}
	}
}
