package com.melnofen.community.thompson;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import net.dorrilin.common.model.StreamItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityStreamTest {
    @BeforeClass
    public static void server() {
        StandIn.ensureRunning();
    }

    private static String types(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            b.append(StreamItem.Type.values()[list.getAdapter().getItemViewType(i)]).append(' ');
        }
        return b.toString();
    }

    @Test
    public void explore2() {
        Robo.chooseDistrict("alpha.qa.example");
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        ListView rows = (ListView) home.findViewById(R.id.home_list);
        Robo.waitUntil("home rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 3);
        rows.performItemClick(null, 0, 0);
        CommunityStream stream = Robo.follow(Robo.nextStarted(home));
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);
        ViewFlipper flipper = (ViewFlipper) stream.findViewById(R.id.stream);
        Robo.waitUntil("stream", () -> flipper.getDisplayedChild() != 0);
        System.out.println("EXPLORE2 displayed " + flipper.getDisplayedChild() + " items " + types(list));
        android.view.Menu menu = shadowOf(stream).getOptionsMenu();
        System.out.println("EXPLORE2 menu " + menu);
        stream.onOptionsItemSelected(menu.findItem(R.id.ab_settings));
        SourceSelection sel = Robo.follow(Robo.nextStarted(stream));
        RecyclerView slist = (RecyclerView) sel.findViewById(android.R.id.list);
        Robo.waitUntil("sources", () -> slist.getAdapter() != null && slist.getAdapter().getItemCount() > 0);
        net.dorrilin.common.PLRecyclerViewAdapter<?, ?> a = (net.dorrilin.common.PLRecyclerViewAdapter<?, ?>) slist.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            System.out.println("EXPLORE2 row " + i + " " + ((net.dorrilin.common.util.RecyclerViewRow<?>) a.getRow(i)).getAsCharSequence());
        }
        Robo.screenshot(sel, "sources-explore");
    }

    @Test
    public void explore() {
        Robo.chooseDistrict("alpha.qa.example");
        Login login = Robo.logIn("kmiller", "parent-01");
        Robo.nextStarted(login);
        HomeScreen home = Robo.start(HomeScreen.class, new Intent());
        ListView rows = (ListView) home.findViewById(R.id.home_list);
        Robo.waitUntil("home rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 3);
        rows.performItemClick(null, 0, 0);
        CommunityStream stream = Robo.follow(Robo.nextStarted(home));
        RecyclerView list = (RecyclerView) stream.findViewById(android.R.id.list);
        ViewFlipper flipper = (ViewFlipper) stream.findViewById(R.id.stream);
        Robo.waitUntil("stream", () -> flipper.getDisplayedChild() != 0);
        System.out.println("EXPLORE displayed " + flipper.getDisplayedChild() + " items " + types(list));
        Robo.screenshot(stream, "stream-explore");
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        Robo.waitUntil("more", () -> !stream.isFinishing());
        System.out.println("EXPLORE after layout " + types(list));
    }
}
