package cn.solrelin.game.plumber2;

import android.view.View;
import android.view.ViewGroup;

/** Looks up what the screen shows by the class of the view, for views that have no id. */
final class Views {
	private Views() {
	}

	/**
	 * Searches depth first, the view itself included, and returns the first match or null.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
