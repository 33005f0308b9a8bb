/*
 * Stand-in for the support library's LinearLayoutManager (android.support.v7.widget): scrolls the
 * RecyclerView stand-in to a row and tells the first row that is wholly in view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		if (recyclerView != null && position >= 0 && position < recyclerView.getChildCount()) {
			// Moves scrollY, which the library's RecyclerView never changes.
			recyclerView.scrollTo(0, recyclerView.getChildAt(position).getTop());
		}
	}

	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) {
			return RecyclerView.NO_POSITION;
		}
		int top = recyclerView.getScrollY();
		int bottom = top + recyclerView.getHeight();
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View child = recyclerView.getChildAt(i);
			if (child.getTop() >= top && child.getBottom() <= bottom) {
				return i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
