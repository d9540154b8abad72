/*
 * Drives the home screens under Robolectric: the splash screen, the server grid and its drawer,
 * the add-server dialog, long-press actions on a server, favourites, sharing and settings. Tests
 * write servers and favourites straight into ServerPrefs and FavoritePrefs before launching
 * ServersActivity, then read the same preferences back to check what the screens saved. Time-based
 * steps move the paused main looper forward by set amounts. launchServers and selectDrawerItem
 * idle the looper after acting, so posted work has run before any assertion.
 */
package com.dorvirex.kshlibinfatica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvirex.kshlibinfatica.a.ServersActivity;
import com.dorvirex.kshlibinfatica.a.SettingActivity;
import com.dorvirex.kshlibinfatica.a.SplashActivity;
import com.dorvirex.kshlibinfatica.db.FavoritePrefs;
import com.dorvirex.kshlibinfatica.db.ServerPrefs;
import com.dorvirex.kshlibinfatica.fragment.CategoryFragment;
import com.dorvirex.kshlibinfatica.item.ItemFavorite;
import com.dorvirex.kshlibinfatica.item.ItemServer;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void splashOpensServersScreenAfterItsDelay() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.spin_kit));

        // 1400 ms is short of the splash delay and another 200 ms passes it, so the next screen
        // must start between 1400 and 1600 ms.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ServersActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Robolectric records started activities without opening them, so the next screen is built
        // from the captured intent.
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class, next).setup().get();
        assertNotNull(servers.getSupportActionBar());
        assertNotNull(servers.findViewById(R.id.drawer_layout));
        assertTrue(servers.getSupportFragmentManager().findFragmentById(R.id.Container) instanceof CategoryFragment);
    }

    @Test
    public void homeGridShowsSavedServersAndDrawerHomeReloadsIt() {
        ServerPrefs prefs = new ServerPrefs(RuntimeEnvironment.getApplication());
        // Servers are saved before launch because the grid reads ServerPrefs only when its view is
        // created.
        prefs.addInJSONArray(server("One", "http://one.example.com", "00:1A:79:00:00:01"));
        prefs.addInJSONArray(server("Two", "http://two.example.com", "00:1A:79:00:00:02"));
        ServersActivity activity = launchServers();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Rows follow the order of the JSON array, so the first row shows the first server saved.
        assertEquals("One", ((TextView) grid.getChildAt(0).findViewById(R.id.text)).getText().toString());

        // The third server is stored while the grid is showing. It appears only after the drawer's
        // home item rebuilds the grid, which is why the grid is looked up again.
        prefs.addInJSONArray(server("Three", "http://three.example.com", "00:1A:79:00:00:03"));
        selectDrawerItem(activity, R.id.menu_go_live);
        grid = activity.findViewById(R.id.recyclerView);
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void leavingTakesTwoBackPressesWithinTwoSeconds() {
        ServersActivity activity = launchServers();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.bck), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // 2100 ms is past the two-second window, so the next press counts as a first press again
        // and only the one after it finishes the activity.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addServerChecksFieldsThenSavesAndOpensIt() {
        ServersActivity activity = launchServers();
        ServerPrefs prefs = new ServerPrefs(activity);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add, 0);
        // The toolbar's add action opens the server dialog, taken here as the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.serverName);
        EditText portal = dialog.findViewById(R.id.serverPortal);
        EditText mac = dialog.findViewById(R.id.serverMac);

        // Saving with all fields empty must mark each of the three fields as required.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (EditText field : new EditText[]{name, portal, mac}) {
            assertEquals(activity.getString(R.string.fldReq), field.getError().toString());
        }

        name.setText("Home");
        portal.setText("not a url");
        mac.setText("00:1A:79");
        // An address that is not a URL and a MAC with only three groups are both rejected, and
        // nothing is saved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.ntValidUrl), portal.getError().toString());
        assertEquals(activity.getString(R.string.ntValidMac), mac.getError().toString());
        assertTrue(prefs.getAll().isEmpty());

        portal.setText("http://portal.example.com/c/");
        mac.setText("00:1a:79:ab:cd:ef");
        // A valid entry is saved with the trailing /c/ removed and the MAC upper-cased. The genres
        // screen then opens with the name and both tokens as extras.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ItemServer saved = prefs.getAll().get(0);
        assertEquals("http://portal.example.com", saved.getToken1());
        assertEquals("00:1A:79:AB:CD:EF", saved.getToken2());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerGenresItemActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Home", started.getStringExtra(activity.getString(R.string.name)));
        assertEquals("http://portal.example.com", started.getStringExtra(activity.getString(R.string.token1)));
        assertEquals("00:1A:79:AB:CD:EF", started.getStringExtra(activity.getString(R.string.token2)));

        // Only a marker at the end of the address is cut off.
        String[][] addresses = {{"http://portal.example.com/c", "http://portal.example.com"},
                {"http://portal.example.com/content", "http://portal.example.com/content"}};
        // A bare /c at the end is cut too, while /content, which merely starts with c, keeps its
        // path.
        for (String[] address : addresses) {
            ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add, 0);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.serverName)).setText("Short");
            ((EditText) dialog.findViewById(R.id.serverPortal)).setText(address[0]);
            ((EditText) dialog.findViewById(R.id.serverMac)).setText("00:1A:79:AB:CD:EF");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // New servers are appended, so the last entry is the one just saved.
            assertEquals(address[1], prefs.getAll().get(prefs.getAll().size() - 1).getToken1());
        }
    }

    @Test
    public void longPressDeletesOrModifiesAServer() {
        ServerPrefs prefs = new ServerPrefs(RuntimeEnvironment.getApplication());
        prefs.addInJSONArray(server("One", "http://one.example.com", "00:1A:79:00:00:01"));
        prefs.addInJSONArray(server("Two", "http://two.example.com", "00:1A:79:00:00:02"));
        ServersActivity activity = launchServers();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);

        // A long press offers choices; the positive button deletes that server.
        grid.getChildAt(0).findViewById(R.id.rootLayout).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the button posted before the store and adapter are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getAll().size());
        // getCategoryName returns the display name, the name passed to server().
        assertEquals("Two", prefs.getAll().get(0).getCategoryName());
        assertEquals(1, grid.getAdapter().getItemCount());

        grid.getChildAt(0).findViewById(R.id.rootLayout).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.serverName);
        assertEquals("Two", name.getText().toString());
        assertEquals("http://two.example.com", ((EditText) edit.findViewById(R.id.serverPortal)).getText().toString());
        name.setText("Renamed");
        // Saving the edit replaces the entry rather than adding one: the count stays at one, the
        // name changes and the MAC is kept.
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ArrayList<ItemServer> all = prefs.getAll();
        assertEquals(1, all.size());
        assertEquals("Renamed", all.get(0).getCategoryName());
        assertEquals("00:1A:79:00:00:02", all.get(0).getToken2());
        assertEquals(1, grid.getAdapter().getItemCount());
    }

    @Test
    public void drawerFavouritesListsSavedFavourites() {
        FavoritePrefs prefs = new FavoritePrefs(RuntimeEnvironment.getApplication());
        // Each favourite gets only a channel name, group and TV flag; the other fields stay null.
        for (String channel : new String[]{"News", "Sport"}) {
            ItemFavorite favorite = new ItemFavorite();
            favorite.setChannelName(channel);
            favorite.setGroupName("All");
            favorite.setTv(true);
            prefs.addInJSONArray(favorite);
        }
        ServersActivity activity = launchServers();
        // The drawer's favourites item swaps in the favourite grid under the same recyclerView id.
        selectDrawerItem(activity, R.id.favorite);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("News", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void shareSendsTheLinkToItsAppOrSaysItIsMissing() {
        ServersActivity activity = launchServers();
        // By default Robolectric starts any intent without looking for a matching activity, so the
        // send goes through and can be inspected.
        selectDrawerItem(activity, R.id.share_app);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.fbPckname), sent.getPackage());
        assertEquals(activity.getString(R.string.pskshaw_link), sent.getStringExtra(Intent.EXTRA_TEXT));

        // From here on, starting an intent with no matching activity fails, as with the app
        // missing, so the screen shows the install message instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        selectDrawerItem(activity, R.id.share_app);
        assertEquals(activity.getString(R.string.insFb), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsAreKeptAcrossARestart() {
        ServersActivity activity = launchServers();
        selectDrawerItem(activity, R.id.menu_go_setting);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.adult)).setChecked(true);
        ((SwitchCompat) settings.findViewById(R.id.chooser)).setChecked(true);

        // Nothing is saved on finishing; the values must already be stored, since the switches
        // write on every change.
        settings.finish();
        assertTrue(MyApplication.getInstance().getIsForAdult());
        assertTrue(MyApplication.getInstance().getDialog());
        // A new SettingActivity built from the same intent must load the stored values back into
        // its switches.
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertTrue(((SwitchCompat) settings.findViewById(R.id.adult)).isChecked());
        assertTrue(((SwitchCompat) settings.findViewById(R.id.chooser)).isChecked());
    }

    private static ItemServer server(String name, String url, String mac) {
        // Builds a server whose name and MAC the tests read back through getCategoryName and
        // getToken2; the other arguments are fixed.
        return new ItemServer(mac, name, null, "2", url, mac);
    }

    private static ServersActivity launchServers() {
        ServersActivity activity = Robolectric.buildActivity(ServersActivity.class).setup().get();
        // Idling runs the fragment transaction and layout posted at start, so the grid and its
        // rows are in place before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void selectDrawerItem(ServersActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Drawer items are triggered through the NavigationView menu. Idling lets the fragment
        // swap or the started activity complete.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
