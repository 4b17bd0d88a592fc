/*
 * Draws a see-through button over a promotion WebView and tints it while a finger presses inside
 * its bounds. Touch handling then passes to the normal Button logic, so click listeners still
 * fire.
 */
package cn.solrelin.checkversion;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.Button;

public class FrontButton extends Button
{
	/**
	 * Cached in onLayout for the bounds test on ACTION_MOVE.
	 */
	private int MEASURE_HEIGHT;
	private int MEASURE_WIDTH;
	
	public FrontButton(Context context)
	{
		super(context);
		// 0xFFFFFF has zero alpha, so the button starts fully transparent.
		setBackgroundColor(0xFFFFFF);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
		MEASURE_HEIGHT=this.getHeight();
		MEASURE_WIDTH=this.getWidth();
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			setBackgroundColor(0x60FCDE7E);
		} else if(event.getAction()==MotionEvent.ACTION_UP||event.getAction()==MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
		} else if(event.getAction()==MotionEvent.ACTION_MOVE) {
			float fX = event.getX();
			float fY = event.getY();
			// Keeps the tint only while the finger stays strictly inside the button. Edges count
			// as outside.
			if (fX < MEASURE_WIDTH && fX >0 && fY < MEASURE_HEIGHT && fY > 0)
			{
				setBackgroundColor(0x60FCDE7E);
			} else {
				setBackgroundColor(Color.TRANSPARENT);
			}
		}
		// Delegating lets Button deliver the click to its listener.
		return super.onTouchEvent(event);
	}
}
