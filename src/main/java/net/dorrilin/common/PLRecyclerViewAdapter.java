package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.RecyclerViewAdapterListener;
import net.dorrilin.common.util.RecyclerViewRow;

/**
 * Base class for RecyclerView adapters backed by a list of rows.
 * 
 * @param	<RowType>
 * 			The object type of the rows that will be displayed with this adapter.
 * 
 * @param	<ViewHolderType>
 * 			The subclass of {@link RecyclerView.ViewHolder} that this class will use.
 */
public abstract class PLRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder>
	extends RecyclerView.Adapter<ViewHolderType>
{
	// Protected properties...
	/**
     * The individual listeners assigned to the rows in this Adapter.
     */
    protected RecyclerViewAdapterListener listener;
    
    /**
     * Raw list of row objects to be displayed. Each row object may be of a different type.
     */
    protected final List<RowType> rows = new ArrayList<>();
    
	// Public constructors...
    
    /**
     * Default blank constructor...
     */
    public PLRecyclerViewAdapter()
	{
		// The row list is created by its field initializer, so this constructor needs no further
		// setup.
		super();
	}
	
	/**
	 * Constructor that includes support for a prepopulated list. Note that this list
	 * is added to the internal list of rows (it does not use the one passed in).
	 * 
	 * @param	rows
	 * 			The list of rows to use in this Adapter.
	 */
	public PLRecyclerViewAdapter(@NonNull List<RowType> rows)
	{
		// Call the blank constructor...
		this();
		
		// Add all of the rows...
		this.rows.addAll(rows);
	}
	
	// Public (or "publicish") methods...
	
	/**
	 * Adds the specified row to the end of this Adapter's Row list.
	 * 
	 * @param	row
	 * 			The row to add.
	 */
	public void add(@NonNull RowType row)
	{
		// Add the row object to the end of the rows array...
		rows.add(row);
	}
	
	/**
	 * Adds the specified row to this Adapter's Row list at the specified position.
	 * 
	 * @param	position
	 * 			The position into the rows array where the row will be inserted.
	 * 
	 * @param	row
	 * 			The row to add.
	 */
	protected void add(int position, @NonNull RowType row)
	{
		// A position below 0 or above rows.size() throws IndexOutOfBoundsException. No observers
		// are notified.
		rows.add(position, row);
	}

	/**
	 * Adds each of the specified items to the end of this Adapter's Row list.
	 * 
	 * @param	items
	 * 			The collection of items that will be added.
	 */
	public void addAll(@NonNull Collection<RowType> items)
	{
		// Like the other mutators, this does not call notify; the caller must do so. Only setRows
		// notifies.
		rows.addAll(items);
	}

	/**
	 * Clears all rows from this adapter.
	 */
	public void clear()
	{
		// No observers are notified; callers must notify the RecyclerView themselves.
		rows.clear();
	}
	
	/**
	 * Returns the total number of rows in this Adapter.
	 * 
	 * @return	The total number of rows in this Adapter.
	 */
	@Override
	public int getItemCount()
	{
		// Subclasses whose rows do not live in this list override this method together with
		// getRow.
		return rows.size();
	}
	
	/**
	 * (Optional override) Returns the enumeration ordinal of the view type
	 * of the row at the specified position, cast to an integer.
	 * 
	 * @param	position
	 * 			The 0-indexed position of the row for which an ordinal
	 * 			value will be returned.
	 * 
	 * @return	The enumeration ordinal of the row's view type, or the result of
	 * 			the super's version of this method.
	 */
	@Override
	public int getItemViewType( final int position )
	{
		// Obtain the row...
		RowType row = getRow(position);
		
		// If we have a valid row...
		if (row instanceof RecyclerViewRow)
		{
			// Return its ordinal value as an integer...
			return ((RecyclerViewRow)row).type.ordinal();
		}
		
		// The row wasn't valid, so defer to the super's version...
		return super.getItemViewType(position);
	}

	/**
	 * Convenience method that will return whatever object is in this adapter's
	 * rows list at the specified position, or null if an invalid position was specified.
	 * 
	 * @param	position
	 * 			The position in the list for which we wish to obtain the row object.
	 * 
	 * @return	The row object in the rows list at the specified location, or null.
	 */
	public RowType getRow(int position)
	{
		// Starting at null lets an out-of-range position return null instead of throwing.
		RowType ret = null;
		
		try
		{
			// Negative positions and positions at or past size() both land in the catch block
			// below.
			ret = rows.get(position);
		}
		catch (IndexOutOfBoundsException ignored){}
		
		return ret;
	}
	
	/**
	 * Returns an unmodifiable view of the object's row list.
	 * 
	 * @return	An unmodifiable view of the row list contained within this Adapter.
	 */
	public List<RowType> getRows()
	{
		// This is a read-only view, not a copy, so later changes to rows show through it.
		return Collections.unmodifiableList(rows);
	}
	
	/**
	 * Replaces the currently stored rows in this Adapter with the
	 * specified rows. All current rows are removed before any new rows
	 * are stored.
	 * 
	 * @param 	newRows
	 * 			The new rows that will be replaced in this adapter.
	 */
	public void setRows(@NonNull Collection<RowType> newRows)
	{
		// Clear all current rows...
		clear();
		
		// Add all of the new rows...
		addAll(newRows);
		
		// Notify observers of data set changes...
		notifyDataSetChanged();
	}
	
	/**
	 * Convenience method that returns the zero-based index of the specified row.
	 * 
	 * @param	row
	 * 			The row object for which we will obtain an index.
	 * 
	 * @return	the index of the specified row, or -1 if it is not in this adapter.
	 */
	public int indexOfRow(RowType row)
	{
		// Matching uses equals(), so the first equal row wins.
		return rows.indexOf(row);
	}
	
	/**
	 * Returns true if this Adapter contains no rows.
	 */
	public boolean isEmpty()
	{
		// This checks the backing list directly, so overrides of getItemCount are not consulted.
		return rows.isEmpty();
	}
	
	/**
	 * Header rows are enabled only when they represent an item. Any other row, including null for
	 * an invalid position, counts as enabled.
	 */
	public boolean isRowEnabled(int position)
	{
		RowType rowItem = getRow(position);
    	if (rowItem instanceof HeaderItemRow)
    	{
    		return ((HeaderItemRow)rowItem).isItem();
    	}
    	else
    	{
    		return true;
    	}
	}
	
	/**
	 * Removes the specified row from this Adapter.
	 * 
	 * @param	row
	 * 			The row to remove.
	 * 
	 * @return	True if this adapter was modified, or false if the specified 
	 * 			row is not actually in this adapter.
	 */
	public boolean remove(RowType row)
	{
		// Removes only the first row equal to the argument. No observers are notified.
		boolean success = rows.remove(row);
		return success;
	}

	/**
	 * Removes all rows from the list that are also contained within the
	 * given collection.
	 * 
	 * @param	collection
	 * 			The collection to remove.
	 * 
	 * @return	true if an object was removed, false otherwise.
	 */
	public boolean removeAll(Collection<RowType> collection)
	{
		// Every row equal to any member of the collection is removed.
		boolean success = rows.removeAll(collection);
		return success;
	}
	
	/**
	 * Removes the row at the specified position.
	 * 
	 * @param	index
	 * 			The 0-indexed position from which the row will be removed.
	 * 
	 * @return	The row that was removed.
	 */
	public RowType removeRowAtIndex(int index)
	{
		// Remove the row at the specified index...
		RowType ret = rows.remove(index);
		
		// An invalid index throws IndexOutOfBoundsException; unlike getRow, this does not return
		// null.
		return ret;
	}
	
	/**
	 * Set the listener who will listen to events fired when various items in the adapter
	 * get clicked.
	 * 
	 * @param	listener
	 * 			The class listening to the events fired by this class.
	 */
	public void setListener(RecyclerViewAdapterListener listener)
	{
		// A null value clears the listener.
		this.listener = listener;
	}
}
