/*
 * Keeps the main window position and the last load and save folders in the current user's Java
 * Preferences node. getPref and setPref take one of the int *_key constants, which also indexes
 * pref_key to get the stored name. The position is stored as four bytes, and the paths are stored
 * as strings. setPref marks the object as changed, and flush writes to the backing store only
 * after at least one setPref has succeeded.
 */
package util;

import java.awt.Point;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class AppPrefs {
	public static final int APP_LOC_key = 0;
	public static final int LOAD_PATH_key = 1;
	public static final int SAVE_PATH_key = 2;

	private static final String prefName = "/com/gofrontrow/fenranor";
	/**
	 * Entries must stay in the same order as the *_key constants, because getPref and setPref use
	 * the key directly as the index.
	 */
	private static final String[] pref_key = { "APP_LOC", "LOAD_PATH",
			"SAVE_PATH", "IMAGE_PATH" };
	private static final byte[] default_APP_LOC = null;
	private static final String default_LOAD_PATH = null;
	private static final String default_SAVE_PATH = null;

	private Preferences prefs;

	private boolean prefsChanged = false;

	public AppPrefs() {
		this.prefs = Preferences.userRoot().node(prefName);
	}

	/**
	 * Returns a Point or a String, or null for an unknown key or when no position is stored; the
	 * path keys fall back to the user's home folder.
	 */
	public Object getPref(int key) {
		Object value = null;
		byte[] byteArray;

		switch (key) {
		case (APP_LOC_key):
			byteArray = prefs.getByteArray(pref_key[key], default_APP_LOC);
			if (byteArray != null) {
				// Reads two big-endian signed 16-bit values, so a stored array must have at least
				// 4 bytes, and a position left of or above the main screen stays negative.
				int x = ((0x0ff & byteArray[0]) << 8) | (0x0ff & byteArray[1]);
				int y = ((0x0ff & byteArray[2]) << 8) | (0x0ff & byteArray[3]);
				// The short cast restores the sign, so stored bytes FF F6 00 64 give x = 0xFFF6 →
				// -10 and y = 100.
				value = new Point((short) x, (short) y);
			}
			break;
		case (LOAD_PATH_key):
			value = prefs.get(pref_key[key], default_LOAD_PATH);
			if (value == null)
				value = System.getProperty("user.home");
			break;
		case (SAVE_PATH_key):
			value = prefs.get(pref_key[key], default_SAVE_PATH);
			if (value == null)
				value = System.getProperty("user.home");
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * Returns false for an unknown key, for null, or for a value of the wrong type.
	 */
	public boolean setPref(int key, Object value) {
		byte[] byteArray;
		boolean done = false;

		switch (key) {
		case (APP_LOC_key):
			if (value != null && value instanceof Point) {
				Point point = (Point) value;
				byteArray = new byte[4];
				// Only the low 16 bits of each coordinate are kept, which matches how getPref
				// reads them back.
				byteArray[0] = (byte) ((point.x >> 8) & 0x0ff);
				byteArray[1] = (byte) ((point.x) & 0x0ff);
				byteArray[2] = (byte) ((point.y >> 8) & 0x0ff);
				byteArray[3] = (byte) ((point.y) & 0x0ff);
				prefs.putByteArray(pref_key[key], byteArray);
				done = true;
			}
			break;
		case (LOAD_PATH_key):
			if (value != null && value instanceof String) {
				String text = (String) value;
				prefs.put(pref_key[key], text);
				done = true;
				// The first folder that is chosen also seeds the other path while that path is
				// still unset.
				if (prefs.get(pref_key[SAVE_PATH_key], default_SAVE_PATH) == null)
					prefs.put(pref_key[SAVE_PATH_key], text);
			}
			break;
		case (SAVE_PATH_key):
			if (value != null && value instanceof String) {
				String text = (String) value;
				prefs.put(pref_key[key], text);
				done = true;
				if (prefs.get(pref_key[LOAD_PATH_key], default_LOAD_PATH) == null)
					prefs.put(pref_key[LOAD_PATH_key], text);
			}
			break;
		default:
			return false;
		}
		if (done)
			this.prefsChanged = true;

		return done;
	}

	public void flush() {
		// A failed flush is only logged, and prefsChanged stays true, so a later call tries again.
		if (prefsChanged) {
			try {
				prefs.flush();
			} catch (BackingStoreException e) {
				Log.Log(Log.ERR_LEVEL, "Error saving pref");
			}
		}
	}

}
