/*
 * Robolectric tests that drive the app from HomeScreen into ArticleViewPager and check each shown
 * page against the Article read back through DatabaseUtil. Every test chooses a district and calls
 * home(), which waits until no organization's ORG_SOURCES resource is stale. It then follows the
 * intent that was started. page() waits until a page's ViewSwitcher shows child 0 and its date
 * text is filled, so assertions only look at an article that is on screen. Screenshots are taken
 * along the way.
 */
package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.SettingsManager;
import net.dorrilin.common.model.Article;
import net.dorrilin.common.model.Feed;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.widget.Marquee;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandIn;

/** Reading and swiping articles, from the launcher against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPackageMonitor.class)
public class ArticleViewPagerTest {
    /**
     * Runs once before any test in the class.
     */
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    /**
     * Runs before each test, so every test starts from Robo.freshInstall rather than from what an
     * earlier test stored.
     */
    @Before
    public void fresh() {
        Robo.freshInstall();
    }

    @Test
    public void newsPagesThroughArticlesLoadedFromTheServerAndSharesThem() {
        Robo.chooseDistrict("alpha.qa.example");
        ArticleViewPager pager = Robo.follow(Robo.openRow(home(), "News"));
        // The NewsEntries setting is read as the article ids in page order: page 0 is
        // entries.get(0), page 1 is entries.get(1), and its size is the count shown in the menu
        // title.
        List<Integer> entries = SettingsManager.getIntegerList(SettingsManager.Setting.NewsEntries);
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.article_pager);

        // The first article, not stored before, comes from the server.
        View first = page(viewPager, 0);
        Article article = DatabaseUtil.queryForId(Article.class, entries.get(0));
        // The WebView's text can't be read back, so the title is looked for in the HTML last
        // passed to loadDataWithBaseURL.
        assertTrue(shadowOf((WebView) first.findViewById(R.id.entry_content)).getLastLoadDataWithBaseURL().data.contains(article.getTitle()));
        assertEquals(article.getFeed().getName(), text(first, R.id.feedName));
        assertTrue(text(first, R.id.orgName).length() > 0);
        assertTrue(text(first, R.id.date).length() > 0);
        Robo.screenshot(pager, "article-1");

        // Swiping shows the next one, with its title and picture.
        viewPager.setCurrentItem(1);
        View second = page(viewPager, 1);
        Article next = DatabaseUtil.queryForId(Article.class, entries.get(1));
        assertEquals(next.getTitle(), text(second, R.id.title));
        // The picture appears later than the text, so its visibility is polled rather than
        // asserted at once.
        Robo.waitUntil("the picture", () -> second.findViewById(R.id.image).getVisibility() == View.VISIBLE);
        // With 12 entries, for example, the first menu item must read current_of_count formatted
        // with 2 and 12, as the second page is shown.
        assertEquals(pager.getString(R.string.current_of_count, 2, entries.size()),
                String.valueOf(shadowOf(pager).getOptionsMenu().getItem(0).getTitle()));
        Robo.screenshot(pager, "article-2");

        pager.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        // Share starts a chooser, and the share intent travels as its EXTRA_INTENT; the text sent
        // is the title, a newline, then the link.
        Intent share = Robo.nextStarted(pager).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(next.getTitle() + "\n" + next.getLink(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void topStoryStoredByHomeShowsWithItsFeed() {
        Robo.chooseDistrict("alpha.qa.example");
        HomeScreen home = home();
        Marquee marquee = (Marquee) home.findViewById(R.id.home_marquee);
        // The marquee is empty until top stories arrive, so clicking it before then would open
        // nothing to check.
        Robo.waitUntil("top stories", () -> marquee.getItemCount() > 0);
        home.marqueeClicked(marquee);
        Intent topStories = Robo.nextStarted(home);
        ArticleViewPager pager = Robo.follow(topStories);
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.article_pager);
        View shown = page(viewPager, viewPager.getCurrentItem());
        // The entryID extra of the started intent names the article the pager opens on.
        Article article = DatabaseUtil.queryForId(Article.class, topStories.getIntExtra("entryID", -1));
        assertEquals(article.getFeed().getName(), text(shown, R.id.feedName));
    }

    @Test
    public void articleOfAFeedNotStoredShowsWithoutItsFeed() {
        Robo.chooseDistrict("alpha.qa.example");
        HomeScreen home = home();
        // The feeds are deleted after home() has stored them, so the article's feed is missing.
        // The page must then hide feedName (GONE) and keep feed_type's space (INVISIBLE) while
        // still showing the date.
        DatabaseUtil.deleteAll(Feed.class);
        ArticleViewPager pager = Robo.follow(Robo.openRow(home, "News"));
        View first = page((ViewPager) pager.findViewById(R.id.article_pager), 0);
        assertTrue(text(first, R.id.date).length() > 0);
        assertEquals(View.GONE, first.findViewById(R.id.feedName).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.feed_type).getVisibility());
    }

    /** Home once it has stored the sources, feeds among them, of every organization. */
    private static HomeScreen home() {
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        Robo.waitUntil("the feeds", ArticleViewPagerTest::feedsStored);
        return home;
    }

    /**
     * Returns false while any organization's ORG_SOURCES is stale, and also when no organization
     * is stored yet, so the wait can't end before the organization list itself has loaded.
     */
    private static boolean feedsStored() {
        List<Organization> orgs = DatabaseUtil.queryForAll(Organization.class);
        for (Organization org : orgs) {
            if (net.dorrilin.common.PLUtil.isResourceStale(net.dorrilin.common.PLUtil.Resource.ORG_SOURCES, org.getId())) {
                return false;
            }
        }
        return !orgs.isEmpty();
    }

    /** The page's view once its article is shown. */
    private static View page(ViewPager viewPager, int position) {
        FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
        // The view is null until the fragment is created; child 0 of the switcher and a non-empty
        // date mean the article has replaced whatever the switcher showed before.
        Robo.waitUntil("page " + position, () -> {
            View view = adapter.getItem(position).getView();
            return view != null && ((android.widget.ViewSwitcher) view.findViewById(R.id.switcher)).getDisplayedChild() == 0
                    && text(view, R.id.date).length() > 0;
        });
        // Fetched again after the wait because the view found inside the lambda stays local to it.
        return adapter.getItem(position).getView();
    }

    private static String text(View view, int id) {
        // String.valueOf gives "null" for a null text instead of throwing, so the length checks
        // above still run.
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
