/*
 * Turns a mixed list of String section headers and ContentValues account rows into list views, and
 * opens an account's details when a row is tapped. getView shows each account's name, an optional
 * line with title and organization, and a thumbnail from the file cache. A missing thumbnail is
 * downloaded by LoadProfilePic on another thread, which then asks the list to redraw so the cached
 * file is picked up. Except for the constructor that takes initial rows, filtering goes through
 * ServerAccountFilter. That filter searches accounts on the server and rebuilds the rows as
 * organization headers, each followed by its accounts.
 */
package net.dorrilin.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.util.ApiDownloadRequest;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountAdapterBase<H, I extends PLFilter.PLFilterable> extends PLArrayAdapter<H, I> implements AdapterView.OnItemClickListener, Serializable {
	private class ViewHolder {
		ImageView image;
		TextView line2;
		TextView name;
	}

	/**
	 * Downloads one thumbnail into the cache with up to MAX_RETRIES retries; request.get() waits
	 * for the download, so this runs off the UI thread through PLUtil.execute in getView.
	 */
	protected class LoadProfilePic implements Runnable {
		private static final int MAX_RETRIES = 2;
		private String path;

		public LoadProfilePic(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			ApiDownloadRequest request = NetworkUtil.download(path, new VolleyFuture());
			request.setMaxRetryCount(MAX_RETRIES);

			try {
				request.get();
				// notifyDataSetChanged must run on the UI thread, and redrawing makes getView find
				// the now-cached file. If the download throws, neither this nor the removal below
				// runs, so the path stays in loadingImages.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});

				loadingImages.remove(path);

			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}
	}

	protected String category;
	protected Activity context;
	protected Boolean currentlyFiltering = false;
	protected Boolean useServerFiltering = false;
	protected Boolean publicDirectory = false;
	/**
	 * Thumbnail paths whose download getView has started and that have not yet completed.
	 */
	protected Set<String> loadingImages = new HashSet<>();

	public AccountAdapterBase(Activity c, String category, int displayType, Class<H> headerClass, Class<I> rowClass) {
		this(c, category, displayType, false, headerClass, rowClass);
	}

	/**
	 * Server filtering is switched on here and in the display_flags constructor, but stays false
	 * when rows are supplied up front.
	 */
	public AccountAdapterBase(Activity c, String category, int displayType, boolean isPublicDirectory, Class<H> headerClass, Class<I> rowClass) {
		super(headerClass, rowClass);
		this.category = category;
		context = c;
		useServerFiltering = true;
		publicDirectory = isPublicDirectory;
	}


	public AccountAdapterBase(Activity c, String category, Class<H> headerClass, Class<I> rowClass, int display_flags) {
		super(headerClass, rowClass);
		this.category = category;
		context = c;
		useServerFiltering = true;
	}

	public AccountAdapterBase(Activity c, List rows, String category, Class<H> headerClass, Class<I> rowClass) {
		super(rows, headerClass, rowClass);

		// Keeps the given rows as base; useServerFiltering stays false, so getFilter falls back to
		// the superclass filter.
		base = rows;
		this.category = category;
		context = c;
	}

	public View getView(int position, View cv, ViewGroup parent) {
		return getView(position, cv, parent, true);
	}

	/**
	 * View type 0 is a header showing a String; any other type is an account row whose ViewHolder
	 * is stored in the view's tag, so recycled rows skip findViewById.
	 */
	public View getView(int position, View cv, ViewGroup parent, boolean show_org) {
		int type = getItemViewType(position);

		if (cv == null) {
			if (type == 0) {
				cv = PLUtil.inflate(parent.getContext(), R.layout.new_list_header, parent);
			} else {
				cv = PLUtil.inflate(parent.getContext(), R.layout.new_list_row_twoline_leftimage_nopad, parent);
				ViewHolder vh = new ViewHolder();
				vh.name = (TextView) cv.findViewById(android.R.id.text1);
				vh.line2 = (TextView) cv.findViewById(android.R.id.text2);
				vh.image = (ImageView) cv.findViewById(R.id.image);
				cv.setTag(vh);
			}
		}

		if (type == 0) {
			((TextView) cv).setText((String) getItem(position));
		} else {
			ContentValues curs = (ContentValues) getItem(position);
			ViewHolder vh = (ViewHolder) cv.getTag();

			vh.name.setText(curs.getAsString("name"));
			String line = "";
			// The second line is the title plus the organization in parentheses, or the
			// organization alone; for example, title "A12", orgName "Sales" and show_org true give
			// "A12 (Sales)". With no title and show_org false the line is empty and hidden.
			if (PLUtil.validateString(curs.getAsString("title"))) {
				line = curs.getAsString("title") + (show_org ? " (" + curs.getAsString("orgName") + ")" : "");
			} else if (show_org) {
				line = curs.getAsString("orgName");
			}

			if (line.length() > 0) {
				vh.line2.setVisibility(View.VISIBLE);
				vh.line2.setText(line);
			} else {
				vh.line2.setVisibility(View.GONE);
			}

			String thumb = curs.getAsString("thumbnail");
			// A cached file is decoded at one-line row height; otherwise the default image shows
			// while LoadProfilePic fetches the file.
			if (PLUtil.validateString(thumb)) {
				File file = PLUtil.getCachedFile(thumb);
				if (file.exists()) {
					vh.image.setImageBitmap(PLUtil.decodeFile(file, Constants.one_line_row_height, Constants.one_line_row_height));
				} else {
					vh.image.setImageResource(R.drawable.account_default);
					loadingImages.add(thumb);

					PLUtil.execute(new LoadProfilePic(thumb));
				}
			} else {
				vh.image.setImageResource(R.drawable.account_default);
			}
		}

		return cv;
	}

	public boolean isCurrentlyFiltering() {
		return currentlyFiltering;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public PLFilter getFilter() {
		PLFilter result;
		// The server filter is created on the first call only; after that, filter is non-null and
		// the call goes to the superclass.
		if (filter == null && useServerFiltering) {
			filter = new ServerAccountFilter(this);
			result = filter;
		} else {
			result = super.getFilter();
		}

		return result;
	}

	@Override
	public long getItemId(int position) {
		// Headers report 0; account rows report their "id", which onItemClick passes on as
		// accountID.
		return (getItemViewType(position) == 0 ? 0 : ((ContentValues) getItem(position)).getAsInteger("id"));
	}

	@Override
	public boolean isEnabled(int position) {
		// Only account rows can be tapped; String headers are disabled.
		return (getItem(position) instanceof ContentValues);
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int position, long id) {
		Intent i = new Intent(getContext(), AccountInfo.class);
		i.putExtra("accountID", (int) id);
		context.startActivity(i);
	}

	public class ServerAccountFilter extends PLFilter {
		public ServerAccountFilter(PLArrayAdapter adapter) {
			super(adapter, new ArrayList(), String.class, null);
		}

		@Override
		protected Filter.FilterResults performFiltering(CharSequence constraint) {
			// Android runs performFiltering on a worker thread, so the waiting search is allowed
			// here. A query shorter than two characters after trimming, such as "a", returns an
			// empty list with no request; the untrimmed constraint is what gets sent.
			String query = constraint.toString().toLowerCase().trim();
			currentQuery = query;

			List<Object> results = new ArrayList<>();
			if (PLUtil.validateString(query) && query.length() > 1) {
				try {
					JSONObject orgAccounts = Api.AccountsSearch(((String) constraint), AccountAdapterBase.this.category, new VolleyFuture()).get();
					// The response lists organization names under "organizationNames", and each
					// name is also the key of that organization's account array; organizations
					// with no accounts get no header.
					JSONArray orgList = orgAccounts.optJSONArray("organizationNames");
					for (int j = 0; j < orgList.length(); j++) {
						String orgName = orgList.optString(j);
						JSONArray sorted = orgAccounts.optJSONArray(orgName);

						if (sorted.length() > 0) {
							results.add(orgName);

							for (int i = 0; i < sorted.length(); i++) {
								JSONObject obj = sorted.optJSONObject(i);

								ContentValues cv = new ContentValues();
								cv.put("id", obj.optInt("accountID"));
								cv.put("name", obj.optString("name"));
								cv.put("orgName", obj.optString("orgName"));

								// title is set only when externalID is present, so getView shows
								// no title for other accounts.
								if (obj.has("externalID")) {
									cv.put("title", obj.optString("externalID"));
								}

								cv.put("thumbnail", obj.optString("thumbnail"));

								results.add(cv);
							}
						}
					}
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
				}
			}
			// If the search throws, the exception is caught above and whatever rows were collected
			// so far are published.
			return PLFilter.listResults(results);
		}

		@Override
		protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
			// Clears the current rows before the superclass publishes the new list.
			adapter.clear();
			currentlyFiltering = false;
			super.publishResults(constraint, results);
		}
	}
}
