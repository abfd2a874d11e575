package com.evnorex.smartbaby.view.swipelistview;

/**
 * Listener for SwipeListView
 */
public interface SwipeListViewListener {
	/**
	 * Called when open animation finishes
	 * 
	 * @param position
	 *            Position of the item
	 * @param toRight
	 *            If should be opened toward the right
	 */
	void onOpened(int position, boolean toRight);

	/**
	 * Called when close animation finishes
	 * 
	 * @param position
	 *            Position of the item
	 * @param fromRight
	 *            If open from right
	 */
	void onClosed(int position, boolean fromRight);

	/**
	 * Called when drag to open starts
	 * 
	 * @param position
	 *            Position of the item
	 * @param action
	 *            Current action
	 * @param right
	 *            True if right item
	 */
	void onStartOpen(int position, int action, boolean right);

	/**
	 * Called when drag to close starts
	 * 
	 * @param position
	 *            Position of the item
	 * @param right
	 *            True if right item
	 */
	void onStartClose(int position, boolean right);

	/**
	 * Called when click on the back view
	 * 
	 * @param position
	 *            Position of the item clicked
	 */
	void onClickBackView(int position);

	/**
	 * Called when click on the front view
	 * 
	 * @param position
	 *            Position of the item clicked
	 */
	void onClickFrontView(int position);

	/**
	 * Called when dismiss item
	 * 
	 * @param reverseSortedPositions
	 *            Positions to dismiss
	 */
	void onDismiss(int[] reverseSortedPositions);

	/**
	 * Called when item is being dragged
	 * 
	 * @param position
	 *            Position of the item
	 * @param x
	 *            Position x of the current item on the screen
	 */
	void onMove(int position, float x);

	/**
	 * Called when list changes
	 */
	void onListChanged();

	/**
	 * Asks for the swipe mode of an item
	 * 
	 * @param position
	 *            Position of the item
	 * @return swipe mode
	 */
	int onChangeSwipeMode(int position);
}
