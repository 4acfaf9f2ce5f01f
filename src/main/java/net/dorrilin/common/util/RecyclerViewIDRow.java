/*
 * Adds an integer ID to a row, and bases equality and hashing on that ID alone. Two rows with the
 * same ID are therefore equal even if their type or data differ.
 */
package net.dorrilin.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class RecyclerViewIDRow<ET extends Enum<ET>> extends RecyclerViewRow<ET> {
	
	private int rowID;
	
	protected RecyclerViewIDRow(int rowID,@NonNull ET type,@Nullable Object data) {
		super(type,data);
		this.rowID = rowID;
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof RecyclerViewIDRow && this.rowID == ((RecyclerViewIDRow) o).rowID;
	}
	
	public int getRowID() { return this.rowID; }
	
	@Override public int hashCode() { return this.rowID; }
	
}
