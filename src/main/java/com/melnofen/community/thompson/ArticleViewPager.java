/*
 * Pages through a list of article IDs, one ArticleFragment per entry, opening at the entry named
 * by the launching intent. onCreate reads the extras, builds the ID list either from the
 * "topStories" extra or from a stored list keyed by the mash name, and attaches MashPagerAdapter.
 * onCreateOptionsMenu then adds a "current of count" item and, when the current article has a
 * sharing intent, a share action. After that, onPageSelected keeps both items in step with the
 * selected page. The adapter's per-ID fragment cache is what lets the menu code and the pager work
 * on the same fragment instance.
 */
package com.melnofen.community.thompson;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ShareActionProvider;

import java.util.List;

import net.dorrilin.common.PLActivity;
import net.dorrilin.common.SettingsManager;

public class ArticleViewPager extends PLActivity implements ViewPager.OnPageChangeListener
{
    private List<Integer> mArticles;
    private int mashID;
    private ViewPager mPager;
    private MashPagerAdapter adapter;
    private ShareActionProvider sharingProvider;
    private MenuItem mCountDisplay;

    @Override
    protected String getAnalyticsViewTitle()
    {
        String title;
        switch (mashID)
        {
            case 1:
                title = "Mash - News - Detail";
                break;
            case 2:
                title = "Mash - Sports - Detail";
                break;
            case 3:
                title = "Mash - Superintendent - Detail";
                break;
            default:
                title = "Top Stories";
                break;
        }
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED); // by default, we didn't do anything, back button
        final Intent intent = getIntent();
        // A missing "mashID" extra yields -1, which later selects the default analytics title and
        // the "-1"-based name passed to PLUtil.MashName.
        mashID = intent.getIntExtra("mashID", -1);
        final int startEntry = intent.getIntExtra("entryID", -1);

        if (intent.hasExtra("title"))
            setTitle(intent.getStringExtra("title"));

        // With no "entryID" extra no layout is set and mPager, adapter and mArticles stay null, so
        // the menu below adds none of its items.
        if(startEntry != -1)
        {
            setContentView(R.layout.article_pager);
            mPager = (ViewPager)findViewById(R.id.article_pager);
            adapter = new MashPagerAdapter(getSupportFragmentManager());
            // An explicit "topStories" list in the intent takes precedence over the stored
            // per-mash entry list.
            if(intent.hasExtra("topStories"))
                mArticles = intent.getIntegerArrayListExtra("topStories");
            else
                mArticles = SettingsManager.getIntegerList(SettingsManager.Setting.fromKey(PLUtil.MashName(mashID)+"_entries"));

            mPager.setAdapter(adapter);
            // The start page is found by value, not position. For example, with IDs [40, 41, 42]
            // and entryID 41, the pager opens at index 1; an ID absent from the list gives indexOf
            // -1.
            mPager.setCurrentItem(mArticles.indexOf(startEntry));
            // On a fresh create, sharingProvider and mCountDisplay are still null here, so this
            // call changes nothing. The initial counter and share intent come from
            // onCreateOptionsMenu instead.
            onPageSelected(mArticles.indexOf(startEntry));
            // The listener is attached only after the initial setCurrentItem, so the start
            // position is not reported through the listener.
            mPager.setOnPageChangeListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // mPager is null when no "entryID" extra was given, so no counter or share item is added.
        if (mPager == null)
            return true;
        // The counter is 1-based: current item 0 in a list of 5 shows as 1 of 5 through the
        // current_of_count format.
        mCountDisplay = menu.add(getString(R.string.current_of_count, mPager.getCurrentItem() + 1, mArticles.size()));
        mCountDisplay.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mCountDisplay.expandActionView();
        // getItem may create and cache the fragment for this position. The share item is added
        // only when that fragment returns a non-null sharing intent.
        Intent articleShare = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
        if (articleShare != null) {
            sharingProvider = new ShareActionProvider(this);
            sharingProvider.setShareIntent(articleShare);
            MenuItem shareMenuItem = menu.add(0, R.id.menu_share, 0, "Share this article").setIcon(R.drawable.ic_menu_share).setActionProvider(sharingProvider);
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        if (item.getItemId() == R.id.menu_share)
        {
            Intent shareIntent = adapter.getItem(mPager.getCurrentItem()).getSharingIntent();
            if (shareIntent != null)
            {
                startActivity(Intent.createChooser(shareIntent, "Share using..."));
            }
            // The share item counts as handled even when the fragment has no intent to share.
            handled = true;
        }
        else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // sharingProvider exists only if the page shown when the menu was built could be shared.
        // Once it exists, it is re-pointed at each newly selected page's intent, and its listener
        // is set again on every selection.
        if(sharingProvider != null)
        {
            sharingProvider.setShareIntent(adapter.getItem(position).getSharingIntent());
            sharingProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener()
            {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent)
                {
                    // Each share target the user picks is logged as a "Share Link" analytics
                    // event.
                    PLUtil.analyticsTrackEvent(ArticleViewPager.this, "Share Link");
                    return false;
                }
            });
        }
        if(mCountDisplay != null)
            mCountDisplay.setTitle(getString(R.string.current_of_count, position + 1, mArticles.size()));
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Supplies one ArticleFragment per ID in mArticles and keeps every fragment it creates in a
     * SparseArray keyed by article ID. Repeated getItem calls for an entry therefore return the
     * same instance.
     */
    private class MashPagerAdapter extends FragmentStatePagerAdapter
    {
        SparseArray<ArticleFragment> articles = new SparseArray<ArticleFragment>();

        public MashPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public ArticleFragment getItem(int position)
        {
            // The position is translated to an article ID first, so the cache is keyed by ID
            // rather than by position.
            int entryID = mArticles.get(position);
            ArticleFragment frag = articles.get(entryID);
            if(frag == null)
            {
                Bundle args = new Bundle();
                args.putInt("articleID", entryID);
                // The article ID reaches the fragment only through its "articleID" argument.
                frag = (ArticleFragment)ArticleFragment.instantiate(ArticleViewPager.this, ArticleFragment.class.getName(), args);
                articles.put(entryID, frag);
            }
            return frag;
        }

        @Override
        public int getCount()
        {
            return mArticles.size();
        }
    }
}
