/*
 * Shows community media items from the sources selected in settings, as either a scrolling list of
 * cards or a thumbnail grid, with the two views sharing one dataset. LoadMedia fetches a page of
 * 50 items off the UI thread and publishes the id list and id-to-item map into the activity fields
 * that both adapters read. Binding the last item asks for the next page, and the returned items
 * are appended. A media-changed broadcast restarts loading from page 0, or defers that restart
 * until the activity is resumed if it is not visible.
 */
package com.melnofen.community.thompson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.widget.GridRecyclerView;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLRecyclerViewHolder;
import net.dorrilin.common.widget.SquareImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display a view for Media
 **/
public class Media extends PLActivity {

	/**
	 * The running fetch, or null when idle; loadMedia uses it to decide whether to start, skip or
	 * replace a fetch.
	 */
	private AsyncTask loadMediaTask;
	private ListViewAdapter listViewAdapter;
	private ListRecyclerView listView;
	private GridViewAdapter gridViewAdapter;
	private GridRecyclerView gridView;
	/**
	 * Chooses which of the two recycler views updateView shows; saved to settings whenever the
	 * user toggles it.
	 */
	private boolean isGridView;
	/**
	 * True when the list is showing because a grid thumbnail was tapped, so Back returns to the
	 * grid instead of leaving.
	 */
	private boolean selectedItemFromGrid;
	private TextView emptyView;
	private RelativeLayout imageLayout;
	private LinearLayout loadingMoreView;
	/**
	 * Last page number requested; page 0 replaces the data, and higher pages append to it.
	 */
	private int currentPage;
	private int maxMediaImageHeight;
	private int maxMediaImageWidth;
	private int orgImageWidth;
	private int gridItemSize;
	/**
	 * Media ids in display order; positions in both adapters index into this list, and each id is
	 * a key into media.
	 */
	private List<String> order = new ArrayList<>();
	private JSONObject media;
	private boolean finishedLoading;
	/**
	 * Set while a next-page fetch is in flight so that repeated binds of the last item do not
	 * start more fetches.
	 */
	private boolean loadingMore;
	/**
	 * Set by the broadcast receiver while the activity is not visible; onPostResume then reloads
	 * from the top.
	 */
	private boolean needsRefresh = false;
	private boolean visible = false;

	/**
	 * Age label returned by the server, inserted into the message shown when the selected sources
	 * have no items.
	 */
	private String maxAge;

	@Override
	protected String getAnalyticsViewTitle() {
		return "Media";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.media);

		// Get saved view state.
		isGridView = SettingsManager.getBoolean(SettingsManager.Setting.MediaGridView, false);
		currentPage = 0;
		Point size = PLUtil.getScreenSize();
		maxMediaImageWidth = size.x - PLUtil.toDP(40);
		// Caps the card image height at 4/3 of the card width; for example, a maximum width of
		// 1000 px gives a maximum height of 1333 px.
		maxMediaImageHeight = (int)(maxMediaImageWidth * 1.333333333);
		orgImageWidth = PLUtil.toDP(65);

		listView = (ListRecyclerView) findViewById(android.R.id.list);
		listViewAdapter = new ListViewAdapter();
		listView.setAdapter(listViewAdapter);

		gridItemSize = PLUtil.toDP(115);
		imageLayout = (RelativeLayout) this.findViewById(R.id.image_layout);

		emptyView = (TextView) findViewById(android.R.id.empty);
		loadingMoreView = (LinearLayout) findViewById(R.id.loading_bar);

