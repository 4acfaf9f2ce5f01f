package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;

/**
 * This is a base class that greatly simplifies creating an Activity that uses a {@link RecyclerView}
 * along with support for empty views and loading views.
 */
public abstract class PLRecyclerViewActivity extends PLActivity
	implements OnRecyclerViewItemSelectedListener
{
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
	 * The optional loading bar at the top of the Activity. It can be null if the layout lacks
	 * R.id.loading_bar, and showLoading checks for that.
	 */
	protected LinearLayout loadingBar;
	
	/**
	 * The ListRecyclerView that is displayed when the data set has rows to display as content.
	 */
	protected ListRecyclerView listView;
	
	/**
	 * Returns the adapter currently in use in this listview returned directly from the ListRecyclerView that is
	 * being managed in this class. If a RecyclerView.Adapter has not been set, returns null.
	 * 
	 * @return	The adapter for this activity.
	 */
	public RecyclerView.Adapter getAdapter()
	{
		// Throws if the layout had no android.R.id.list view, because listView stays null then.
		return listView.getAdapter();
	}
	
	/**
	 * Sets the adapter to use in this ListActivity. 
	 * @param adapter
	 */
	public synchronized void setAdapter(RecyclerView.Adapter adapter)
	{
		// Unlike the fragment version, the adapter is not kept here, so listView must already
		// exist; call this only after onCreate.
		listView.setAdapter(adapter);
	}
	
	/**
	 * The super call happens in the two-argument overload, which is why the lint check is
	 * suppressed.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle savedInstanceState)
	{
		// Defer to the overload using the default layout...
		onCreate(savedInstanceState, 0);
	}
	
	/**
	 * To be called in {@link #onCreate(Bundle)} when this Activity subclass is created. Will
	 * set the content view and initialize the view flipper, empty view, loading bar, and actual
	 * RecyclerView within the layout of this Activity.
	 * <p/><b>Do NOT</b> call {@link #setContentView(int)} yourself; this method does so.
	 * 
	 * @param	layoutResID
	 * 			(optional) If using custom layout, this should be the resource ID of the layout.
	 * 			Otherwise, use 0 to use the default layout. If using custom layout, it <b>must</b>
	 * 			at the very least contain a ViewFlipper with a view at child position 0, another at
	 * 			child position 1, and another at child position 2, and, a RecyclerView.
	 */
	protected void onCreate(Bundle savedInstanceState, @LayoutRes int layoutResID)
	{
		// Must run before setContentView and the view lookups below.
		super.onCreate(savedInstanceState);
		
		// If using the default layout...
		if (layoutResID == 0)
		{
			// Set the content view...
			setContentView(R.layout.recycler_list);
		}
		else
		{
			// A custom layout must still provide the flipper, the empty view and the list IDs that
			// are looked up below.
			setContentView(layoutResID);
		}
		
		// The flipper children are used by index: 0 shows the list, 1 shows loading, 2 shows the
		// empty view.
		viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
		emptyTextView = (TextView)findViewById(android.R.id.empty);
		loadingBar = (LinearLayout)findViewById(R.id.loading_bar);
		
		// The cast requires that the view with android.R.id.list is a ListRecyclerView, not a
		// plain RecyclerView.
		listView = (ListRecyclerView)findViewById(android.R.id.list);
		if (listView != null)
		{
			listView.setOnItemSelectedListener(this);
			
			listView.setAddDividers(true);
	    	// The list is handed the flipper so it can switch to the empty view on its own.
	    	listView.setEmptyViewFlipper(viewFlipper);
		}
	}
	
	/**
	 * Sets the text that will be displayed in the EmptyView if the
	 * EmptyView exists in this Activity's layout.
	 * 
	 * @param	emptyTextRes
	 * 			The String resource to be displayed as the text in the EmptyView.
	 */
	@Override
	public void setEmptyText(@StringRes int emptyTextRes)
	{
		// Throws if the layout has no android.R.id.empty view. Unlike the CharSequence overload,
		// it does not hop to the main thread.
		emptyTextView.setText(emptyTextRes);
	}
	
	/**
	 * Sets the text that will be displayed in the EmptyView if the
	 * EmptyView exists in this Activity's layout.
	 * 
	 * @param	text
	 * 			The text to be displayed in the EmptyView.
	 */
	@Override
	public void setEmptyText(final CharSequence text)
	{
		// View text must be set on the main thread, so calls from other threads are posted there.
		if (PLUtil.onMainThread())
		{
			emptyTextView.setText(text);
		}
		else
		{
			PLUtil.executeOnMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					emptyTextView.setText(text);
				}
			});
		}
	}
	
	/**
	 * Convenience method that shows or hides loading in the contents of the view
	 * flipper. This will actually use the showLoading(boolean, boolean) method and
	 * pass along the false value for the second argument, so the loading bar at
	 * the top of the Activity is left untouched.
	 * 
	 * @param	showLoading
	 * 			Whether or not loading should actually be shown, or hidden.
	 * 
	 * @see		PLRecyclerViewActivity#showLoading(boolean, boolean) showLoading(boolean, boolean)
	 */
	@Override
	public void showLoading(boolean showLoading)
	{
		// Defer to other method, ensuring that loading appears only in the view flipper.
		showLoading(showLoading, false);
	}
	
	/**
	 * This allows the Activity to display the loading bar at the top of the Activity,
	 * the view flipper, or both.
	 * 
	 * @param	showLoading
	 * 			Whether or not loading should actually be shown, or hidden.
	 * 
	 * @param	showTopBar
	 * 			Whether or not to show the loading bar that tends to go at the top of
	 * 			the Activity. If true, the loading bar will be shown/hidden based on
	 * 			the value of {@code showLoading} and loading will not be shown in the
	 * 			view flipper. If false, loading will only be shown in the view flipper.
	 */
	public void showLoading(boolean showLoading, boolean showTopBar)
	{
		// If we need to show the "top bar"...
		if (showTopBar && loadingBar != null)
		{
			// Show it, or hide it...
			loadingBar.setVisibility(showLoading ? View.VISIBLE : View.GONE);
		}
		// Otherwise, we will use the view flipper...
		if (showLoading)
		{
			// If we're not meant to show the top bar...
			if (!showTopBar)
			{
				// When the top bar shows loading, the flipper is left on whatever child it
				// currently shows.
				viewFlipper.setDisplayedChild(1);
			}
		}
		else
		{
			// If the adapter is null, or there are no items to be displayed...
			if (getAdapter() == null || getAdapter().getItemCount() == 0)
			{
				// Both a null adapter and zero items count as empty, so child 2 is shown.
				viewFlipper.setDisplayedChild(2);
			}
			else
			{
				// Hiding the loading state in top-bar mode also resets the flipper to the list or
				// the empty view.
				viewFlipper.setDisplayedChild(0);
			}
		}
	}
}
