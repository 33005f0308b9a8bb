/*
 * Stand-in for the support library's RecyclerView (android.support.v7.widget): a vertical
 * LinearLayout that shows one row view per adapter item, built again on every data-set change.
 * Only the members the pages and PlaylistAdapter call.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class RecyclerView extends LinearLayout {

	public static final int NO_POSITION = -1;

	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/**
	 * The flag is ignored here, while the library's RecyclerView keeps it to skip relayout when
	 * items change.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		this.layoutManager = layoutManager;
		if (layoutManager != null) {
			layoutManager.recyclerView = this;
		}
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.recyclerView = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.recyclerView = this;
		}
		showRows();
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Builds a fresh holder and view for every item at once, with no recycling, unlike the
	 * library, which creates only rows in view and reuses them.
	 */
	@SuppressWarnings("unchecked")
	void showRows() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int position = 0; position < adapter.getItemCount(); position++) {
			ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
			holder.position = position;
			adapter.onBindViewHolder(holder, position);
			addView(holder.itemView);
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			if (recyclerView != null) {
				recyclerView.showRows();
			}
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
