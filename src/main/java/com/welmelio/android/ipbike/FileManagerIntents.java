package com.welmelio.android.ipbike;

/**
 * Intent API for file managers using the OpenIntents actions.
 * 
 */
public final class FileManagerIntents {

	/**
	 * Activity Action: Pick a directory path.
	 */
	public static final String ACTION_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";

	/**
	 * Activity Action: Pick a file path.
	 */
	public static final String ACTION_PICK_FILE = "org.openintents.action.PICK_FILE";

	/*-
	 * Extras that can be passed to the file picker.
	 * 
	 * EXTRA_TITLE: A CharSequence dialog title.
	 * EXTRA_BUTTON_TEXT: A CharSequence that can be used as button text.
	 */
	public static final String EXTRA_TITLE = "org.openintents.extra.TITLE";
	/**
	 * These keys must match the OpenIntents strings exactly, or the picker ignores them and falls
	 * back to its own title and button text.
	 */
	public static final String EXTRA_BUTTON_TEXT = "org.openintents.extra.BUTTON_TEXT";

	/**
	 * This is to be used as a String.
	 */
	public static final String FILE_EXTENSION = "FILE_EXTENSION";
}
