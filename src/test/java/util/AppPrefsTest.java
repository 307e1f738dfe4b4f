package util;

import static org.junit.Assert.assertEquals;

import java.awt.Point;

import org.junit.Test;

/** The window position kept in the preferences (stored under target/ by the test run). */
public class AppPrefsTest
{
	@Test
	public void windowPositionKeepsItsSign()
	{
		AppPrefs prefs = new AppPrefs();
		prefs.setPref(AppPrefs.APP_LOC_key, new Point(-300, -20));
		assertEquals(new Point(-300, -20), prefs.getPref(AppPrefs.APP_LOC_key));
	}
}
