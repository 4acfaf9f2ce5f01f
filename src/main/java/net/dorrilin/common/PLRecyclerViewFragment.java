package net.dorrilin.common;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * Fragment version of the RecyclerView screen. It remembers the adapter, the empty text and the
 * flipper child so they survive until, and across, view creation.
 */
public class PLRecyclerViewFragment
	extends Fragment
	implements OnRecyclerViewItemSelectedListener
{
	// Protected members
	/**
	 * The functional view flipper within the layout. This is used to show empty views and/or
	 * loading views instead of the ListView managed by this class.
	 */
	protected ViewFlipper viewFlipper;
	
	/**
	 * Reference to the empty view within the view flipper if it has been set. 
	 * This may be null if an empty view is not included in the viewFlipper once this
	 * class has been initialized.
	 */
	protected TextView emptyTextView;
	/**
	 * Cached copy of the empty text, reapplied in onCreateView when the text was set before the
	 * view existed.
	 */
	protected CharSequence emptyText;
	
	/**
	 * The ListRecyclerView that is displayed when the data set has rows to display as content.
	 */
	protected ListRecyclerView listView;
	
	/**
	 * Item selections are forwarded to this listener; it can be null.
	 */
	protected OnRecyclerViewItemSelectedListener listener;
	
	/**
	 * The last requested flipper child: 0 is the list, 1 is loading, 2 is empty.
	 */
	protected int viewFlipperDisplayedChild = 0;
	
	/**
	 * Returns the adapter that has been set on this fragment, or null if none has been set.
	 * 
	 * @return	The adapter for this fragment.
	 */
	public RecyclerView.Adapter getAdapter()
	{
		return adapter;
	}
	
	/**
	 * Kept here because setAdapter can be called before onCreateView creates listView.
	 */
	protected RecyclerView.Adapter adapter;
	
	/**
	 * Sets the adapter to use in this fragment, applying it to the list if it exists. 
	 * @param adapter
	 */
	public synchronized void setAdapter(RecyclerView.Adapter adapter)
	{
		// The adapter is stored even without a view, so onCreateView can apply it later.
		this.adapter = adapter;
		if (listView != null)
		{
			listView.setAdapter(adapter);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The fragment always uses the default layout; there is no custom-layout option.
		View view = inflater.inflate(R.layout.recycler_list, container, false );
		
		viewFlipper = (ViewFlipper)view.findViewById(R.id.flipper);
		emptyTextView = (TextView)view.findViewById(android.R.id.empty);
		
		listView = (ListRecyclerView)view.findViewById(android.R.id.list);
		if (listView != null)
		{
			listView.setOnItemSelectedListener(this);
			listView.setAddDividers(true);
			if (adapter != null)
			{
				listView.setAdapter(adapter);
			}
		}
		
		// Reapplies state recorded before the view existed. Child 0 is the flipper's default, so
		// it is skipped.
		if (viewFlipper != null && viewFlipperDisplayedChild != 0)
		{
			setDisplayedChild(viewFlipperDisplayedChild);
		}
		// Reapplies empty text that was set while no view existed.
		if (emptyTextView != null && emptyText != null)
		{
			setEmptyText(emptyText);
		}
		
		return view;
	}
	
	@Override
	public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder itemView, int rowIndex, long rowID)
	{
		if (listener != null)
		{
			listener.onItemSelected(parent, itemView, rowIndex, rowID);
		}
	}
	
	/**
	 * The index is recorded first so it survives view recreation even when the flipper is null.
	 */
	private void setDisplayedChild(int index)
	{
		viewFlipperDisplayedChild = index;
		if (viewFlipper != null)
		{
			viewFlipper.setDisplayedChild(index);
		}
	}
	
	/**
	 * Sets the text that will be displayed in the EmptyView if the
	 * EmptyView exists in this fragment's layout.
	 * 
	 * @param	emptyTextRes
	 * 			The String resource to be displayed as the text in the EmptyView.
	 */
	public void setEmptyText(@StringRes int emptyTextRes)
	{
		try
		{
			// getString throws when the fragment is not attached. It runs before the view update,
			// so a failure leaves both unchanged.
			emptyText = getString(emptyTextRes);
			if (emptyTextView != null)
			{
				emptyTextView.setText(emptyTextRes);
			}
		}
		// Ignored when the resource can't be resolved, e.g. before
		// the fragment is attached...
		catch (Exception ignored){}
	}
	
	/**
	 * Sets the text that will be displayed in the EmptyView if the
	 * EmptyView exists in this fragment's layout.
	 * 
	 * @param	text
	 * 			The text to be displayed in the EmptyView.
	 */
	public void setEmptyText(final CharSequence text)
	{
		// The text is cached so it is not lost when the view does not exist yet.
		emptyText = text;
		if (emptyTextView != null)
		{
			emptyTextView.setText(text);
		}
	}
	
	/**
	 * A null listener makes onItemSelected do nothing.
	 */
	public void setListener(OnRecyclerViewItemSelectedListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Convenience method that shows or hides loading in the contents
	 * of the view flipper.
	 * 
	 * @param	showLoading
	 * 			Whether loading should actually be shown.
	 */
	public void showLoading(boolean showLoading)
	{
		// If we need to show loading...
		if (showLoading)
		{
			// We will use the view flipper...
			setDisplayedChild(1);
		}
		else
		{
			// If there is an adapter with no items to be displayed...
			if (getAdapter() != null && getAdapter().getItemCount() == 0)
			{
				// Unlike the Activity, a null adapter shows the list, not the empty view.
				setDisplayedChild(2);
			}
			else
			{
				setDisplayedChild(0);
			}
		}
	}
}
