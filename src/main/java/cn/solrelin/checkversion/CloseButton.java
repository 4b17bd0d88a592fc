package cn.solrelin.checkversion;

import android.content.Context;
import android.widget.Button;

/**
 * The button that closes the promotion overlay.
 */
public class CloseButton extends Button
{
	public CloseButton(Context context)
	{
		super(context);
		// A literal label rather than a string resource, so it reads "Close" in every locale.
		setText("Close");
	}
}
