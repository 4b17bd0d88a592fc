package cn.solrelin.game.plumber2;

/**
 * Callback raised by ScrollLayout when the visible page changes.
 */
public interface OnItemSelectedListener {

	/**
	 * 选中myScrollViewgroup其中的一个时回调
	 * 
	 * @param position
	 *            : 当前的pageIndex
	 */
	void onItemSelected(int position);
}
