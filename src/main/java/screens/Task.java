/*
 * Displays the view and returns without waiting, then starts the service task named by the screen
 * id; on success emmFileType becomes 02 for mode 01, else 03.
 */
package screens;

import core.Screen;
import core.Session;
import core.Settings;
import waon.app.App;

/**
 * Shows its message while the chip session runs the task, without waiting for input.
 */
public class Task extends Screen
{
	public Task(String id)
	{
		super(id);
	}

	public void show()
	{
		display();
		if (App.getFscService().start(screenId))
		{
			Settings.emmFileType = "01".equals(Session.mode) ? "02" : "03";
		}
	}
}
