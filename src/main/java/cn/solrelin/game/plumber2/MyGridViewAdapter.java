/*
 * Turns an array of drawable resources into grid cells, one square image per entry. The item is
 * the resource and the id is the position. The array is held, not copied, so writing into it
 * changes the board once the adapter is notified.
 */
package cn.solrelin.game.plumber2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The 40 cells of the 8 x 5 board: cell i is a 50dp square ImageView showing images[i].
 */
public class MyGridViewAdapter extends BaseAdapter {
	private Context context;
	private int[] images;

	public MyGridViewAdapter(Context context, int[] images) {
		this.context = context;
		this.images = images;
	}

	public int getCount() {
		return images.length;
	}

	public Object getItem(int position) {
		return images[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(context);
		// Converts 50 dp to pixels, truncating the result: at density 1.5 the side is 75 px.
		// FIT_XY stretches each image to fill that square.
		int size = (int) (50 * context.getResources().getDisplayMetrics().density);
		imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setImageResource(images[position]);
		return imageView;
	}
}
