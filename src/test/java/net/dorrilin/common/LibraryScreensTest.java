package net.dorrilin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.melnofen.community.thompson.HomeScreen;
import com.melnofen.community.thompson.Robo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.dorrilin.common.util.RecyclerViewRow;
import net.dorrilin.common.widget.ListRecyclerView;
import net.dorrilin.common.widget.PLRecyclerViewHolder;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVideoView;

import standin.StandIn;

/** J33: the library's screens, adapters and fragment, each used as its caller would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryScreensTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    @Before
    public void fresh() {
        StandIn.reset();
        Robo.freshInstall();
    }

    /** The view under root showing the text. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    @Test
    public void aboutRowOfHomeOpensPLInfo() {
        Robo.chooseDistrict("alpha.qa.example");
        PLInfo info = Robo.follow(Robo.openFromHome("About"));
        Robo.screenshot(info, "i20-about");
        assertEquals(PLUtil.getFormattedVersionString(), ((TextView) info.findViewById(R.id.version)).getText().toString());
        View content = info.findViewById(android.R.id.content);
        withText(content, "Terms and conditions").performClick();
        assertEquals("http://www.vendor-four.example/Footer/Terms-of-Use.aspx", Robo.nextStarted(info).getDataString());

        // In developer mode a tap on the background switches the market's branding.
        PLUtil.setDeveloperMode(true);
        ((ViewGroup) content).getChildAt(0).performClick();
        withText(content, "Visit our website").performClick();
        assertEquals("http://vendor-three.example", Robo.nextStarted(info).getDataString());
        withText(content, "Close").performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void selectOrganizationsReturnsTheTickedIDs() {
        Robo.chooseDistrict("alpha.qa.example");
        SelectOrganizations select = Robo.start(SelectOrganizations.class, new Intent()
                .putExtra("allowMultipleSelect", true)
                .putIntegerArrayListExtra("filteredOrgIDs", new ArrayList<>(Arrays.asList(100, 101, 102)))
                .putIntegerArrayListExtra("selectedOrgIDs", new ArrayList<>(Arrays.asList(101))));
        RecyclerView list = (RecyclerView) select.findViewById(android.R.id.list);
        Robo.waitUntil("organizations", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
        Robo.screenshot(select, "i20-select-organizations");

        Robo.tapRow(list, 0);
        assertEquals(new HashSet<>(Arrays.asList(100, 101, 102)), new HashSet<>(shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedOrgIDs")));
        Robo.tapRow(list, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        assertTrue(shadowOf(select).getResultIntent().getIntegerArrayListExtra("selectedOrgIDs").isEmpty());
    }

    @Test
    public void videoPlayerPlaysItsUrlAndClosesWhenDone() {
        PLVideoPlayer player = Robo.start(PLVideoPlayer.class, new Intent().putExtra("url", "http://alpha.qa.example/files/video/welcome.mp4"));
        VideoView video = (VideoView) player.findViewById(R.id.video);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://alpha.qa.example/files/video/welcome.mp4", shadow.getVideoPath());
        assertEquals(View.VISIBLE, player.findViewById(R.id.loading_overlay).getVisibility());

        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void settingsActivityListsVisibleRowsAndReportsTaps() {
        PLSettingsActivity settings = Robo.start(PLSettingsActivity.class, new Intent());
        final List<String> tapped = new ArrayList<>();
        PLSettingsActivity.PLSettingsRow hidden = new PLSettingsActivity.PLSettingsRow("TEXT", "Hidden", "hidden", false);
        settings.addSection(new PLSettingsActivity.PLSettingsSection("General", Arrays.asList(
                new PLSettingsActivity.PLSettingsRow("TEXT", "Sounds", "sounds"), hidden,
                new PLSettingsActivity.PLSettingsRow("TEXT", "Language", "language"))));
        settings.setDataSource(new PLSettingsActivity.PLSettingsDataSource() {
            @Override
            public void onBindViewHolder(PLSettingsActivity.PLSettingsRow row, int position, RecyclerView.ViewHolder holder) {
                ((TextView) holder.itemView).setText((String) row.data);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, String viewType) {
                return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_oneline, parent, false)) { };
            }
        });
        settings.setDelegate((row, position) -> tapped.add(row.rowID));
        settings.reloadAdapter();

        RecyclerView list = (RecyclerView) settings.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        Robo.screenshot(settings, "i20-settings-activity");
        Robo.tapRow(list, 2);
        assertEquals(Arrays.asList("language"), tapped);
        hidden.setVisible(true);
        settings.notifyDataSetChanged();
        Robo.tapRow(list, 2);
        assertEquals(Arrays.asList("language", "hidden"), tapped);
    }

    /**
     * Runs the filter for "park" off the main thread, where Android runs filters (Robolectric runs
     * them on the calling thread), before its list is shown.
     */
    private static void search(android.widget.Filter filter) {
        Thread search = new Thread(() -> filter.filter("park"));
        search.start();
        Robo.waitUntil("search results", () -> !search.isAlive());
    }

    @Test
    public void accountAdaptersSearchTheServerAndOpenTheAccount() {
        Robo.chooseDistrict("alpha.qa.example");
        Robo.nextStarted(Robo.logIn("kmiller", "parent-01"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // The RecyclerView adapter, with the server's search.
        ListRecyclerView recycler = new ListRecyclerView(host);
        AccountRecyclerViewAdapter recyclerAdapter = new AccountRecyclerViewAdapter("STAFF");
        recycler.setAdapter(recyclerAdapter);
        recycler.setOnItemSelectedListener(recyclerAdapter);
        recyclerAdapter.useServerFiltering();
        shadowOf(Looper.getMainLooper()).idle();
        search(recyclerAdapter.getFilter());
        host.setContentView(recycler);
        assertEquals(2, recyclerAdapter.getItemCount());
        assertEquals("Alpha High School", recyclerAdapter.getRow(0).data);
        Robo.tapRow(recycler, 1);
        Intent opened = Robo.nextStarted(host);
        assertEquals(AccountInfo.class.getName(), opened.getComponent().getClassName());
        assertEquals(2003, opened.getIntExtra("accountID", 0));

        // The ListView adapter, with the same search.
        ListView listView = new ListView(host);
        AccountAdapterBase<String, PLFilter.PLFilterable> listAdapter = new AccountAdapterBase<>(host, "STAFF", 0, String.class, null);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(listAdapter);
        search(listAdapter.getFilter());
        host.setContentView(listView);
        assertEquals(2, listAdapter.getCount());
        layOut(listView);
        assertEquals("Alpha High School", ((TextView) listView.getChildAt(0)).getText().toString());
        assertEquals("Linda Park", ((TextView) listView.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        listView.performItemClick(listView.getChildAt(1), 1, listAdapter.getItemId(1));
        assertEquals(2003, Robo.nextStarted(host).getIntExtra("accountID", 0));
    }

    @Test
    public void recyclerViewFragmentShowsItsEmptyTextAndForwardsTaps() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PLRecyclerViewFragment fragment = new PLRecyclerViewFragment();
        PLRecyclerViewAdapter<RecyclerViewRow<Kind>, PLRecyclerViewHolder> adapter = new PLRecyclerViewAdapter<RecyclerViewRow<Kind>, PLRecyclerViewHolder>() {
            @Override
            public PLRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new PLRecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.new_list_row_oneline, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(PLRecyclerViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(getRow(position).getAsCharSequence());
            }
        };
        // Set before the view exists, as a caller building the fragment does.
        fragment.setAdapter(adapter);
        fragment.setEmptyText("Nothing here");
        fragment.showLoading(false);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View view = fragment.getView();
        assertEquals(2, ((android.widget.ViewFlipper) view.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals("Nothing here", ((TextView) view.findViewById(android.R.id.empty)).getText().toString());

        final List<Integer> tapped = new ArrayList<>();
        fragment.setListener((parent, holder, position, id) -> tapped.add(position));
        adapter.add(RecyclerViewRow.wrap(Kind.ROW, "First"));
        adapter.add(RecyclerViewRow.wrap(Kind.ROW, "Second"));
        fragment.showLoading(false);
        assertEquals(0, ((android.widget.ViewFlipper) view.findViewById(R.id.flipper)).getDisplayedChild());
        Robo.tapRow((RecyclerView) view.findViewById(android.R.id.list), 1);
        assertEquals(Arrays.asList(1), tapped);
        assertFalse(tapped.contains(0));
    }

    private enum Kind { ROW }
}