		gridView = (GridRecyclerView) findViewById(R.id.grid);
		gridView.setOnItemSelectedListener(new OnRecyclerViewItemSelectedListener() {
			@Override
			public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder holder, int position, long id) {
				PLUtil.analyticsTrackEvent(Media.this, "Click grid view thumbnail");

				isGridView = false;
				selectedItemFromGrid = true;
				updateView();
				listView.scrollToPosition(position);
			}
		});

		gridViewAdapter = new GridViewAdapter();
		gridView.setAdapter(gridViewAdapter);


		// With no sources selected, no fetch is started and the prompt to pick sources is shown
		// instead.
		Set<Integer> sources = SettingsManager.getIntegerSet(SettingsManager.Setting.MediaSourcesSelected);
		if (sources.isEmpty()) {
			showMessage(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
		} else {
			loadMedia(false);
		}
		updateView();

		// Unregistered in onDestroy; the receiver resets paging and reloads when media changes.
		PLUtil.registerReceiver(mediaChangedReceiver, "BROADCAST_MEDIA_CHANGED");
	}

	/**
	 * With cancelIfRunning false, an in-flight fetch is left alone and no new one starts; with
	 * true, the old task is cancelled, so AsyncTask skips its onPostExecute and only the new task
	 * publishes results.
	 */
	private void loadMedia(boolean cancelIfRunning) {
		if (loadMediaTask != null ) {
			if (cancelIfRunning) {
				loadMediaTask.cancel(true);
			} else {
				return;
			}
		}
		showLoading(true);
		// Starts with whatever currentPage holds; callers set it to 0 beforehand when they want a
		// full reload.
		loadMediaTask = new LoadMedia().execute((Integer) currentPage);

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		visible = true;
		// A change broadcast received while the activity was stopped is applied here, reloading
		// page 0 from the top of the list.
		if (needsRefresh) {
			listView.scrollToPosition(0);
			needsRefresh = false;
			loadMedia(true);
		}
	}

	@Override
	public void onBackPressed() {
		if (selectedItemFromGrid) {
			selectedItemFromGrid = false;
			isGridView = true;
			updateView();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		visible = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The toggle button uses R.id.ab_switch, which onOptionsItemSelected handles.
		menu.add(0, R.id.ab_switch, 0, "Switch").setIcon(R.drawable.ic_menu_agenda).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		Intent intent = new Intent(this, SourceSelection.class);
		// Limits the source selection screen to media sources.
		intent.putStringArrayListExtra("types", PLUtil.enumNames(new SourceSelection.SourceType[]{SourceSelection.SourceType.MEDIA}));
		intent.putExtra("title", getString(R.string.Setup_placeholder, getTitle()));

		menu.add(0, R.id.ab_settings, 0, R.string.Settings).setIcon(R.drawable.ic_menu_preferences).setIntent(intent).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
			// Handle item selection
			case R.id.ab_switch:
				PLUtil.analyticsTrackEvent(this, "Toggle view");
				// The new mode is saved so the next launch opens in the same view.
				isGridView = !isGridView;
				SettingsManager.setBoolean(SettingsManager.Setting.MediaGridView, isGridView);
				if (isGridView) {
					selectedItemFromGrid = false;
					// Both adapters index the same order list, so the first visible position in
					// one view is the same item in the other.
					gridView.scrollToPosition(listView.findFirstVisibleItemPosition());
				} else {
					listView.scrollToPosition(gridView.findFirstVisibleItemPosition());
				}
				updateView();
				break;

			// Falls through to default, so the superclass handles the item and its attached
			// intent.
			case R.id.ab_settings:
				PLUtil.analyticsTrackEvent(this, "Load settings");
				// The settings screen is launched through the intent attached to the menu item.
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops onPostExecute from touching views of the destroyed activity.
		if (loadMediaTask != null) {
			loadMediaTask.cancel(true);
		}
		PLUtil.unregisterReceiver(mediaChangedReceiver);
	}

	/**
	 * Fetches one page. The page number is passed as the execute argument, and the result reports
	 * whether order and media were filled.
	 */
	private class LoadMedia extends AsyncTask<Integer, Void, Boolean> {
		private List<String> _order;
		private JSONObject _media;
		private String _maxAge;
		private boolean _finishedLoading;
		private boolean _loadingMore;

		/**
		 * The fields are taken on the UI thread. doInBackground appends only to copies of them, and
		 * onPostExecute writes them back on the UI thread, so the adapters never see a half-built
		 * page.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// These are references to the published objects; doInBackground replaces them with new
			// or copied objects before adding anything.
			_order = order;
			_media = media;
			_maxAge = maxAge;
			_finishedLoading = finishedLoading;
			_loadingMore = loadingMore;
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			int page = params[0];
			Set<Integer> sources = SettingsManager.getIntegerSet(SettingsManager.Setting.MediaSourcesSelected);
			PLLog.debug("Loading media for sources " + sources.toString());

			// Sources can be cleared in settings between scheduling and running, so they are read
			// again here; an empty set yields empty data and success.
			if(sources.isEmpty()) {
				_order = new ArrayList<String>();
				_media = new JSONObject();
				_maxAge = "year";
				return true;
			} else {
				try {
					// Blocks this background thread on the Volley request; interruption or request
					// failure lands in the catch below and yields false.
					JSONObject response = Api.CommunityMediaGet(page, new JSONArray(sources), 50, new VolleyFuture<JSONObject>()).get();
					if (response != null) {
						JSONArray jOrder;
						JSONObject mediaObj;
						jOrder = response.optJSONArray("order");
						// A response without an order array counts as failure.
						if (jOrder != null) {
							// Page 0 starts a fresh list and map. Later pages append to copies of
							// what was already loaded.
							if (page == 0) {
								_order = new ArrayList<String>();
								_media = new JSONObject();
							} else {
								_order = new ArrayList<String>(_order);
								// Serialising and reparsing makes a separate copy, so the map the
								// adapters are reading is not changed off the UI thread.
								_media = new JSONObject(_media.toString());
							}

							mediaObj = response.optJSONObject("media");
							for (int i = 0; i < jOrder.length(); i++) {
								String mediaId = jOrder.optString(i);
								_order.add(mediaId);

								// An id in order with no matching entry in media throws
								// JSONException, which fails the whole page.
								_media.put(mediaId, mediaObj.getJSONObject(mediaId));
							}

							_maxAge = response.optString("maxAge");

							// If the server omits hasMoreMatches, optBoolean gives false, so
							// paging stops.
							_finishedLoading = !response.optBoolean("hasMoreMatches");
							_loadingMore = false;

							return true;
						}
					}
				} catch (JSONException e) {
					PLLog.printStackTrace(e);
				}
				catch (InterruptedException | ExecutionException ignored) {}

				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// A later page that fails leaves what is shown, and is asked for again when the last
			// item is shown.
			if (!success && currentPage > 0) {
				currentPage--;
				loadingMore = false;
				loadingMoreView.setVisibility(View.GONE);
				loadMediaTask = null;
				return;
			}

			// On page 0 these are the copies taken in onPreExecute when the fetch failed, so the
			// data stays unchanged and only a message is shown.
			order = _order;
			media = _media;
			maxAge = _maxAge;
			finishedLoading = _finishedLoading;
			loadingMore = _loadingMore;

			if (!success) {
				showMessage(getString(R.string.unable_to_retrieve, "media"));
			} else if (SettingsManager.getIntegerSet(SettingsManager.Setting.MediaSourcesSelected).isEmpty()) {
				showMessage(getString(R.string.no_sources) + "\n\n" + getString(R.string.select_at_least_one_source));
			} else if (order.size() == 0) {
				showMessage(getString(R.string.no_articles_from_selected_sources, maxAge));
			} else {
				listViewAdapter.notifyDataSetChanged();
				gridViewAdapter.notifyDataSetChanged();
				emptyView.setVisibility(View.GONE);
				imageLayout.setVisibility(View.VISIBLE);
				loadingMoreView.setVisibility(View.GONE);
				showLoading(false);
			}

			// Cleared on every path so that loadMedia(false) can start a fetch again.
			loadMediaTask = null;
		}

	}

	/**
	 * Shows one square thumbnail per item, reading the same order and media fields as the list
	 * adapter.
	 */
	public class GridViewAdapter extends RecyclerView.Adapter<MediaViewHolder> {

		@Override
		public int getItemCount() {
			return order.size();
		}

		@Override
		public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			SquareImageView view = (SquareImageView) getLayoutInflater().inflate(R.layout.square_imageview, parent, false);
			view.setUseWidth(true);
			view.setBackgroundColor(PLUtil.getColor(R.color.Black));

			return new MediaViewHolder(view, true);
		}

		@Override
		public void onBindViewHolder(MediaViewHolder holder, int position) {
			// Binding the final position is the trigger for paging; loadingMore and
			// finishedLoading stop a second request or one past the end.
			if (!loadingMore && !finishedLoading && position + 1 == getItemCount()) {
				loadNextPage();
			}
			String mediaID = order.get(position);
			JSONObject jMedia = media.optJSONObject(mediaID);

			holder.mediaID = mediaID;

			// Prefers url_small, falls back to url, and passes null when neither is present.
			String url = jMedia.optString("url_small", jMedia.optString("url", null));
			((SquareImageView) holder.itemView).setImageUrl(url, NetworkUtil.getInstance().getImageLoader());
		}
	}

	/**
	 * Holds the id of the item the row is currently bound to. The share button reads it when
	 * clicked, and the file-based setMediaImage compares it to drop results for a recycled row.
	 */
	private class MediaViewHolder extends PLRecyclerViewHolder {

		boolean isGrid;
		String mediaID;

		public MediaViewHolder(View itemView, boolean isGrid) {
			super(itemView);
			this.isGrid = isGrid;
			mediaID = null;
		}
	}

	public class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.ViewHolder> {

		@Override
		public int getItemCount() {
			return order.size();
		}

		/**
		 * Shares the item's link field as plain text through the system chooser.
		 */
		public void shareMedia(String mediaID) {
			JSONObject item = media.optJSONObject(mediaID);

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out this photo");
			sendIntent.putExtra(Intent.EXTRA_TEXT, item.optString("link"));
			startActivity(Intent.createChooser(sendIntent, getString(R.string.Share_using)));
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = getLayoutInflater().inflate(R.layout.media_entry, parent, false);

			ViewHolder holder = new ViewHolder(view, false);
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// Same paging trigger as the grid adapter, so whichever view is visible drives
			// loading.
			if (!loadingMore && !finishedLoading && position + 1 == getItemCount()) {
				loadNextPage();
			}

			String mediaID = order.get(position);
			JSONObject jMedia = media.optJSONObject(mediaID);

			holder.mediaID = mediaID;
			holder.orgName.setText(jMedia.optString("orgName"));
			// Shows the created timestamp formatted as, for example, "Mar 5, 2020".
			holder.date.setText(DateUtil.formatDateTime(DateUtil.parseDateTime(jMedia.optString("created")), "MMM d, yyyy"));
			// Optional fields are hidden when blank so recycled rows do not keep text from a
			// previous item.
			if (PLUtil.validateString(jMedia.optString("groupName"))) {
				holder.groupName.setText(jMedia.optString("groupName"));
				holder.groupName.setVisibility(View.VISIBLE);
			} else {
				holder.groupName.setVisibility(View.GONE);
			}
			if (PLUtil.validateString(jMedia.optString("combinedDescription"))) {
				holder.description.setText(jMedia.optString("combinedDescription"));
				holder.description.setVisibility(View.VISIBLE);
			} else {
				holder.description.setVisibility(View.GONE);
			}

			if (PLUtil.validateString(jMedia.optString("orgThumbnail"))) {
				holder.orgImage.setImageUrl(jMedia.optString("orgThumbnail"), NetworkUtil.getSharedImageLoader());
			} else {
				// A null URL clears any thumbnail left from a previous binding, so the default
				// image shows instead.
				holder.orgImage.setImageUrl(null, null);
			}

			String sourceType = jMedia.optString("sourceType");
			int typeIcon = Feed.getTypeImageResource(sourceType);
			holder.sourceImage.setVisibility(View.VISIBLE);
			holder.sourceImage.setImageResource(typeIcon);

			setMediaImage(holder.mediaImage, jMedia.optString("url"), jMedia.optInt("width"), jMedia.optInt("height"));
		}

		public class ViewHolder extends MediaViewHolder {
			TextView orgName;
			TextView date;
			TextView groupName;
			TextView description;
			NetworkImageView orgImage;
			ImageView sourceImage;
			ImageView shareImage;
			NetworkImageView mediaImage;
			View mediaImagePlaceholder;

			public ViewHolder(View itemView, boolean isGrid) {
				super(itemView, isGrid);

				orgName = (TextView) itemView.findViewById(R.id.organization_name);
				date = (TextView) itemView.findViewById(R.id.date);
				groupName = (TextView) itemView.findViewById(R.id.group_name);
				description = (TextView) itemView.findViewById(R.id.description);
				orgImage = (NetworkImageView) itemView.findViewById(R.id.organization_image);
				sourceImage = (ImageView) itemView.findViewById(R.id.source_image);
				shareImage = (ImageView) itemView.findViewById(R.id.share_image);
				mediaImage = (NetworkImageView) itemView.findViewById(R.id.media_image);
				mediaImagePlaceholder = itemView.findViewById(R.id.media_image_placeholder);

				// The listener is set once per holder and reads mediaID when clicked, so it
				// follows whatever item the holder is rebound to.
				shareImage.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    PLLog.debug("Sharing image mediaID: " + mediaID);
	                    shareMedia(mediaID);
	                }
	            });

				orgImage.setDefaultImageResId(R.drawable.organization_default);
				orgImage.setErrorImageResId(R.drawable.organization_default);
			}

		}
	}

	/**
	 * Replaces the media views with a text message and ends the loading indicator.
	 */
	private void showMessage(String msg) {
		imageLayout.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setText(msg);
		showLoading(false);
	}

	private void updateView() {
		if (isGridView) {
			gridView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			gridView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * currentPage is incremented before the fetch starts; if that page fails, onPostExecute
	 * decrements it so the same page is asked for again next time.
	 */
	private void loadNextPage() {
		currentPage++;
		loadMediaTask = new LoadMedia().execute((Integer) currentPage);
		// Set right after starting the task, still on the UI thread and before any further bind,
		// so the adapters' guard sees it.
		loadingMore = true;
		loadingMoreView.setVisibility(View.VISIBLE);
	}

	/**
	 * Decodes the file scaled to the grid cell size; a null file clears the view, and an
	 * OutOfMemoryError leaves the view unchanged.
	 */
	private void setGridViewImage(ImageView imageView, File image) {
		if (image != null) {
			try {
				imageView.setImageBitmap(PLUtil.decodeFile(image, gridItemSize));
			} catch (OutOfMemoryError e) {
				// Ignore it. No need to show the picture.
			}
		} else {
			imageView.setImageBitmap(null);
		}
	}

	/**
	 * Fits an image into maxMediaImageWidth by maxMediaImageHeight, keeping its aspect ratio, and
	 * uses the full box when either dimension is 0. With a 1000 by 1333 box: 2000x1000 becomes
	 * 1000x500; 600x1200 becomes 666x1333; 900x1000 first gives width 1199, which is too wide, so
	 * it becomes 1000x1111.
	 */
	private Size getTargetMediaSize(int actualWidth, int actualHeight) {
		int adjustedWidth;
		int adjustedHeight;
		if (actualWidth == 0 || actualHeight == 0) {
			adjustedWidth = maxMediaImageWidth;
			adjustedHeight = maxMediaImageHeight;
		} else {
			// Square images take the else branch: 500x500 gives width 1333, which is clamped to
			// 1000x1000.
			if (actualWidth > actualHeight) {
				adjustedWidth = maxMediaImageWidth;
				adjustedHeight = (int)(actualHeight * ((float)maxMediaImageWidth / actualWidth));
			} else {
				adjustedHeight = maxMediaImageHeight;
				adjustedWidth = (int)(actualWidth * ((float)maxMediaImageHeight / actualHeight));
				if (adjustedWidth > maxMediaImageWidth) {
					adjustedWidth = maxMediaImageWidth;
					adjustedHeight = (int)(actualHeight * ((float)maxMediaImageWidth / actualWidth));
				}
			}
		}

		return new Size(adjustedWidth, adjustedHeight);
	}

	private void setMediaImage(NetworkImageView imageView, String url, int actualWidth, int actualHeight) {
		Size imageSize = getTargetMediaSize(actualWidth, actualHeight);

		// Changes the existing layout params in place so the view is sized before the image
		// arrives.
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		params.width = imageSize.width;
		params.height = imageSize.height;

		// A blank URL becomes null, which clears the view instead of showing the previous row's
		// image.
		imageView.setImageUrl(PLUtil.validateString(url) ? url : null, NetworkUtil.getSharedImageLoader());
	}

	/**
	 * Sizes a placeholder at once, then decodes the file off the UI thread and swaps in the image,
	 * which can then be tapped to open it.
	 */
	private void setMediaImage(final ImageView imageView, final View imageViewPlaceholder, final File image, int actualWidth, int actualHeight, String mediaID, MediaViewHolder holder) {
		// The holder may have been rebound to another item since this call was scheduled; only the
		// current item is drawn.
		if (!mediaID.equals(holder.mediaID)) {
			return;
		}

		final Size imageSize = getTargetMediaSize(actualWidth, actualHeight);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize.width, imageSize.height);
		params.gravity = Gravity.CENTER;

		// The real image is hidden and its click handler removed until decoding succeeds, so a
		// recycled view shows neither an old bitmap nor an old tap target.
		imageView.setImageBitmap(null);
		imageView.setVisibility(View.GONE);

		imageViewPlaceholder.setLayoutParams(params);
		imageViewPlaceholder.setVisibility(View.VISIBLE);
		imageView.setOnClickListener(null);

		if (image != null) {
			PLUtil.execute(new Runnable() {
                public void run() {
					// Decoding is tried at full, half and quarter size, and stops at the first one
					// that fits in memory; if all three fail, the placeholder stays.
					double[] scales = {1.0, 0.5, 0.25};
					for (double scale : scales) {
						try
						{
							final Bitmap bitmap = PLUtil.decodeFile(image, (int) (imageSize.width * scale), (int) (imageSize.height * scale));
							runOnUiThread(new Runnable() {
								public void run() {
									// Layout params are applied on the UI thread, together with
									// the bitmap.
									imageView.setLayoutParams(params);
									imageView.setImageBitmap(bitmap);

									imageViewPlaceholder.setVisibility(View.GONE);
									imageView.setVisibility(View.VISIBLE);
									imageView.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											PLUtil.viewImage(Media.this, image);
										}
									});
								}
							});
							// Stops trying smaller sizes once a bitmap has been decoded and handed
							// to the UI thread.
							break;
						} catch (OutOfMemoryError e) {
							// try the next, smaller scale
						}
					}

                }
            });
		}
	}

	/**
	 * Width and height in pixels returned by getTargetMediaSize.
	 */
	private class Size {
		public int width;
		public int height;

		public Size(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}
	private BroadcastReceiver mediaChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Paging is reset at once, so the next fetch, whether now or on resume, starts at page
			// 0 and replaces the data.
			currentPage = 0;
			if (visible) {
				// Cancels any fetch in progress so its results are not published after the reload
				// starts.
				loadMedia(true); // Load from beginning
			} else {
				needsRefresh = true;
			}
		}
	};
}
