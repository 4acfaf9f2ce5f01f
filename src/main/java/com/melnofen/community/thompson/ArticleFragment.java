/*
 * Shows one feed article, given by the "articleID" argument, as HTML in a web view, with its
 * title, organization, posting date, feed label and an image or video preview. onCreateView starts
 * LoadArticle. That task reads the article from the local database, fetches it from the API when
 * it is missing or has no summary, saves it and builds the share intent. Then, on the UI thread,
 * it calls populateDisplay and switches from the loading view to the content. populateDisplay
 * takes the image from the cache, falls back to the thumbnail or a background ImageLoaderTask
 * download, and sets the video flags that onClick reads to choose what to open.
 */
package com.melnofen.community.thompson;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class ArticleFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Written by LoadArticle on a background thread and read later on the UI thread. It is null
	 * after a failed fetch, which populateDisplay shows as the error view.
	 */
	private Article article;
	private ViewSwitcher mSwitcher;
	/**
	 * Built by createShareIntent and reused afterwards; null until an article is loaded.
	 */
	private Intent shareIntent;
	private Integer articleID;
	private View loadingError;
	private ImageView imageView;
	/**
	 * Cache file chosen by populateDisplay. onClick opens it when it exists on disk, and otherwise
	 * opens the remote image URL.
	 */
	private File image;
	private AsyncTask<Void, Void, Void> articleLoader;
	private AsyncTask imageLoader;
	/**
	 * A YouTube feed article plays by its ID. hasVideo is set only when this is false, so the two
	 * flags never both hold.
	 */
	private boolean hasYouTubeVideo = false;
	private boolean hasVideo = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Bundle.getInt returns 0 when the argument is absent.
		articleID = getArguments().getInt("articleID");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.article_display, container, false);
		mSwitcher = (ViewSwitcher) root.findViewById(R.id.switcher);
		loadingError = root.findViewById(R.id.error);
		imageView = (ImageView) root.findViewById(R.id.image);
		
		((TextView) loadingError.findViewById(R.id.error_message)).setText(getString(R.string.error));
		
		//get the article and populate the display on subsequent successful load, otherwise display error
		articleLoader = new LoadArticle();
		PLUtil.executePooledAsyncTask(articleLoader);
		
		return root;
	}
	
	@Override
	public void onDestroy()
	{
		// The article load is interrupted, but an image download is allowed to finish. Either way,
		// a cancelled task skips its onPostExecute.
		if (articleLoader != null) articleLoader.cancel(true);
		if (imageLoader != null) imageLoader.cancel(false);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view)
	{
		// Opens the YouTube video by ID, the video URL, or the image, in that order of preference.
		// For the image, the cached file is preferred over the remote URL. Only the YouTube case
		// retries when no app handles the intent.
		if (view.getId() == R.id.play_video || view.getId() == R.id.image)
		{
			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
			
			if (hasYouTubeVideo)
			{
				i.setData(Uri.parse("vnd.youtube:" + article.geteID()));
			} else if (hasVideo)
			{
				i.setData(Uri.parse(article.getVideoURL()));
			} else
			{
				if (image.exists())
				{
					i.setDataAndType(Uri.fromFile(image), "image/*");
				} else
				{
					i.setDataAndType(Uri.parse(article.getImageURL()), "image/*");
				}
			}
			
			try
			{
				startActivity(i);
			} catch (ActivityNotFoundException e)
			{
				//if there is no YouTube app then start the youtube website
				if (hasYouTubeVideo)
				{
					i.setData(Uri.parse("http://www.youtube.com/watch?v=" + article.geteID()));
					startActivity(i);
				}
			}
		}
	}
	
	public void populateDisplay()
	{
		// Does nothing once the view is gone. An article or feed that did not load hides the
		// loading overlay and shows the error view.
		View view = getView();
		if (view != null)
		{
			if (article == null || article.getFeed() == null)
			{
				view.findViewById(R.id.loading_overlay).setVisibility(View.INVISIBLE);
				loadingError.setVisibility(View.VISIBLE);
			} else
			{
				TextView titleTextView = (TextView) view.findViewById(R.id.title);
				// The title is hidden when the summary already contains it, so it is not shown
				// twice. A null summary always shows the title.
				if (article.getSummary() == null || !(article.getSummary().contains(article.getTitle())))
				{
					titleTextView.setText(article.getTitle());
					titleTextView.findViewById(R.id.title).setVisibility(View.VISIBLE);
				} else
				{
					titleTextView.setText("");
					titleTextView.setVisibility(View.GONE);
				}
				
				WebView articleView = (WebView) view.findViewById(R.id.entry_content);
				articleView.setFocusableInTouchMode(false);
				articleView.setFocusable(false);
				articleView.setWebViewClient(new net.dorrilin.common.PLUtil.LaunchUrlWebViewClient(getActivity(), article.getTitle()));
				
				if (PLUtil.validateString(article.getSummary()))
				{
					// Removes bracket codes such as "[caption id=1]" and "[/caption]" before links
					// are turned into HTML.
					String content = article.getSummary().replaceAll("\\[/?caption.*?\\]", "");
					String html = PLUtil.linkifyHtml(content);
					
					articleView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				} else if (article.getSummary() == null)//content is null on error
				{
					loadingError.setVisibility(View.VISIBLE);
				}
				
				if (article.getFeed().getOrganization() != null)
				{
					((TextView) view.findViewById(R.id.orgName)).setText(article.getFeed().getOrganization().getName());
				}
				
				//article was posted today, show time, else post yesterday, else show weekday name, else show month and day
				String pattern;
				DateTime today = DateTime.now();
				// Compares start-of-day values, so any post from today shows only the time. The
				// zone is added to the pattern when the organization's offset differs from the
				// device's at this moment.
				if (DateTime.now().withTimeAtStartOfDay().equals(article.getPosted().withTimeAtStartOfDay()))
				{
					pattern = "hh:mm a";
					DateTimeZone systemTZ = DateTimeZone.getDefault();
					DateTimeZone orgTZ = PLUtil.getLoginOrgTimezone();
					if (orgTZ != null && orgTZ.getOffset(today) != systemTZ.getOffset(today))
					{
						pattern += " z";
					}
				} else if (DateTime.now().withTimeAtStartOfDay().minusDays(1).equals(article.getPosted().withTimeAtStartOfDay()))
				{
					pattern = "'" + getString(R.string.yesterday) + "'"; //this unusual signage so its treated as a string and not a pattern
				} else if (article.getPosted().getWeekOfWeekyear() == today.getWeekOfWeekyear()
						&& article.getPosted().getWeekyear() == today.getWeekyear())
				{
					pattern = "EEEE";
				} else
				{
					pattern = "MMM d";
				}
				((TextView) view.findViewById(R.id.date)).setText(DateUtil.formatDateTime(article.getPosted(), pattern));
				
				//set up icon image for item type and name. the favorite feed default feed should not be shown	hence the string checking	
				boolean showFeedName = false;
				int typeIcon = 0;
				String type = article.getFeed().getType();
				String feedName = article.getFeed().getName();
				
				hasYouTubeVideo = "YOUTUBE".equals(type);
				hasVideo = !hasYouTubeVideo && PLUtil.validateString(article.getVideoURL());
				
				// A feed whose name is the type's default name is not shown. An unknown type, or
				// none (a feed not stored locally), leaves the icon at 0, so it is hidden below.
				if (type != null) switch (type)
				{
					case "RSS":
						showFeedName = !"News".equals(feedName);
						typeIcon = R.drawable.ic_rss_small;
						break;
					case "TWITTER":
						showFeedName = !"Twitter".equals(feedName);
						typeIcon = R.drawable.ic_twitter_small;
						break;
					case "FACEBOOK":
						showFeedName = !"Facebook".equals(feedName);
						typeIcon = R.drawable.ic_facebook_small;
						break;
					case "YOUTUBE":
						showFeedName = !"YouTube".equals(feedName);
						typeIcon = R.drawable.ic_youtube_small;
						break;
				}
				
				// Only video articles make the image clickable here. setupImage also sets the
				// listener whenever an image is shown.
				if (hasYouTubeVideo || hasVideo)
				{
					view.findViewById(R.id.play_video).setVisibility(View.VISIBLE);
					view.findViewById(R.id.play_video).setOnClickListener(this);
					view.findViewById(R.id.image).setOnClickListener(this);
				}
				
				if (showFeedName)
				{
					((TextView) view.findViewById(R.id.feedName)).setText(feedName);
				} else
				{
					view.findViewById(R.id.feedName).setVisibility(View.GONE);
				}
				if (typeIcon != 0)
				{
					((ImageView) view.findViewById(R.id.feed_type)).setImageResource(typeIcon);
				} else
				{
					view.findViewById(R.id.feed_type).setVisibility(View.INVISIBLE);
				}
				
				// Image lookup order: cached full image, then cached thumbnail, then a download
				// when online. With no network, the image area is hidden.
				if (PLUtil.validateString(article.getImageURL()))
				{
					image = PLUtil.getCachedFile(article.getImageURL());
					if (image.exists())
					{
						setupImage(image);
					} else
					{
						if (PLUtil.validateString(article.getThumbnailURL()))
							image = PLUtil.getCachedFile(article.getThumbnailURL());
						if (image.exists())
						{
							setupImage(image);
						} else
						{
							if (PLUtil.isNetworkOn()) //try to download the image and show it on success
							{
								// Kept in a field so onDestroy can cancel it.
								imageLoader = new ImageLoaderTask().execute();
							} else
							{
								view.findViewById(R.id.article_image).setVisibility(View.GONE);
							}
						}
					}
				} else
				{
					view.findViewById(R.id.article_image).setVisibility(View.GONE);
				}
			}
		}
	}
	
	//returns null if the shareIntent can't be set up
	public Intent getSharingIntent()
	{
		// Built lazily, only once an article with a summary exists; later calls return the same
		// intent.
		if (shareIntent == null && article != null && article.getSummary() != null)
		{
			createShareIntent();
		}
		return shareIntent;
	}
	
	/**
	 * Decodes the file into the image view and makes the view visible and clickable. A null file
	 * is resolved to the cached full image, or to the thumbnail when the full image is missing. An
	 * out-of-memory decode is only logged, so the image is not shown.
	 */
	@SuppressWarnings("ConstantConditions")
	private void setupImage(File image)
	{
		if (image == null)
		{
			image = PLUtil.getCachedFile(article.getImageURL());
			if (!image.exists())
			{
				image = PLUtil.getCachedFile(article.getThumbnailURL());
			}
		}
		View root = getView();
		if (root == null) return;
		ImageView imageView = (ImageView) root.findViewById(R.id.image);
		try
		{
			imageView.setImageBitmap(PLUtil.decodeFile(image));
			imageView.setVisibility(View.VISIBLE);
			imageView.setOnClickListener(this);
		} catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
	}
	
	private void createShareIntent()
	{
		if (article != null)
		{
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out this article");
			// The shared text is the title and the share link on separate lines.
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, article.getTitle() + "\n" + article.getShareLink());
		}
	}
	
	private class ImageLoaderTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * A failed download clears the image URL and saves the article, so later displays hide the
		 * image instead of trying again.
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			File image = NetworkUtil.download(article.getImageURL());
			if (image == null)
			{
				article.setImageURL(null);
				DatabaseUtil.update(article);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid)
		{
			// Shows the image only if the URL was kept and the file is now in the cache.
			if (article.getImageURL() != null)
			{
				File f = PLUtil.getCachedFile(article.getImageURL());
				if (f.exists())
				{
					setupImage(f);
				}
			}
		}
	}
	
	private class LoadArticle extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// Child 1 is shown while loading; onPostExecute switches back to child 0 for the
			// content.
			mSwitcher.setDisplayedChild(1);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Local copy first. An absent article, or one without summary text, is fetched
				// from the API, created or merged, and saved back.
				article = DatabaseUtil.queryForId(Article.class, articleID);
				if (article == null || !PLUtil.validateString(article.getSummary()))
				{
					try
					{
						// Blocks on the request, which is valid only off the UI thread. The
						// article is the first element of the returned array.
						JSONObject jArticle = Api.FeedEntryGet(articleID, true, new VolleyFuture<>()).get().optJSONObject(0);
						if (article == null)
						{
							article = Article.fromJSON(jArticle);
						} else
						{
							Article.updateFromJson(article, jArticle);
						}
						DatabaseUtil.createOrUpdate(article);
					} catch (InterruptedException | ExecutionException e)
					{
						// Clearing the article makes populateDisplay show the error view.
						// Returning here also skips building the share intent.
						article = null;
						return null;
					}
				}
			} catch (NullPointerException e)
			{
				// The exception is only logged, and the load continues with the article as it
				// stands.
				PLLog.printStackTrace(e);
			}
			createShareIntent();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{
			// Fills the content before switching to it, and scrolls back to the top when the view
			// still exists.
			populateDisplay();
			View view = getView();
			if (view == null) return;
			view.findViewById(R.id.scroller).scrollTo(0, 0);
			mSwitcher.setDisplayedChild(0);
		}
	}
}
