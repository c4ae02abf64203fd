/*
 * Shows a sectioned data source in a ListView by flattening sections into positions, where each
 * section takes one header position followed by its rows. Each constructor installs an
 * FMBaseAdapter whose counts and index mapping ask dataSource afresh on every call, and whose
 * getView returns a section view for row -1 or an item view otherwise. Clicks run through the
 * listener set in init, which drops header-view offsets and hands delegate the FMIndexPath. After
 * the data changes, setDataSource or reloadData has to be called so the list queries the counts
 * again.
 */
package com.galrevan.android.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class FMListView extends ListView {
	/**
	 * Receives the tapped view and its index path; a tap on a section header arrives with row -1.
	 */
	public interface Delegate {
		abstract void didSelectRowAtIndexPath(View target, FMIndexPath indexPath);
	}

	/**
	 * Supplies counts and views; a section count of 0 means one flat list made of the rows of
	 * section 0, with no header positions.
	 */
	public interface DataSource {
		abstract int numberOfSectionsInListView(FMBaseAdapter listView);
		abstract int numberOfRowsInSection(FMBaseAdapter listView, int section);
		abstract View getItemView(FMListView listView, View itemView, FMIndexPath indexPath);
		abstract View getSectionView(FMListView listView, View itemView, int section);
	}

	/**
	 * Built in the constructor and reattached whenever a header or footer view is added.
	 */
	public FMBaseAdapter adapter = null;
	public Delegate delegate = null;
	public DataSource dataSource = null;

	public FMListView(Context context) {
		super(context);
		this.adapter = new FMBaseAdapter() {
			private int _count = 0;

			@Override
			public int getCount() {
				// With no data source the list has no positions.
				if (dataSource == null) return 0;
				if (dataSource.numberOfSectionsInListView(this) == 0) {
					this._count = dataSource.numberOfRowsInSection(this, 0);
					return this._count;
				}

				int count = 0;
				// One extra position per section for its header: sections of 2 and 3 rows give
				// (2+1)+(3+1) = 7.
				for (int i=0; i<dataSource.numberOfSectionsInListView(this); i++) {
					count += dataSource.numberOfRowsInSection(this, i) + 1;
				}

				this._count = count;
				return count;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FMIndexPath indexPath = this.indexPathForPosition(position);
				// Row -1 is the header marker set by indexPathForPosition; parent is cast to
				// FMListView, so the adapter expects to be attached to this list.
				if (indexPath.row < 0) {
					return dataSource.getSectionView((FMListView) parent, convertView, indexPath.section);
				}  else {
					return dataSource.getItemView((FMListView) parent, convertView, indexPath);
				}
			}

			@Override
			public FMIndexPath indexPathForPosition(int position) {
				// Walks the sections, subtracting each header plus its rows until the position
				// falls inside one. With sections of 2 and 3 rows, position 4 becomes 4-3 = 1
				// after section 0 and lands in section 1 as row 0, while position 3 reaches 0 and
				// is the header of section 1.
				int numberOfSection = dataSource.numberOfSectionsInListView(this);
				if (numberOfSection == 0) return FMIndexPath.instance(0, position);

				int i = 0;
				for (; i<numberOfSection; i++) {
					int num = dataSource.numberOfRowsInSection(this, i);
					if (position == 0) return FMIndexPath.instance(i, -1);

					// An empty section still owns its header position but never holds a row.
					if (position != 0 && num != 0 && position < num+1) {
						position = position-1;
						return FMIndexPath.instance(i, position);
					}
					position = position-(num+1);
				}

				// A position beyond the last section yields null.
				return null;
			}
		};
		this.setAdapter(this.adapter);

		this.init();
	}

	@Override
	public void addHeaderView(View v) {
		// The adapter is detached before the header is added and set again afterwards, so the
		// header goes in while no adapter is attached and the list is rebuilt around the same
		// adapter.
		if (this.getAdapter() != null) {
			this.setAdapter(null);
		}

		super.addHeaderView(v);
		this.setAdapter(this.adapter);
	}

	@Override
	public void addFooterView(View v) {
		// Same detach-and-reattach order as addHeaderView.
		if (this.getAdapter() != null) {
			this.setAdapter(null);
		}

		super.addFooterView(v);
		this.setAdapter(this.adapter);
	}

	public FMListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Builds the same sectioned adapter as the one-argument constructor.
		this.adapter = new FMBaseAdapter() {
			private int _count = 0;

			@Override
			public int getCount() {
				if (dataSource == null) return 0;
				if (dataSource.numberOfSectionsInListView(this) == 0) {
					this._count = dataSource.numberOfRowsInSection(this, 0);
					return this._count;
				}

				int count = 0;
				for (int i=0; i<dataSource.numberOfSectionsInListView(this); i++) {
					count += dataSource.numberOfRowsInSection(this, i) + 1;
				}

				this._count = count;
				return count;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FMIndexPath indexPath = this.indexPathForPosition(position);
				if (indexPath.row < 0) {
					return dataSource.getSectionView((FMListView) parent, convertView, indexPath.section);
				}  else {
					return dataSource.getItemView((FMListView) parent, convertView, indexPath);
				}
			}

			@Override
			public FMIndexPath indexPathForPosition(int position) {
				int numberOfSection = dataSource.numberOfSectionsInListView(this);
				if (numberOfSection == 0) return FMIndexPath.instance(0, position);

				int i = 0;
				for (; i<numberOfSection; i++) {
					int num = dataSource.numberOfRowsInSection(this, i);
					if (position == 0) return FMIndexPath.instance(i, -1);

					if (position != 0 && num != 0 && position < num+1) {
						position = position-1;
						return FMIndexPath.instance(i, position);
					}
					position = position-(num+1);
				}

				return null;
			}
		};
		this.setAdapter(this.adapter);

		this.init();
	}

	public FMListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.adapter = new FMBaseAdapter() {
			private int _count = 0;

			@Override
			public int getCount() {
				if (dataSource == null) return 0;
				if (dataSource.numberOfSectionsInListView(this) == 0) {
					this._count = dataSource.numberOfRowsInSection(this, 0);
					return this._count;
				}

				int count = 0;
				for (int i=0; i<dataSource.numberOfSectionsInListView(this); i++) {
					count += dataSource.numberOfRowsInSection(this, i) + 1;
				}

				this._count = count;
				return count;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FMIndexPath indexPath = this.indexPathForPosition(position);
				if (indexPath.row < 0) {
					return dataSource.getSectionView((FMListView) parent, convertView, indexPath.section);
				}  else {
					return dataSource.getItemView((FMListView) parent, convertView, indexPath);
				}
			}

			@Override
			public FMIndexPath indexPathForPosition(int position) {
				int numberOfSection = dataSource.numberOfSectionsInListView(this);
				if (numberOfSection == 0) return FMIndexPath.instance(0, position);

				int i = 0;
				for (; i<numberOfSection; i++) {
					int num = dataSource.numberOfRowsInSection(this, i);
					if (position == 0) return FMIndexPath.instance(i, -1);

					if (position != 0 && num != 0 && position < num+1) {
						position = position-1;
						return FMIndexPath.instance(i, position);
					}
					position = position-(num+1);
				}

				return null;
			}
		};
		this.setAdapter(this.adapter);

		this.init();
	}

	private void init() {
		// With no delegate, taps are ignored.
		this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (delegate == null) return;

				// Header views shift click positions; taps on header and footer views are no rows.
				position -= getHeaderViewsCount();
				if (position < 0 || position >= adapter.getCount()) return;
				delegate.didSelectRowAtIndexPath(v, adapter.indexPathForPosition(position));
			}
		});
	}

	/**
	 * Replacing the source notifies the adapter, so counts and views are queried from the new one.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;

		this.adapter.notifyDataSetChanged();
	}

	public void reloadData() {
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * BaseAdapter plus the position-to-index-path mapping that the click listener also uses.
	 */
	public abstract class FMBaseAdapter extends BaseAdapter {
		public abstract FMIndexPath indexPathForPosition(int position);
	}
}
