/*
 * pauseScreen sets paused before it closes, so show's loop sees the flag and displays the screen
 * again with a new view, while a plain close ends the loop.
 */
package screens;

import core.Screen;

/**
 * A screen that a pause closes and that is then shown again with a fresh view.
 */
public abstract class ResumableScreen extends Screen
{
	private volatile boolean paused;

	public ResumableScreen(String id)
	{
		super(id);
	}

	public void pauseScreen()
	{
		paused = true;
		close();
	}

	public void show()
	{
		do
		{
			paused = false;
			super.show();
		}
		while (paused);
	}
}
