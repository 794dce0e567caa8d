package com.welmelio.android.ipbike.display;

import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fonts a display item can use: the built-in families, then the font files of the system
 * font directory. A font file's typeface is only loaded when it is first used.
 */
public class FontListParser {
	private static final Logger Logger = LoggerFactory.getLogger(FontListParser.class);

	public static class SystemFont {
		public String name;
		public Typeface typeface;
		private File mFile;

		public SystemFont(String name, Typeface typeface) {
			this.name = name;
			this.typeface = typeface;
		}

		SystemFont(File file) {
			this.name = file.getName().substring(0, file.getName().lastIndexOf('.'));
			mFile = file;
		}

		public void loadTypeface() {
			if ((typeface == null) && (mFile != null)) {
				try {
					typeface = Typeface.createFromFile(mFile);
				} catch (RuntimeException e) {
					Logger.warn("loadTypeface failed for {}", mFile, e);
				}
			}
		}
	}

	/**
	 * Never throws: an unreadable font directory just leaves the built-in families.
	 */
	public static List<SystemFont> safelyGetSystemFonts() {
		List<SystemFont> fonts = new ArrayList<SystemFont>();
		fonts.add(new SystemFont("sans-serif", Typeface.SANS_SERIF));
		fonts.add(new SystemFont("serif", Typeface.SERIF));
		fonts.add(new SystemFont("monospace", Typeface.MONOSPACE));
		try {
			File[] files = new File("/system/fonts").listFiles();
			if (files != null) {
				Arrays.sort(files);
				for (File file : files) {
					if (file.getName().endsWith(".ttf") || file.getName().endsWith(".otf")) {
						fonts.add(new SystemFont(file));
					}
				}
			}
		} catch (SecurityException e) {
			Logger.warn("safelyGetSystemFonts", e);
		}
		return fonts;
	}
}
