/*
 * Keeps the row list of the parent adapter alongside a map from row ID to row, so rows can be
 * looked up, inserted after another row, or removed by ID. Every add and remove updates both the
 * map and the list and then tells the RecyclerView the affected position.
 */
package net.dorrilin.common.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.dorrilin.common.PLRecyclerViewAdapter;

public abstract class IDRecyclerViewAdapter<RowType extends RecyclerViewIDRow<?>,VH extends RecyclerView.ViewHolder> extends PLRecyclerViewAdapter<RowType,VH> {
	
	/**
	 * Holds one entry per ID; adding a second row with an existing ID replaces the map entry, so
	 * lookups by that ID return the newer row.
	 */
	protected Map<Integer,RowType> rowIDMap = new HashMap<>();
	
	@Override protected void add(int index,@NonNull RowType row) {
		this.rowIDMap.put(row.getRowID(),row);
		super.add(index,row);
		this.notifyItemInserted(index);
	}
	
	@Override public void add(@NonNull RowType row) {
		this.rowIDMap.put(row.getRowID(),row);
		super.add(row);
		// The position is read after super.add, because the row has no position until the parent
		// has placed it.
		this.notifyItemInserted(this.indexOfRow(row));
	}
	
	public void addAfterRowWithID(int afterRowID,RowType row) {
		int index = this.indexOfRowWithID(afterRowID);
		// An unknown afterRowID appends at the end; otherwise a row found at index 2 puts the new
		// row at index 3.
		if ( index == -1 )
		     this.add(row);
		else this.add(index + 1,row);
	}
	
	public RowType getRowWithID(int rowID) { return this.rowIDMap.get(rowID); }
	
	public boolean hasRowWithID(int rowID) { return this.rowIDMap.containsKey(rowID); }
	
	public int indexOfRowWithID(int rowID) {
		return this.indexOfRow(this.getRowWithID(rowID));
	}
	
	@Override public boolean remove(RowType row) {
		this.rowIDMap.remove(row.getRowID());
		// The index is taken before super.remove, since afterwards the row has no position to
		// report; the finally block notifies even if the removal throws.
		int index = this.indexOfRow(row);
		try { return super.remove(row); }
		finally {
			if ( index != -1 )
			     this.notifyItemRemoved(index);
		}
	}
	
	@Override public boolean removeAll(Collection<RowType> rows) {
		for ( RowType row : rows )
			this.remove(row);
		// Returns true whether or not each row was present.
		return true;
	}
	
	public boolean removeRowWithID(int rowID) {
		// An unknown rowID removes nothing and returns false.
		RowType row = this.getRowWithID(rowID);
		return row != null && this.remove(row);
	}
	
}
