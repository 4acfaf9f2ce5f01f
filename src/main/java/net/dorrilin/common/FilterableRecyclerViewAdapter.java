package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.RecyclerViewRow;

/**
 * A {@link PLRecyclerViewAdapter} whose rows can be narrowed by a filter. While filter results are
 * shown, {@link #getRow(int)} and {@link #getItemCount()} read them instead of the rows given to
 * {@link #setRows}; {@link #resetFilter()} goes back to those rows.
 *
 * @param	<RowType>
 * 			The object type of the rows that will be displayed with this adapter.
 *
 * @param	<ViewHolderType>
 * 			The subclass of {@link RecyclerView.ViewHolder} that this class will use.
 */
public abstract class FilterableRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder>
	extends PLRecyclerViewAdapter<RowType, ViewHolderType>
	implements Filterable
{
	/**
	 * The rows shown while {@link #showingFilterResults} is true.
	 */
	protected final List<RowType> filteredRows = new ArrayList<>();

	/**
	 * True while filter results are shown instead of all the rows.
	 */
	private boolean showingFilterResults = false;

	/**
	 * True while a filter is running and its final results have not arrived.
	 */
	private boolean filtering = false;

	/**
	 * Created lazily by getFilter when no filter was set.
	 */
	private Filter filter;

	public FilterableRecyclerViewAdapter()
	{
		super();
	}

	public FilterableRecyclerViewAdapter(@NonNull List<RowType> rows)
	{
		super(rows);
	}

	/**
	 * Returns the filter in use, a {@link DefaultFilter} unless {@link #setFilter(Filter)} gave
	 * another.
	 */
	@Override
	public Filter getFilter()
	{
		if (filter == null)
		{
			filter = new DefaultFilter();
		}
		return filter;
	}

	public void setFilter(Filter filter)
	{
		this.filter = filter;
	}

	/**
	 * Whether the row is a header. Headers are kept in filter results only when a row under them
	 * matches.
	 */
	public boolean isHeaderRow(RowType row)
	{
		// Only a HeaderItemRow whose isHeader is true counts; every other row is matched as an
		// item.
		return (row instanceof HeaderItemRow) && ((HeaderItemRow) row).isHeader();
	}

	public boolean isCurrentlyFiltering()
	{
		return filtering;
	}

	public void setCurrentlyFiltering(boolean currentlyFiltering)
	{
		filtering = currentlyFiltering;
	}

	/**
	 * Called when the filter state or the shown filter results change.
	 */
	protected void onFilterUpdated()
	{
	}

	/**
	 * Shows the final results of a filter.
	 */
	public void setFilterResults(CharSequence constraint, @Nullable List<RowType> results)
	{
		setFilterResults(constraint, results, false);
	}

	/**
	 * Shows the results of a filter.
	 *
	 * @param	intermediate
	 * 			True when more results are still to come: the rows are shown and the adapter stays
	 * 			in the filtering state. False for the final results, which end the filtering state.
	 */
	public void setFilterResults(CharSequence constraint, @Nullable List<RowType> results, boolean intermediate)
	{
		// Set before notifying, so getItemCount and getRow read filteredRows during the refresh.
		showingFilterResults = true;
		filteredRows.clear();
		// Null results show an empty list, not all the rows; only resetFilter brings those back.
		if (results != null)
		{
			filteredRows.addAll(results);
		}
		notifyDataSetChanged();

		// Intermediate results leave filtering true and do not call onFilterUpdated.
		if (!intermediate)
		{
			filtering = false;
			onFilterUpdated();
		}
	}

	/**
	 * Drops the filter results and shows all the rows again.
	 */
	public void resetFilter()
	{
		// With the flag cleared, getItemCount and getRow fall back to the rows given to setRows.
		showingFilterResults = false;
		filtering = false;
		filteredRows.clear();
		notifyDataSetChanged();
		onFilterUpdated();
	}

	@Override
	public int getItemCount()
	{
		return showingFilterResults ? filteredRows.size() : super.getItemCount();
	}

	@Override
	public RowType getRow(int position)
	{
		if (!showingFilterResults)
		{
			return super.getRow(position);
		}

		// A position past the filtered rows gives null instead of throwing.
		RowType ret = null;
		try
		{
			ret = filteredRows.get(position);
		}
		catch (IndexOutOfBoundsException ignored){}

		return ret;
	}

	/**
	 * The text a row is matched by: its filter string, the data of a {@link RecyclerViewRow}, or
	 * its own text.
	 */
	private static String filterText(@NonNull Object row)
	{
		if (row instanceof PLFilter.PLFilterable)
		{
			// String.valueOf turns a null filter string or null data into the text "null", so a
			// query such as "nu" matches it.
			return String.valueOf(((PLFilter.PLFilterable) row).getFilterString());
		}
		if (row instanceof RecyclerViewRow)
		{
			return String.valueOf(((RecyclerViewRow) row).data);
		}
		return String.valueOf(row);
	}

	/**
	 * Keeps the rows whose text contains the constraint (ignoring case), each with the header
	 * above it. Its results are shown through {@link #setFilterResults(CharSequence, List)}; an
	 * empty constraint shows all the rows again.
	 */
	public class DefaultFilter extends Filter
	{
		/**
		 * True from the start of {@link #performFiltering} until its results are published.
		 */
		protected boolean currentlyFiltering = false;

		/**
		 * The constraint of the latest filtering.
		 */
		protected CharSequence filterString;

		/**
		 * True when the latest filtering had a constraint, so its results replace the rows.
		 */
		protected boolean filtered = false;

		/**
		 * Runs on the Filter's worker thread; publishResults later runs on the main thread.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			currentlyFiltering = true;
			filterString = constraint;

			// A constraint of only whitespace counts as empty, and matching ignores case.
			String query = (constraint == null) ? "" : constraint.toString().trim().toLowerCase();
			List<RowType> results = new ArrayList<>();
			filtered = query.length() > 0;
			if (!filtered)
			{
				return PLFilter.nullResults();
			}

			// The loop works on a copy of rows taken when filtering starts.
			List<RowType> all = new ArrayList<>(rows);
			RowType lastHeader = null;
			for (RowType row : all)
			{
				if (isHeaderRow(row))
				{
					// Only the latest header is held, so a header with no matching row below it is
					// dropped.
					lastHeader = row;
				}
				else if (row != null && filterText(row).toLowerCase().contains(query))
				{
					if (lastHeader != null)
					{
						// Cleared once added, so each header appears once, before its first match.
						// Example: [H1, a, b, H2, c] with a and b matching gives [H1, a, b].
						results.add(lastHeader);
						lastHeader = null;
					}
					results.add(row);
				}
			}

			return PLFilter.listResults(results);
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			currentlyFiltering = false;
			// No results object or no values: all the rows are shown again.
			if (results == null || results.values == null)
			{
				resetFilter();
			}
			else
			{
				setFilterResults(constraint, (List<RowType>) results.values);
			}
		}
	}
}
