package com.dorvirex.kshlibinfatica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvirex.kshlibinfatica.a.ServersActivity;
import com.dorvirex.kshlibinfatica.db.ServerPrefs;
import com.dorvirex.kshlibinfatica.item.ItemServer;
import com.dorvirex.kshlibinfatica.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubportal.StubPortal;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    static final String MAC = "00:1A:79:00:00:01";
    StubPortal portal;

    @Before
    public void startPortal() throws Exception {
        portal = new StubPortal(0, "portal.php");
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void openingAServerListsCategoriesAndStreamsAllChannels() {
        ServerGenresItemActivity activity = openServer(portal.getUrl(), MAC);
        waitUntil(() -> Constant.allChannelDone);
        assertEquals("portal.php", Constant.portal);
        assertEquals(MyApplication.getInstance().getConsole().callAttr("tkn").toString(), Constant.token);
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("All", "Kids", "News", "Sport"), names(activity.recyclerView1));
        assertEquals(5, Constant.dataList.size());
        assertEquals(2, Constant.hashList.get("1").size());
    }

    static ServerGenresItemActivity openServer(String url, String mac) {
        new ServerPrefs(RuntimeEnvironment.getApplication()).addInJSONArray(new ItemServer(mac, "Portal", null, "2", url, mac));
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = servers.findViewById(R.id.recyclerView);
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.rootLayout).performClick();
        Intent intent = shadowOf(servers).getNextStartedActivity();
        ServerGenresItemActivity activity = Robolectric.buildActivity(ServerGenresItemActivity.class, intent).setup().get();
        waitUntil(() -> activity.recyclerView1.getAdapter() != null && activity.recyclerView1.getAdapter().getItemCount() > 0
                || activity.isFinishing());
        return activity;
    }

    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
