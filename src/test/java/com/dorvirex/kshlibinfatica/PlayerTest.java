/*
 * Robolectric tests that drive the app from the server list into LivePlayerActivity against a
 * StubPortal that is created before each test and stopped after it, then check the media3 player
 * that the activity builds. The play() helper opens the portal, then a live or VOD category,
 * clicks a named tile, and builds the player activity from the intent that the click started. The
 * player() and uri() helpers read that player and the link it is playing. All waiting goes through
 * PortalTest.waitUntil, which runs the main looper between checks so that player callbacks and
 * background replies get delivered.
 */
package com.dorvirex.kshlibinfatica;

import static com.dorvirex.kshlibinfatica.PortalTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.dorvirex.kshlibinfatica.a.ServerChannelsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import stubportal.StubPortal;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    StubPortal portal;

    @Before
    public void startPortal() throws Exception {
        // Port 0 is passed, so tests never assume an address; they read it back with getUrl(), and
        // take the port from that when they need to reopen it.
        portal = new StubPortal(0, "portal.php");
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void playsItsLinkAndStartsALiveStreamAgainAtItsEnd() {
        Player player = player(play("News", "News 24", false));
        assertEquals(portal.getUrl() + "/stream/ch/101", uri(player));
        List<Integer> states = new ArrayList<>();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                states.add(state);
            }
        });
        // Needs a READY after the first ENDED, so the stream has ended and the same live link has
        // started again; e.g. states [READY, ENDED, BUFFERING, READY] give lastIndexOf(READY)=3 >
        // indexOf(ENDED)=1.
        waitUntil(() -> states.contains(Player.STATE_ENDED)
                && states.lastIndexOf(Player.STATE_READY) > states.indexOf(Player.STATE_ENDED));
        assertEquals(portal.getUrl() + "/stream/ch/101", uri(player));
    }

    @Test
    public void resizeCyclesFitZoomFillAndIsKeptForTheNextStart() {
        LivePlayerActivity activity = play("News", "News 24", false);
        CustomPlayerView view = activity.findViewById(R.id.exoPlayerView);
        // A fresh activity starts in FILL, so the four clicks below go FILL→FIT→ZOOM→FILL→FIT,
        // which proves the cycle wraps after three modes.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        int[] expected = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIT};
        for (int mode : expected) {
            activity.findViewById(R.id.exo_resize).performClick();
            assertEquals(mode, view.getResizeMode());
        }
        assertEquals("FIT", ShadowToast.getTextOfLatestToast());

        // A new activity built from the same intent opens in FIT, so the chosen mode is kept
        // outside the activity instance.
        LivePlayerActivity next = Robolectric.buildActivity(LivePlayerActivity.class, activity.getIntent()).setup().get();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, ((CustomPlayerView) next.findViewById(R.id.exoPlayerView)).getResizeMode());
    }

    @Test
    public void aPlaybackErrorGetsOneFreshLinkFromTheConsole() {
        Player player = player(play("News", "World News", false));
        // The first link is the direct /live/ form; the test expects playback to switch to the
        // /stream/live/ link and to reach READY there.
        assertEquals(portal.getUrl() + "/live/102.ts", uri(player));
        waitUntil(() -> uri(player).equals(portal.getUrl() + "/stream/live/102.ts")
                && player.getPlaybackState() == Player.STATE_READY);
    }

    @Test
    public void aSecondErrorBeforePlaybackStopsThePlayerWithTheMessage() {
        Player player = player(play("Drama", "Harbour", true));
        assertEquals(portal.getUrl() + "/stream/media/4002.mpg", uri(player));
        // For this movie the message toast and an idle player are the end state; no further retry
        // brings it back.
        waitUntil(() -> "Source error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
    }

    @Test
    public void withThePortalGoneAnEndOrAnErrorSaysSoWithoutHoldingUpTheScreen() throws Exception {
        ServerChannelsActivity list = PortalTest.openCategory(PortalTest.openServer(portal.getUrl(), PortalTest.MAC), "News");
        PortalTest.tile(list.recyclerView1, "World News").performClick();
        // The World News intent is kept and only played at the end, after the portal is gone.
        Intent failing = shadowOf(list).getNextStartedActivity();
        PortalTest.tile(list.recyclerView1, "News 24").performClick();
        Player player = player(Robolectric.buildActivity(LivePlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup().get());
        waitUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        int port = URI.create(portal.getUrl()).getPort();
        // The portal is stopped, and a bare socket on the same port accepts connections without
        // ever replying, so any link request hangs until it is closed.
        portal.stop();
        // A portal that takes the link request and does not answer until it is closed.
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            waitUntil(() -> player.getPlaybackState() == Player.STATE_ENDED);
            // The end of the live stream must be handled within 10 s even though the link request
            // hangs, so the screen is not held up by the request.
            assertTrue(System.currentTimeMillis() - start < 10_000);
        }
        // Once the silent socket closes, the failed request surfaces as the server_problem toast.
        waitUntil(() -> list.getString(R.string.server_problem).equals(ShadowToast.getTextOfLatestToast()));

        Player stopped = player(Robolectric.buildActivity(LivePlayerActivity.class, failing).setup().get());
        waitUntil(() -> "Source error".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Player.STATE_IDLE, stopped.getPlaybackState());
    }

    @Test
    public void verticalSwipesSetBrightnessOnTheLeftAndVolumeOnTheRight() {
        LivePlayerActivity activity = play("News", "News 24", false);
        CustomPlayerView view = activity.findViewById(R.id.exoPlayerView);
        // The player's error-message view doubles as the level indicator: its left compound
        // drawable shows brightness or volume, and its text shows the volume.
        TextView level = view.findViewById(androidx.media3.ui.R.id.exo_error_message);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A swipe up on the left quarter may change only brightness; the volume is checked to be
        // unchanged.
        swipe(view, view.getWidth() / 4f, 80);
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0);
        assertEquals(R.drawable.ic_brightness, shadowOf(level.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        swipe(view, view.getWidth() * 3 / 4f, 40);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // The volume is shown as a leading space followed by the new stream volume.
        assertEquals(" " + audio.getStreamVolume(AudioManager.STREAM_MUSIC), level.getText().toString());
        // A 200 px downward swipe on the right takes the volume to 0, switches the icon to
        // volume-off and leaves brightness as it was.
        swipe(view, view.getWidth() * 3 / 4f, -200);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_off, shadowOf(level.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    /** Drags a finger up by the given distance (down when negative) at x. */
    private static void swipe(CustomPlayerView view, float x, float distance) {
        long time = SystemClock.uptimeMillis();
        // The drag is centred on the view: it starts at height/2 + distance/2 and ends at height/2
        // − distance/2; with height 1000 and distance 80 it goes from 540 to 460 in ten moves of 8
        // px, 10 ms apart, with the up event at 110 ms.
        float y = view.getHeight() / 2f + distance / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, y - distance * step / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, y - distance, 0));
    }

    /** Opens the stub portal from the home screen and clicks the channel or movie. */
    private LivePlayerActivity play(String category, String name, boolean vod) {
        ServerGenresItemActivity server = PortalTest.openServer(portal.getUrl(), PortalTest.MAC);
        ServerChannelsActivity list = vod ? PortalTest.openVodCategory(server, category) : PortalTest.openCategory(server, category);
        // The tile must be laid out before it is clicked, because tile() throws when the name is
        // not among the attached rows.
        waitUntil(() -> PortalTest.names(list.recyclerView1).contains(name));
        PortalTest.tile(list.recyclerView1, name).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
    }

    private static Player player(LivePlayerActivity activity) {
        return ((CustomPlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    private static String uri(Player player) {
        // Reads the URI that the current media item was built with, which is the link the player
        // is playing.
        return player.getCurrentMediaItem().localConfiguration.uri.toString();
    }
}
