/*
 * Stacks the default message view above an OK button; a click on the button closes the screen and
 * releases the thread blocked in show.
 */
package screens;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import core.Screen;

/**
 * A message with an OK button that closes it.
 */
public class Notice extends Screen implements View.OnClickListener
{
	public Notice(String id)
	{
		super(id);
	}

	protected View createView(Context ctx)
	{
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(super.createView(ctx));
		Button ok = new Button(ctx);
		ok.setText("OK");
		ok.setOnClickListener(this);
		layout.addView(ok);
		return layout;
	}

	public void onClick(View v)
	{
		close();
	}
}
