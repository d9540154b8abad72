/*
 * Robolectric tests of the portal flow: opening a saved or newly added server, live and VOD
 * category lists, search, playing channels and movies, programme guides, favourites, and what the
 * screens do when the portal refuses or stops answering. Each test gets its own StubPortal, and
 * the static helpers at the end (openServer, openCategory, openVodCategory, tile, names,
 * startedLink, scrolledToEnd, waitUntil) are shared with PlayerTest. The tests navigate by
 * clicking real views, then building the next activity from the intent that the click started, as
 * read through Robolectric shadows. Many checks read static state in Constant, such as
 * allChannelDone, portal, token, dataList and lastPlayedChannel, which the app fills in on
 * background work; that is why nearly every step waits through waitUntil.
 */
package com.dorvirex.kshlibinfatica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvirex.kshlibinfatica.a.ServerChannelsActivity;
import com.dorvirex.kshlibinfatica.a.ServersActivity;
import com.dorvirex.kshlibinfatica.db.FavoritePrefs;
import com.dorvirex.kshlibinfatica.db.ServerPrefs;
import com.dorvirex.kshlibinfatica.item.ItemFavorite;
import com.dorvirex.kshlibinfatica.item.ItemServer;
import com.dorvirex.kshlibinfatica.util.Constant;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubportal.StubPortal;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    /**
     * The MAC that the stub accepts; the refused-MAC test uses a different one.
     */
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
        // allChannelDone only turns true when the background download of all channels has
        // finished, so the counts below are final.
        waitUntil(() -> Constant.allChannelDone);
        assertEquals("portal.php", Constant.portal);
        assertEquals(MyApplication.getInstance().getConsole().callAttr("tkn").toString(), Constant.token);
        assertEquals("Download Complete", ShadowToast.getTextOfLatestToast());
        // "Night" is not listed here; it appears only with the adult setting on, as the next test
        // shows.
        assertEquals(Arrays.asList("All", "Kids", "News", "Sport"), names(activity.recyclerView1));
        assertEquals(5, Constant.dataList.size());
        assertEquals(2, Constant.hashList.get("1").size());

        // VOD categories arrive separately in mListItemMovies; selecting tab 1 switches the list
        // to them.
        waitUntil(() -> activity.mListItemMovies.size() == 3);
        ((TabLayout) activity.findViewById(R.id.tabMain)).getTabAt(1).select();
        waitUntil(() -> names(activity.recyclerView1).equals(Arrays.asList("All", "Comedy", "Drama")));
    }

    @Test
    public void adultSettingShowsCensoredCategoriesAndTheOtherEndpointIsFound() throws Exception {
        // A second stub on another endpoint path; openServer is given only the base URL, so the
        // app itself must find which path answers, which Constant.portal then records.
        StubPortal other = new StubPortal(0, "stalker_portal/server/load.php");
        try {
            MyApplication.getInstance().setIsForAdult(true);
            ServerGenresItemActivity activity = openServer(other.getUrl(), MAC);
            assertEquals("stalker_portal/server/load.php", Constant.portal);
            assertEquals(Arrays.asList("All", "Kids", "News", "Night", "Sport"), names(activity.recyclerView1));
        } finally {
            other.stop();
        }
    }

    @Test
    public void aServerAddedWithItsStalkerPortalAddressOpens() throws Exception {
        StubPortal other = new StubPortal(0, "stalker_portal/server/load.php");
        try {
            ServersActivity home = Robolectric.buildActivity(ServersActivity.class).setup().get();
            ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.add, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.serverName)).setText("Stalker");
            ((EditText) dialog.findViewById(R.id.serverPortal)).setText(other.getUrl() + "/stalker_portal/c/");
            ((EditText) dialog.findViewById(R.id.serverMac)).setText(MAC);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ServerGenresItemActivity activity = Robolectric.buildActivity(ServerGenresItemActivity.class,
                    shadowOf(home).getNextStartedActivity()).setup().get();
            waitUntil(() -> Constant.allChannelDone && names(activity.recyclerView1).equals(Arrays.asList("All", "Kids", "News", "Sport")));
            // Although the address was typed with /stalker_portal/c/, the endpoint that gets
            // stored is relative to that part.
            assertEquals("server/load.php", Constant.portal);
        } finally {
            other.stop();
        }
    }

    @Test
    public void aPortalThatRefusesTheMacClosesTheScreen() {
        ServerGenresItemActivity activity = openServer(portal.getUrl(), "00:1A:79:FF:FF:FF");
        // openServerController's wait also ends on isFinishing, so a refused handshake returns
        // here instead of timing out.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.server_problem), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFiltersCategoriesAndChannelsAndTypingBeforeTheyArriveIsHarmless() throws Exception {
        ServerGenresItemActivity activity = openServer(portal.getUrl(), MAC);
        search(activity, "SPO");
        waitUntil(() -> names(activity.recyclerView1).equals(Arrays.asList("Sport")));

        search(activity, "");
        waitUntil(() -> Constant.allChannelDone && names(activity.recyclerView1).size() == 4);
        ServerChannelsActivity channels = openCategory(activity, "All");
        search(channels, "news");
        waitUntil(() -> names(channels.recyclerView1).equals(Arrays.asList("News 24", "World News")));

        int port = URI.create(portal.getUrl()).getPort();
        // The portal is replaced by a silent socket so that the next server screen hangs in its
        // handshake.
        portal.stop();
        // A portal that takes the handshake and does not answer until it is closed.
        ServerGenresItemActivity early;
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            early = Robolectric.buildActivity(ServerGenresItemActivity.class, activity.getIntent()).setup().get();
            // The search is typed while no categories have arrived, and the activity must not fail
            // on it; closing the socket then makes the screen finish.
            search(early, "SPO");
        }
        waitUntil(early::isFinishing);
    }

    @Test
    public void aLiveCategoryListsItsChannelsOnceTheyAreInAndAllHidesCensoredOnes() {
        ServerGenresItemActivity activity = openServer(portal.getUrl(), MAC);
        waitUntil(() -> Constant.allChannelDone);
        // With allChannelDone forced false, a category tap is refused with a wait toast and starts
        // nothing.
        Constant.allChannelDone = false;
        tile(activity.recyclerView1, "News").performClick();
        assertEquals("Please wait a little until the downlaoding finish and click again", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        Constant.allChannelDone = true;
        assertEquals(Arrays.asList("News 24", "World News"), names(openCategory(activity, "News").recyclerView1));
        assertEquals(Arrays.asList("News 24", "World News", "Sport HD", "Cartoons"), names(openCategory(activity, "All").recyclerView1));
        MyApplication.getInstance().setIsForAdult(true);
        // With the adult setting on, "All" holds 5 channels, one more than the four uncensored
        // ones listed above.
        assertEquals(5, openCategory(activity, "All").recyclerView1.getAdapter().getItemCount());
    }

    @Test
    public void aVodCategoryShowsAllItsPagesAndPlaysAMovie() {
        ServerGenresItemActivity activity = openServer(portal.getUrl(), MAC);
        ServerChannelsActivity movies = openVodCategory(activity, "Drama");
        // Drama's movies come across several pages, and the list only settles at 5 once all of
        // them are in.
        waitUntil(() -> names(movies.recyclerView1).size() == 5);

        tile(movies.recyclerView1, "The Long Road").performClick();
        assertEquals(portal.getUrl() + "/stream/media/4001.mpg", startedLink(movies));
        // A movie is recorded as the last played item with isTv() false.
        assertFalse(Constant.lastPlayedChannel.isTv());
    }

    @Test
    public void aVodCategoryWhosePagesAllFailStopsWaitingAndSaysNothingIsFound() {
        ServerGenresItemActivity activity = openServer(portal.getUrl(), MAC);
        waitUntil(() -> !activity.mListItemMovies.isEmpty());
        ((TabLayout) activity.findViewById(R.id.tabMain)).getTabAt(1).select();
        waitUntil(() -> Constant.allChannelDone && names(activity.recyclerView1).contains("Drama"));
        // Expired tokens make every page request fail, so the list must stop its progress bar and
        // show the not-found layout rather than wait forever.
        portal.expireTokens();
        tile(activity.recyclerView1, "Drama").performClick();
        ServerChannelsActivity movies = Robolectric.buildActivity(ServerChannelsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        waitUntil(() -> movies.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, movies.findViewById(R.id.lyt_not_found).getVisibility());
    }

    @Test
    public void playingResolvesTheLinkAndRetriesOnceAfterAHandshake() {
        ServerChannelsActivity channels = openCategory(openServer(portal.getUrl(), MAC), "News");

        tile(channels.recyclerView1, "World News").performClick();
        // This channel's link is used as it is, without being resolved.
        assertEquals(portal.getUrl() + "/live/102.ts", startedLink(channels));

        // With the tokens expired, resolving the link needs a fresh handshake and a retry, and the
        // resolved /stream/ link still reaches the intent.
        portal.expireTokens();
        tile(channels.recyclerView1, "News 24").performClick();
        Intent intent = shadowOf(channels).getNextStartedActivity();
        String link = portal.getUrl() + "/stream/ch/101";
        assertEquals(link, intent.getStringExtra("link"));
        assertEquals("101", Constant.lastPlayedChannel.getId());

        LivePlayerActivity player = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        Player exoPlayer = ((PlayerView) player.findViewById(R.id.exoPlayerView)).getPlayer();
        assertEquals(link, exoPlayer.getCurrentMediaItem().localConfiguration.uri.toString());
        // The player is finished so that its playback does not carry on past this test.
        player.finish();
    }

    @Test
    public void longPressShowsProgrammesPageByPageOrSaysThereAreNone() {
        ServerChannelsActivity channels = openCategory(openServer(portal.getUrl(), MAC), "News");
        tile(channels.recyclerView1, "News 24").performLongClick();
        RecyclerView programmes = ShadowDialog.getLatestDialog().findViewById(R.id.my_recycler_view);
        // The guide loads page by page as it is scrolled, so the count is rechecked until it
        // reaches 5.
        waitUntil(() -> scrolledToEnd(programmes) == 5);

        tile(channels.recyclerView1, "World News").performLongClick();
        assertEquals(channels.getString(R.string.noepg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOnAMovieShowsItsDescription() {
        ServerChannelsActivity movies = openVodCategory(openServer(portal.getUrl(), MAC), "Comedy");
        waitUntil(() -> names(movies.recyclerView1).size() == 1);
        tile(movies.recyclerView1, "Laughing Matters").performLongClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Laughing Matters", text(dialog, R.id.movie_title));
        assertEquals("G. Director", text(dialog, R.id.sub_title));
        assertEquals("88 min", text(dialog, R.id.duration));
        assertEquals("A comedy club.", text(dialog, R.id.text_view_activity_serie_description));
    }

    @Test
    public void favouritesAreSavedWithTheirServerAndPlayedFromIt() {
        ServerGenresItemActivity activity = openServer(portal.getUrl(), MAC);
        ServerChannelsActivity channels = openCategory(activity, "News");
        tile(channels.recyclerView1, "News 24").findViewById(R.id.favorite).performClick();
        // With this setting on, the movie's long-press dialog is an AlertDialog, and the test uses
        // its neutral button to save the movie.
        MyApplication.getInstance().setDialog(true);
        ServerChannelsActivity movies = openVodCategory(activity, "Comedy");
        waitUntil(() -> names(movies.recyclerView1).size() == 1);
        tile(movies.recyclerView1, "Laughing Matters").performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the main looper so the save has finished before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ItemFavorite> saved = new FavoritePrefs(activity).getAll();
        assertEquals(2, saved.size());
        // Each favourite keeps the server URL and MAC it came from, so it can be played later
        // without opening that server.
        assertEquals(portal.getUrl(), saved.get(0).getToken1());
        assertEquals(MAC, saved.get(0).getToken2());

        ServersActivity home = Robolectric.buildActivity(ServersActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.favorite, 0);
        waitUntil(() -> ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildCount() == 2);
        RecyclerView list = home.findViewById(R.id.recyclerView);
        // The tokens are expired first, so playing from favourites must do its own handshake
        // against the saved server.
        portal.expireTokens();
        list.getChildAt(0).findViewById(R.id.rootLayout).performClick();
        assertEquals(portal.getUrl() + "/stream/ch/101", startedLink(home));
        list.getChildAt(1).findViewById(R.id.rootLayout).performClick();
        assertEquals(portal.getUrl() + "/stream/media/5001.mpg", startedLink(home));

        list.getChildAt(0).findViewById(R.id.view_more).performClick();
        RecyclerView programmes = ShadowDialog.getLatestDialog().findViewById(R.id.my_recycler_view);
        waitUntil(() -> scrolledToEnd(programmes) == 5);
        list.getChildAt(1).findViewById(R.id.view_more).performClick();
        assertEquals("Laughing Matters", text(ShadowDialog.getLatestDialog(), R.id.movie_title));

        list.getChildAt(0).findViewById(R.id.unfavorite).performClick();
        assertEquals(1, new FavoritePrefs(home).getAll().size());
        assertEquals(1, list.getAdapter().getItemCount());
        boolean[] filtered = {false};
        ((Filterable) list.getAdapter()).getFilter().filter("", count -> filtered[0] = true);
        waitUntil(() -> filtered[0]);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void withThePortalDownTapsAndProgrammeGuidesSaySoInsteadOfFailing() {
        ServerChannelsActivity channels = openCategory(openServer(portal.getUrl(), MAC), "News");
        tile(channels.recyclerView1, "News 24").findViewById(R.id.favorite).performClick();
        tile(channels.recyclerView1, "News 24").performLongClick();
        RecyclerView programmes = ShadowDialog.getLatestDialog().findViewById(R.id.my_recycler_view);
        ServersActivity home = Robolectric.buildActivity(ServersActivity.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.favorite, 0);
        waitUntil(() -> ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildCount() == 1);
        View favourite = ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0);
        favourite.findViewById(R.id.view_more).performClick();
        RecyclerView favouriteProgrammes = ShadowDialog.getLatestDialog().findViewById(R.id.my_recycler_view);
        // Lets the first guide pages load before their counts are taken, so the scroll checks
        // below compare against settled lists.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = programmes.getAdapter().getItemCount(), favouriteShown = favouriteProgrammes.getAdapter().getItemCount();
        portal.stop();

        // With the portal stopped, scrolling for more must leave each guide as it was instead of
        // failing.
        assertEquals(shown, scrolledToEnd(programmes));
        assertEquals(favouriteShown, scrolledToEnd(favouriteProgrammes));
        tile(channels.recyclerView1, "News 24").performLongClick();
        assertEquals(channels.getString(R.string.noepg), ShadowToast.getTextOfLatestToast());
        // The toast is reset so the next assertion cannot pass on the previous noepg toast.
        ShadowToast.reset();
        favourite.findViewById(R.id.view_more).performClick();
        assertEquals(home.getString(R.string.noepg), ShadowToast.getTextOfLatestToast());
        favourite.findViewById(R.id.rootLayout).performClick();
        assertEquals(home.getString(R.string.server_problem), ShadowToast.getTextOfLatestToast());
        // A tap on a favourite whose server is down gives the server_problem toast and starts no
        // player.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    static ServerGenresItemActivity openServer(String url, String mac) {
        return openServerController(url, mac).get();
    }

    /** Saves the server, clicks its tile on the home screen and opens what that starts. */
    static ActivityController<ServerGenresItemActivity> openServerController(String url, String mac) {
        new ServerPrefs(RuntimeEnvironment.getApplication()).addInJSONArray(new ItemServer(mac, "Portal", null, "2", url, mac));
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = servers.findViewById(R.id.recyclerView);
        // The newly saved server is the last tile in the grid, so the last child is clicked.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.rootLayout).performClick();
        Intent intent = shadowOf(servers).getNextStartedActivity();
        ActivityController<ServerGenresItemActivity> controller =
                Robolectric.buildActivity(ServerGenresItemActivity.class, intent).setup();
        ServerGenresItemActivity activity = controller.get();
        RecyclerView list = activity.recyclerView1;
        // Also waits for all channels, whose download would otherwise go on into the next test.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && Constant.allChannelDone
                || activity.isFinishing());
        return controller;
    }

    static ServerChannelsActivity openCategory(ServerGenresItemActivity activity, String name) {
        // Waits for allChannelDone because a category tap before then is refused with a toast and
        // starts nothing.
        waitUntil(() -> Constant.allChannelDone && names(activity.recyclerView1).contains(name));
        tile(activity.recyclerView1, name).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ServerChannelsActivity channels = Robolectric.buildActivity(ServerChannelsActivity.class, intent).setup().get();
        // Returns only once rows are attached, since tile() and names() read attached children
        // only.
        waitUntil(() -> channels.recyclerView1.getAdapter() != null && channels.recyclerView1.getChildCount() > 0);
        return channels;
    }

    static ServerChannelsActivity openVodCategory(ServerGenresItemActivity activity, String name) {
        // The VOD tab shows the categories that are in when it is selected.
        waitUntil(() -> !activity.mListItemMovies.isEmpty());
        ((TabLayout) activity.findViewById(R.id.tabMain)).getTabAt(1).select();
        return openCategory(activity, name);
    }

    static void search(Activity activity, String query) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, false);
    }

    /**
     * Finds a row by the exact text of its R.id.text view and returns its rootLayout, which is the
     * view the tests click; it throws an AssertionError when no attached row matches.
     */
    static View tile(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name)) {
                return list.getChildAt(i).findViewById(R.id.rootLayout);
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    static String startedLink(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails unless the started activity is the player, then returns the link it was given.
        assertEquals(LivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("link");
    }

    /** Scrolls a list to its end, as a user does to see more, and gives its item count. */
    static int scrolledToEnd(RecyclerView list) {
        // Scrolls far past the end to trigger loading of the next page; the count is taken at
        // once, so callers that expect more pages wrap this in waitUntil.
        list.scrollBy(0, 10_000);
        return list.getAdapter().getItemCount();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Collects the names of the attached rows only, in child order, so rows that are not laid out
     * are left out.
     */
    static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }

    static void waitUntil(BooleanSupplier condition) {
        // Polls for at most 30 s; each round runs 20 ms of main-looper time so posted callbacks
        // are delivered, then sleeps 20 ms in real time so background threads can make progress.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted sleep is turned into a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }
}
