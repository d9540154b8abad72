/*
 * Robolectric tests that drive the app's activities against a StubPortal HTTP server, which is
 * started fresh before each test and stopped after it. The tests cover three things: D-pad
 * navigation on a television configuration, how often the update notice appears, and the consent
 * dialog that starts, binds or stops the SDK service. They share state through static Constant
 * fields and the "MyPrefs" SharedPreferences. The helpers read Robolectric shadows to find started
 * activities and services, shown dialogs and permission requests.
 */
package com.dorvirex.kshlibinfatica;

import static com.dorvirex.kshlibinfatica.PortalTest.MAC;
import static com.dorvirex.kshlibinfatica.PortalTest.openServer;
import static com.dorvirex.kshlibinfatica.PortalTest.openServerController;
import static com.dorvirex.kshlibinfatica.PortalTest.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connections.manager.Service;
import com.dorvirex.kshlibinfatica.a.ServerChannelsActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubportal.StubPortal;

@RunWith(RobolectricTestRunner.class)
public class ServerOpeningTest {

    StubPortal portal;
    Application app;

    @Before
    public void startPortal() throws Exception {
        // Port 0 lets the system pick a free port, so every URL must come from portal.getUrl().
        portal = new StubPortal(0, "portal.php");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopPortal() {
        portal.stop();
        // Tests set these static flags, and resetting them keeps a later test from starting with
        // an earlier test's values.
        Constant.infaticaOn = false;
        Constant.kshawVersion = 0;
    }

    @Test
    @Config(qualifiers = "television")
    public void onATelevisionTheScreensUseTheDpadGridAndOkOpensTheFocusedTile() throws InterruptedException {
        // The "television" qualifier gives the TV UI mode, and this asserts that the app detected
        // it before the TV layout checks below.
        assertTrue(Constant.isTV);
        // Stores one server entry that points at the portal with MAC, so the server list shows
        // exactly one tile at child 0.
        new ServerPrefs(app).addInJSONArray(new ItemServer(MAC, "Portal", null, "2", portal.getUrl(), MAC));
        ServersActivity home = Robolectric.buildActivity(ServersActivity.class).setup().get();
        // Runs pending main-thread work so the list is laid out before getChildAt(0) is read.
        shadowOf(Looper.getMainLooper()).idle();
        ServerGenresItemActivity server = Robolectric.buildActivity(ServerGenresItemActivity.class,
                pressOk(home, ((RecyclerView) home.findViewById(R.id.recyclerView)).getChildAt(0))).setup().get();
        assertEquals(View.GONE, server.recyclerView1.getVisibility());
        // waitUntil polls until channel loading has finished and at least three tiles exist, so
        // that child 2 can be pressed.
        waitUntil(() -> Constant.allChannelDone && server.recyclerView.getChildCount() > 2);

        Intent intent = pressOk(server, server.recyclerView.getChildAt(2));
        ServerChannelsActivity channels = Robolectric.buildActivity(ServerChannelsActivity.class, intent).setup().get();
        waitUntil(() -> channels.recyclerView.getChildCount() == 2);
        assertEquals(View.GONE, channels.recyclerView1.getVisibility());
        assertEquals(5, ((GridLayoutManager) channels.recyclerView.getLayoutManager()).getSpanCount());
        // Pressing OK on the first channel must start an Intent whose "link" extra points at a
        // stream path on this portal.
        assertEquals(portal.getUrl() + "/stream/ch/101", pressOk(channels, channels.recyclerView.getChildAt(0)).getStringExtra("link"));

        // For both up and down, a second press right after the first reports the key as handled. A
        // third press 150 ms later gives the same result as the first, so repeats inside that
        // short window are absorbed.
        for (int key : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN}) {
            KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, key);
            boolean first = channels.onKeyDown(key, press);
            assertTrue(channels.onKeyDown(key, press));
            Thread.sleep(150);
            assertEquals(first, channels.onKeyDown(key, press));
        }
    }

    @Test
    public void theUpdateNoticeShowsAtMostOnceInFifteenMinutesAndOpensTheWebsite() {
        openServer(portal.getUrl(), MAC);
        // If anything other than exactly one notice was shown, notice is null and the next line
        // fails with a NullPointerException.
        Dialog notice = updateNotices() == 1 ? ShadowDialog.getShownDialogs().stream()
                .filter(ServerOpeningTest::isUpdateNotice).findFirst().get() : null;
        ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent website = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals(Constant.website, website.getDataString());

        openServer(portal.getUrl(), MAC);
        // The count is still 1 because reopening at once, inside fifteen minutes, shows no new
        // notice; shown dialogs accumulate for the whole test.
        assertEquals(1, updateNotices());
        // Once the stored time is 15 minutes older, the next open shows the notice again, making
        // 2.
        fifteenMinutesPass();
        openServer(portal.getUrl(), MAC);
        assertEquals(2, updateNotices());

        // With kshawVersion equal to this build's version code, no notice appears even after the
        // interval has passed, so the count stays 2.
        Constant.kshawVersion = BuildConfig.VERSION_CODE;
        fifteenMinutesPass();
        openServer(portal.getUrl(), MAC);
        assertEquals(2, updateNotices());
    }

    @Test
    public void agreeingStartsAndBindsTheSdkAndItIsBoundAgainOnResume() {
        Constant.infaticaOn = true;
        // Robolectric does not run services on its own, so the test creates the Service and
        // registers its binder. bindService to that component then delivers this binder to the
        // activity's connection.
        Service sdk = Robolectric.buildService(Service.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), sdk.onBind(new Intent()));
        ActivityController<ServerGenresItemActivity> controller = openServerController(portal.getUrl(), MAC);
        // The consent dialog is read only after the notification permission is answered.
        answerNotificationPermission(controller.get(), PackageManager.PERMISSION_GRANTED);

        consentDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("MyPrefs", 0).getBoolean("user_consent_granted", false));
        // A started service is only recorded, so the test builds one from that Intent and runs
        // onStartCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Service.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(Service.class, started).create().startCommand(0, 1);
        // This debug line shows the activity received an id through the binding.
        assertTrue(ShadowLog.getLogsForTag("ServerGenresItemAct").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.matches("Connected to Infatica SDK. ID: .+")));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        // Pausing must unbind the one connection and resuming must bind it again.
        controller.pause();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        controller.resume();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void refusingSavesTheRefusalAndStopsTheSdk() {
        Constant.infaticaOn = true;
        ServerGenresItemActivity activity = openServer(portal.getUrl(), MAC);
        // Even a denied permission is followed by the consent dialog, and the denial is stored in
        // MyPrefs.
        answerNotificationPermission(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(app.getSharedPreferences("MyPrefs", 0).getBoolean("notification_was_denied", false));

        // The dialog's message is the first child of the AppCompat custom view container.
        TextView message = (TextView) ((ViewGroup) consentDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        Spanned text = (Spanned) message.getText();
        // The first clickable span runs to the end of the text and must read "Privacy policy";
        // clicking it opens the policy page.
        ClickableSpan policy = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Privacy policy", text.subSequence(text.getSpanStart(policy), text.length()).toString());
        policy.onClick(message);
        assertEquals("https://infatica.io/privacy-policy/", shadowOf(app).getNextStartedActivity().getDataString());
        consentDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default is true, so a missing key fails this check just as a stored true would.
        assertFalse(app.getSharedPreferences("MyPrefs", 0).getBoolean("user_consent_granted", true));
        // Refusing must request a stop of the Service and start nothing.
        assertEquals(Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** Focuses the tile as the D-pad does, presses OK and gives what that starts. */
    private static Intent pressOk(Activity activity, View tile) {
        // requestFocusFromTouch focuses the tile even in touch mode, and the assert fails if the
        // tile cannot take focus.
        assertTrue(tile.requestFocusFromTouch());
        // Both the down and the up event are sent, as a remote sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // Gives null if the press started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Moves the time of the last notice back by 15 minutes (the app reads the wall clock). */
    private void fifteenMinutesPass() {
        SharedPreferences prefs = app.getSharedPreferences("MyPrefs", 0);
        // Subtracts 900000 ms (15 × 60 × 1000); with no stored value the result is -900000.
        // commit() writes at once, so the next open reads the new value.
        prefs.edit().putLong("lastExecutionTime", prefs.getLong("lastExecutionTime", 0) - 15 * 60 * 1000).commit();
    }

    private static void answerNotificationPermission(ServerGenresItemActivity activity, int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The last request must be for POST_NOTIFICATIONS alone.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Delivers the answer under the request's own code, then runs posted main-thread work,
        // such as showing the next dialog.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog consentDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the title makes sure the latest dialog is the consent dialog and not, say, the
        // update notice.
        assertEquals("Help support this app", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private static boolean isUpdateNotice(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // A dialog with no standard message view, such as one with a custom view, does not count
        // as an update notice.
        return message != null && message.getText().toString().equals(dialog.getContext().getString(R.string.kshawtvupdate));
    }

    private static long updateNotices() {
        // Counts every dialog shown so far in the test, so the value only grows across openServer
        // calls.
        return ShadowDialog.getShownDialogs().stream().filter(ServerOpeningTest::isUpdateNotice).count();
    }
}
