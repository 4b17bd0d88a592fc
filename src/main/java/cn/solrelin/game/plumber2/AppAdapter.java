/*
 * Shows one page of a shared list of level maps in a grid. The page number given to the
 * constructor becomes an offset into the list, and count, item, id and view all index from that
 * offset. A page therefore holds at most sixteen entries, and each entry's id is its place in the
 * whole list, not its place on the page.
 */
package cn.solrelin.game.plumber2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * One page of MenuActivity's levels: the items from page * 16 on, at most 16, each a menuitem
 * with the map's "ivMenuItem" image and "tvMenuItem" text.
 */
public class AppAdapter extends BaseAdapter {
	private static final int APP_PAGE_SIZE = 16;
	private Context context;
	private List<HashMap<String, Object>> list;
	private int start;

	public AppAdapter(Context context, List<HashMap<String, Object>> list, int page) {
		this.context = context;
		this.list = list;
		this.start = page * APP_PAGE_SIZE;
	}

	public int getCount() {
		// The last page shows only what remains: with 20 items, page 1 starts at 16 and counts
		// min(16, 20 - 16) = 4.
		return Math.min(APP_PAGE_SIZE, list.size() - start);
	}

	public Object getItem(int position) {
		return list.get(start + position);
	}

	public long getItemId(int position) {
		return start + position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> map = list.get(start + position);
		// A new view is inflated on every call and convertView is never reused. The map must hold
		// an Integer resource under "ivMenuItem" and a String under "tvMenuItem", or the casts
		// throw.
		View view = LayoutInflater.from(context).inflate(R.layout.menuitem, parent, false);
		((ImageView) view.findViewById(R.id.ivMenuItem))
				.setImageResource((Integer) map.get("ivMenuItem"));
		((TextView) view.findViewById(R.id.tvMenuItem)).setText((String) map.get("tvMenuItem"));
		return view;
	}
}
