/*
 * Records the wall-clock time of the last pause; reset sets it back to zero.
 */
package core;

/**
 * Remembers when the app was last paused.
 */
public class Lifecycle
{
	public static long lastPause;

	public static void pause()
	{
		lastPause = System.currentTimeMillis();
	}

	public static void reset()
	{
		lastPause = 0;
	}
}
