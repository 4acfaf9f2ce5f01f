/*
 * Builds a settings screen out of sections of typed rows and shows them in one RecyclerView. The
 * activity holds the ordered sections, and its inner adapter flattens the visible rows of the
 * visible sections into adapter positions. The adapter maps each row's string type to an integer
 * view type through a sorted list it builds lazily. It creates and binds title rows itself and
 * hands every other row to the data source, while selections are routed to the delegate. Call
 * reloadAdapter after adding row types so that the type list is rebuilt.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

public class PLSettingsActivity extends PLRecyclerViewActivity
{
	protected PLSettingsAdapter mAdapter;
	private List<PLSettingsSection> mSections;
	private PLSettingsDataSource mDataSource;
	private PLSettingsDelegate mDelegate;
	
	public void addSection(PLSettingsSection section)
	{
		mSections.add(section);
	}
	
	public void clear()
	{
		mSections.clear();
	}
	
	public PLSettingsSection getSection(int position)
	{
		return mSections.get(position);
	}
	
	public List<PLSettingsSection> getSections()
	{
		return mSections;
	}
	
	public void notifyDataSetChanged()
	{
		mAdapter.notifyDataSetChanged();
	}
	
	public int numSections()
	{
		return mSections.size();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		// The section list is created only here, after the superclass has inflated the layout, so
		// sections can be added only once onCreate has run.
		mSections = new ArrayList<>();
		
		mAdapter = new PLSettingsAdapter();
		listView.setAdapter(mAdapter);
		// This replaces the activity as the listener set by the superclass, so selections reach
		// the adapter's onItemSelected. That method forwards title rows too and skips only null
		// rows.
		listView.setOnItemSelectedListener(mAdapter);
	}
	
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder itemView, int index, long rowID)
	{
		PLSettingsRow row = mAdapter.getRow(index);
		
		if (!row.isTitleRow() && mDelegate != null)
		{
			mDelegate.rowSelected(row, index);
		}
	}
	
	/**
	 * Dropping the cached type list makes the next getItemViewType rebuild it from the current
	 * sections. Without this, a row type that appeared after the first build is not found by
	 * indexOf, which returns -1.
	 */
	public void reloadAdapter()
	{
		mAdapter.clearViewTypes();
		notifyDataSetChanged();
	}
	
	public PLSettingsRow rowWithID(String rowID)
	{
		for (PLSettingsSection section : mSections)
		{
			PLSettingsRow row = section.rowWithID(rowID);
			if (row != null)
			{
				return row;
			}
		}
		
		return null;
	}
	
	public void setDataSource(PLSettingsDataSource dataSource)
	{
		mDataSource = dataSource;
	}
	
	public void setDelegate(PLSettingsDelegate delegate)
	{
		mDelegate = delegate;
	}
	
	public interface PLSettingsDataSource
	{
		void onBindViewHolder(PLSettingsRow row, int settingsPosition, RecyclerView.ViewHolder holder);
		RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, String viewType);
	}
	
	public interface PLSettingsDelegate
	{
		void rowSelected(PLSettingsRow row, int settingsPosition);
	}
	
	/**
	 * Ignores the inherited rows list and overrides the count and row lookup to read straight from
	 * the activity's sections.
	 */
	public class PLSettingsAdapter
		extends PLRecyclerViewAdapter<PLSettingsRow, RecyclerView.ViewHolder>
		implements OnRecyclerViewItemSelectedListener
	{
		/**
		 * Sorted, distinct row types across all sections; a type's index is its integer view type.
		 * For example, {"TITLE", "SWITCH", "LOADING"} becomes [LOADING, SWITCH, TITLE], so TITLE
		 * maps to 2.
		 */
		private List<String> viewTypes;
		
		public void clearViewTypes()
		{
			viewTypes = null;
		}
		
		@Override
		public int getItemCount()
		{
			// Hidden sections and hidden rows add nothing, matching what getRow can reach.
			int total = 0;
			for (PLSettingsSection section : mSections)
			{
				total += section.getVisibleCount();
			}
			
			return total;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			// RecyclerView asks for the view type before creating a holder, so this call also
			// builds the list that onCreateViewHolder indexes into.
			updateRowTypes();
			
			PLSettingsRow row = getRow(position);
			
			return row != null ? viewTypes.indexOf(row.type) : 0;
		}
	
		@Override
		public PLSettingsRow getRow(int position)
		{
			// Subtracts each section's visible count until one section holds the position. With
			// sections of 3 and 2 visible rows, position 4 misses the first section, becomes 1,
			// and returns the second section's second visible row. Past the end, it returns null.
			int positionInSection = position;
			
			for (PLSettingsSection section : mSections)
			{
				PLSettingsRow row = section.getVisibleRow(positionInSection);
				if (row != null)
				{
					return row;
				}
				else
				{
					positionInSection -= section.getVisibleCount();
				}
			}
	
			return null;
		}
	
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			PLSettingsRow row = getRow(position);
			
			// The cast needs the inflated header layout's root to be a TextView and the title
			// row's data to be a String.
			if (row.isTitleRow())
			{
				((TextView)holder.itemView).setText((String)row.data);
			}
			else if (mDataSource != null)
			{
				// The position passed on is the flattened adapter position, not the index inside
				// the section.
				mDataSource.onBindViewHolder(row, position, holder);
			}
		}
	
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// viewType is an index produced by getItemViewType from the same cached list.
			String stringViewType = viewTypes.get(viewType);
			if (PLSettingsRow.TITLE_TYPE.equals(stringViewType))
			{
				return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_header, parent, false))
				{
					@Override
					public boolean shouldDecorate()
					{
						return false;
					}
				};
			}
			else
			{
				// Non-title rows need a data source; without one, no holder is produced.
				return mDataSource != null ? mDataSource.onCreateViewHolder(parent, stringViewType) : null;
			}
		}
		
		@Override
		public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder itemView, int index, long rowID)
		{
			PLSettingsRow row = getRow(index);
			
			if (row != null && mDelegate != null)
			{
				mDelegate.rowSelected(row, index);
			}
		}
		
		/**
		 * The TreeSet both deduplicates and sorts, so the numbering depends only on which types
		 * exist, not on section order.
		 */
		private void updateRowTypes()
		{
			if (viewTypes == null)
			{
				viewTypes = new ArrayList<>();
				Set<String> types = new TreeSet<>();
				for (PLSettingsSection section : mSections)
				{
					types.addAll(section.rowTypes());
				}
				viewTypes.addAll(types);
			}
		}
	}
	
	/**
	 * The type string selects the view. For title, loading and no-data rows, data carries the
	 * display text.
	 */
	public static class PLSettingsRow
	{
		public final String type;
		public Object data;
		public String rowID;
		public int itemID = 0;
		private boolean visible = true;
		
		public PLSettingsRow(String type)
		{
			this(type, null);
		}
		
		public PLSettingsRow(String type, Object data)
		{
			this(type, data, null);
		}
		
		public PLSettingsRow(String type, Object data, String rowID)
		{
			this(type, data, rowID, true);
		}
		
		public PLSettingsRow(String type, Object data, String rowID, boolean visible)
		{
			this(type, data, rowID, visible, 0);
		}
		
		public PLSettingsRow(String type, Object data, String rowID, boolean visible, int itemID)
		{
			this.type = type;
			this.data = data;
			this.rowID = rowID;
			this.visible = visible;
			this.itemID = itemID;
		}
		
		public boolean isLoadingRow()
		{
			return LOADING_TYPE.equals( type );
		}
		public boolean isNoDataRow()
		{
			return NO_DATA_TYPE.equals( type );
		}
		public boolean isTitleRow()
		{
			return TITLE_TYPE.equals( type );
		}
		
		public boolean isVisible()
		{
			return visible;
		}
		
		public void setVisible( boolean show )
		{
			visible = show;
		}
		
		public static PLSettingsRow loadingRowWithText( String text )
		{
			return new PLSettingsRow( LOADING_TYPE, text );
		}
		
		public static PLSettingsRow noDataRowWithText( String text )
		{
			return new PLSettingsRow( NO_DATA_TYPE, text );
		}
		/**
		 * Returns null when PLUtil.validateString rejects the text, which lets a section
		 * constructor skip its title.
		 */
		public static PLSettingsRow titleRow( String text )
		{
			return PLUtil.validateString( text ) ? new PLSettingsRow( TITLE_TYPE, text ) : null;
		}
		
		// Constants...
		public static final String LOADING_TYPE = "LOADING";
		public static final String NO_DATA_TYPE = "NO_DATA";
		public static final String TITLE_TYPE = "TITLE";
	}
	
	/**
	 * A section's title row, when present, sits at index 0. getTitle, setTitle and hasTitle look
	 * only there.
	 */
	public static class PLSettingsSection
	{
		public final List<PLSettingsRow> rows;
		private boolean visible = true;
		
		public PLSettingsSection(String sectionTitle)
		{
			rows = new ArrayList<>();
			
			PLSettingsRow titleRow = PLSettingsRow.titleRow(sectionTitle);
			if ((titleRow != null))
			{
				rows.add(titleRow);
			}
		}
		
		public PLSettingsSection(String sectionTitle, List<PLSettingsRow> defaultRows)
		{
			this(sectionTitle);
			
			rows.addAll(defaultRows);
		}
		
		public void clear()
		{
			rows.clear();
		}
		
		/**
		 * Indexes the raw row list, ignoring visibility.
		 */
		public PLSettingsRow getAnyRow(int position)
		{
			return rows.get(position);
		}
		
		public String getTitle()
		{
			if (!rows.isEmpty())
			{
				PLSettingsRow row = rows.get(0);
				if ( row.isTitleRow() )
				{
					return (String)row.data;
				}
			}
			
			return null;
		}
		
		public void setTitle(String title)
		{
			if (!rows.isEmpty())
			{
				PLSettingsRow row = rows.get(0);
				if (row.isTitleRow())
				{
					row.data = title;
				}
			}
		}
		
		/**
		 * A hidden section counts 0 no matter what its rows' own flags say.
		 */
		public int getVisibleCount()
		{
			int total = 0;
			
			if (visible)
			{
				for (PLSettingsRow row : rows)
				{
					if (row.isVisible())
					{
						total++;
					}
				}
			}
			
			return total;
		}
		
		public PLSettingsRow getVisibleRow(int position)
		{
			// A hidden section has no visible rows, matching getVisibleCount()...
			if (!visible)
			{
				return null;
			}
			
			// Starts at -1 so that the first visible row becomes 0. For rows [title shown, A
			// hidden, B shown], position 1 returns B.
			int visiblePosition = -1;
			
			for (PLSettingsRow row : rows)
			{
				if (row.isVisible())
				{
					visiblePosition++;
				}
				else
				{
					continue;
				}
				
				if (visiblePosition == position)
				{
					return row;
				}
			}
			
			return null;
		}
		
		public boolean hasTitle()
		{
			if (!rows.isEmpty())
			{
				PLSettingsRow row = rows.get(0);
				return row.isTitleRow();
			}
			
			return false;
		}
		
		public boolean isVisible()
		{
			return visible;
		}
		
		public void setVisible(boolean show)
		{
			visible = show;
		}
		
		/**
		 * Includes hidden rows, so their types are already numbered when those rows are shown
		 * later.
		 */
		public Set<String> rowTypes()
		{
			Set<String> ret = new HashSet<>();
			for (PLSettingsRow row : rows)
			{
				ret.add(row.type);
			}
			return ret;
		}
		
		/**
		 * Returns the first row with a matching id; a null id matches nothing.
		 */
		public PLSettingsRow rowWithID(String rowID)
		{
			if (rowID != null)
			{
				for (PLSettingsRow row : rows)
				{
					if (rowID.equals(row.rowID))
					{
						return row;
					}
				}
			}
			
			return null;
		}
		
		public static PLSettingsSection loadingSectionWithText(String text)
		{
			// A null title adds no title row, so the section holds only the loading row.
			PLSettingsSection section = new PLSettingsSection(null);
		    section.rows.add(PLSettingsRow.loadingRowWithText(text));
		    
		    return section;
		}
		public static PLSettingsSection noDataSectionWithText(String text)
		{
			// As with the loading section, a null title leaves the no-data row as the section's
			// only row.
			PLSettingsSection section = new PLSettingsSection(null);
			section.rows.add(PLSettingsRow.noDataRowWithText(text));
			return section;
		}
	}
}
