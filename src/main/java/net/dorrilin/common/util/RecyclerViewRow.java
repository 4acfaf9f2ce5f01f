/*
 * Pairs an enum type with an arbitrary data object to describe one RecyclerView row. Equality
 * compares the type and the data, the typed getters cast the data, and wrap and wrapList build
 * rows for one element or for many.
 */
package net.dorrilin.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Organization;

import org.json.JSONObject;

public class RecyclerViewRow<ET extends Enum<ET>> {
	
	public final ET type;
	public Object data;
	
	protected RecyclerViewRow(@NonNull ET type,@Nullable Object data) {
		this.type = type;
		this.data = data;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if ( o instanceof RecyclerViewRow ) {
			RecyclerViewRow row = (RecyclerViewRow) o;
			if ( this.type.equals(row.type) )
				ret = this.data == null ? row.data == null : this.data.equals(row.data);
		}
		return ret;
	}
	
	
	/**
	 * Like the two getters below, this casts directly and throws ClassCastException if data holds
	 * another type.
	 */
	public CharSequence getAsCharSequence() { return (CharSequence) this.data; }
	public JSONObject getAsJSONObject() { return (JSONObject) this.data; }
	public Organization getAsOrganization() { return (Organization) this.data; }
	
	public void setData(CharSequence data) { this.data = data; }
	
	public <T> T get() { //noinspection unchecked
		// The cast is unchecked, so a wrong T fails only where the result is used.
		return (T) this.data;
	}
	
	/**
	 * Hashes the formatted string of type and data; type HEADER with data "x" hashes "HEADER-x",
	 * and null data formats as "null".
	 */
	@Override public int hashCode() { return String.format("%1$s-%2$s",this.type,this.data).hashCode(); }
	
	@Override public String toString() { return String.format("<%1$s: %2$s>",this.type,this.data); }
	
	public static <ET extends Enum<ET>> RecyclerViewRow<ET> wrap(@NonNull ET type,@Nullable Object element) {
		return new RecyclerViewRow<>(type,element);
	}
	
	public static <ET extends Enum<ET>> List<RecyclerViewRow<ET>> wrapList(@NonNull ET type,@NonNull Iterable<?> elements) {
		List<RecyclerViewRow<ET>> ret = new ArrayList<>();
		for ( Object element : elements )
			ret.add(new RecyclerViewRow<>(type,element));
		return ret;
	}
	
}
