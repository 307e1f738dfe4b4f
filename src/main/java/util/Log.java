/*
 * Prints a message only when its level is at or below the shared threshold Level; errors and
 * warnings go to stderr, and everything else goes to stdout.
 */
package util;

public class Log {
	public static final int ERR_LEVEL = 0;
	public static final int WRN_LEVEL = 1;
	public static final int NTC_LEVEL = 2;
	public static final int INF_LEVEL = 3;
	public static final int DBG_LEVEL = 4;

	public static int Level = ERR_LEVEL;

	public static void Log(int level, String msg) {
		if (Level >= level)
			if (level <= WRN_LEVEL)
				System.err.println(msg);
			else
				System.out.println(msg);
	}
}
