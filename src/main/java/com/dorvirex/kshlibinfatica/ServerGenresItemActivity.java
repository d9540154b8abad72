/*
 * Lists a portal's live-TV and VOD categories in two tabs and, when Constant.infaticaOn is set,
 * runs an opt-in bandwidth-sharing SDK service. onCreate reads the portal URL and MAC from the
 * intent and runs Python calls that store the token and portal path in Constant. It then starts
 * async requests for live categories, VOD categories and the full channel list. The category
 * callbacks fill mListItem and mListItemMovies and show whichever tab is selected, while the
 * channel list is streamed on a HandlerThread into Constant.hashList and Constant.dataList before
 * Constant.allChannelDone is set. The SDK path goes from notification permission to stored consent
 * or a consent dialog, then to foreground start and bind; onPause unbinds and onResume binds
 * again.
 */
package com.dorvirex.kshlibinfatica;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.chaquo.python.PyException;
import com.connections.manager.Service;
import com.connections.manager.Service.Companion.Binding;
import com.connections.manager.Service.Companion.Connection;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.dorvirex.kshlibinfatica.a.BaseActivity;
import com.dorvirex.kshlibinfatica.adapter.GenreAdapter;
import com.dorvirex.kshlibinfatica.item.ItemChannel;
import com.dorvirex.kshlibinfatica.item.ItemGenre;
import com.dorvirex.kshlibinfatica.util.BackgroundTask;
import com.dorvirex.kshlibinfatica.util.Constant;
import com.dorvirex.kshlibinfatica.util.IsRTL;
import com.dorvirex.kshlibinfatica.util.ItemOffsetDecoration;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerGenresItemActivity extends BaseActivity {
    private static final String TAG = "ServerGenresItemAct";

    /**
     * One preferences file holds the last version-check time, the notification-denied flag and the
     * consent answer, so clearing it resets both the 15-minute check and consent.
     */
    private static final String PREFS_NAME = "MyPrefs";
    private static final String LAST_EXECUTION_KEY = "lastExecutionTime";
    private static final String NOTIFICATION_DENIED_PREF_KEY = "notification_was_denied";
    private static final String CONSENT_GRANTED_PREF_KEY = "user_consent_granted";

    /**
     * 15 minutes between version checks.
     */
    private static final long VERSION_CHECK_INTERVAL_MILLIS = 15 * 60 * 1000;

    /**
     * The same channel id is used to create the channel and to build the foreground notification.
     * On Android 8 and later the two must match for the notification to be posted.
     */
    private static final String INFATICA_CHANNEL_ID = "infatica_sdk_channel";
    private static final String INFATICA_CHANNEL_NAME = "Background Service";
    private static final int INFATICA_FOREGROUND_NOTIFICATION_ID = 108;
    private static final String INFATICA_PARTNER_ID = "YOUR_INFATICA_PARTNER_ID";
    private static final String PRIVACY_POLICY_URL = "https://infatica.io/privacy-policy/";

    /**
     * Id and Name come from intent extras in getNewIntent. An empty Name is replaced by the Server
     * string resource before it becomes the title.
     */
    String Id, Name;
    /**
     * token1 plus a trailing slash becomes Constant.url and the Retrofit base URL, and token2
     * becomes Constant.mac for the request cookie. Both are also copied onto every ItemGenre built
     * from the category responses.
     */
    String token1;
    String token2;
    /**
     * Holds the adapter currently shown and is replaced on each tab switch. It is null until the
     * first display, which is why the search listener and the channel-download refresh check it
     * first.
     */
    GenreAdapter adapter;
    /**
     * Only one of the two lists is visible: recyclerView when Constant.isTV is set, recyclerView1
     * otherwise. The other is set to GONE in onCreate.
     */
    public DpadRecyclerView recyclerView;
    public TVGridView recyclerView1;
    private ProgressBar progressBar;
    /**
     * Live and VOD categories, filled only by the two category callbacks. The adapters get copies
     * of these lists, not the lists themselves.
     */
    ArrayList<ItemGenre> mListItem, mListItemMovies;
    /**
     * Runs the streamed channel parse posted by fetchAllChannels. It is started in onCreate and
     * quit in onDestroy.
     */
    HandlerThread handlerThread = new HandlerThread("DataProcessingThread");
    Handler backgroundHandler;
    /**
     * serverAvailable is written at the end of doInBackground and read in onPostExecute.
     * isForAdult decides whether censored categories are kept or filtered out.
     */
    Boolean serverAvailable = false, isForAdult = false;

    /**
     * These flags stop repeated calls from the dialog, the permission callback and onResume from
     * starting or binding the service twice. sdkBound is cleared on every pause;
     * sdkStartedForeground is cleared only by safeStopInfatica.
     */
    private boolean sdkBound = false;
    private boolean sdkStartedForeground = false;
    /**
     * Stays empty until the binding reports its id asynchronously. It is only logged here.
     */
    private String infaticaSdkId = "";

    /**
     * Stays 0 if the package lookup in onCreate fails, and 0 is then compared with
     * Constant.kshawVersion.
     */
    int versionCode;

    /**
     * Receives bind results from the SDK service started by bindInfaticaIfNeeded.
     */
    private final Connection infaticaConnection = new Connection() {
        @Override
        public void onServiceConnected(@NonNull Binding binding) {
            try {
                // getId is a Kotlin suspend function called from Java, so the caller supplies the
                // Continuation. resumeWith receives either the id or a failure wrapper.
                binding.getId(new Continuation<String>() {
                    @NonNull
                    @Override
                    public CoroutineContext getContext() {
                        // No dispatcher or job is supplied, so the empty context gives the callee
                        // nothing to cancel or switch threads with.
                        return EmptyCoroutineContext.INSTANCE;
                    }

                    @Override
                    public void resumeWith(@NonNull Object result) {
                        // A failure result is not a String, so it is dropped without logging and
                        // the id stays empty.
                        if (result instanceof String) {
                            infaticaSdkId = (String) result;
                            Log.d(TAG, "Connected to Infatica SDK. ID: " + infaticaSdkId);
                        }
                    }
                });
            } catch (Throwable t) {
                // Throwable is caught so any error from the SDK during connection is logged
                // instead of crashing the activity.
                Log.e(TAG, "onServiceConnected error", t);
            }
        }

        @Override
        public void onServiceDisconnected() {
            Log.d(TAG, "Infatica SDK disconnected");
        }
    };

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. Grant and denial both continue to the consent
     * step; only the stored flag and the channel creation differ.
     */
    private final ActivityResultLauncher<String> requestNotificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (granted) {
                    prefs.edit().putBoolean(NOTIFICATION_DENIED_PREF_KEY, false).apply();
                    // On Android 13 and later the channel is created here only after a grant.
                    // startInfaticaForegroundService creates it again in any case.
                    createInfaticaNotificationChannel();
                } else {
                    prefs.edit().putBoolean(NOTIFICATION_DENIED_PREF_KEY, true).apply();
                }
                proceedToConsentStep();
            });



    /**
     * Has no negative button. Since the builder keeps its default cancelable setting, the dialog
     * can be dismissed without opening the site.
     */
    private void updateKshaw() {
        String message = getString(R.string.kshawtvupdate);

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.important))
                .setMessage(message)
                .setPositiveButton(getString(R.string.goweb), (dialog, which) -> {
                    // Opens Constant.website with ACTION_VIEW, so a browser or another handler of
                    // the URL is chosen by the system.
                    Uri uri = Uri.parse(Constant.website);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These shared statics are reset before super.onCreate, so each launch starts with an
        // empty censored-id set and empty channel maps for fetchAllChannels to fill.
        Constant.CensoredIds.clear();
        Constant.hashList = new HashMap<>();
        Constant.dataList = new ArrayList<>();

        super.onCreate(savedInstanceState);

        // On first launch the stored time defaults to 0, so the difference is at least the
        // interval and the check runs.
        if (isVersionCheckDue()) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                // getLongVersionCode exists from API 28. Casting it to int keeps only the low 32
                // bits, and older releases read the int field directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = (int) packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The dialog appears on any mismatch, whether the installed code is higher or lower
            // than Constant.kshawVersion.
            if (versionCode != Constant.kshawVersion) {
                updateKshaw();
            }

            // The time is saved whether or not the dialog was shown, so the next check waits at
            // least 900,000 ms.
            saveExecutionTime();
        }

        isForAdult = MyAp.getIsForAdult();
        // Stays false until the full channel stream has been parsed in fetchAllChannels.
        Constant.allChannelDone = false;

        setContentView(R.layout.activity_category_item);

        IsRTL.ifSupported(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // No up arrow is drawn, but onOptionsItemSelected still maps the home id to back
            // navigation.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        TabLayout tabLayout = findViewById(R.id.tabMain);

        // Tab order fixes the positions the listener and the category callbacks test: 0 is live
        // and 1 is VOD. The first tab is selected before the listener is added, so no callback
        // fires for it.
        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setIcon(R.drawable.ic_live);
        tabLayout.addTab(firstTab, true);

        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setIcon(R.drawable.ic_vod);
        tabLayout.addTab(secondTab);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each switch builds a new adapter from the current list. If that list has not
                // arrived yet, the tab is empty until its category callback sees the tab still
                // selected and displays it.
                if (tab.getPosition() == 0)
                    displayData();
                else
                    displayDataMovie();
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Must run before Name is read and before any request, since it sets Constant.url,
        // Constant.mac and the Retrofit base URL.
        getNewIntent();

        if (Name.equals("")) {
            Name = getString(R.string.Server);
        }

        setTitle(Name);

        mListItem = new ArrayList<>();
        mListItemMovies = new ArrayList<>();

        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView1 = findViewById(R.id.recyclerView1);

        // The TV list is a DpadRecyclerView for remote-control focus, and the other device types
        // use the grid with item spacing.
        if (Constant.isTV) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView1.setVisibility(View.GONE);
            // Focus moves between items without smooth scrolling animation.
            recyclerView.setSmoothFocusChangesEnabled(false);
            recyclerView.setHasFixedSize(true);
        } else {
            recyclerView1.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            recyclerView1.setHasFixedSize(true);

            ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.item_offset);
            recyclerView1.addItemDecoration(itemDecoration);
        }

        Toast.makeText(this, "Please wait a little", Toast.LENGTH_SHORT).show();

        showProgress(true);

        new BackgroundTask(this) {
            @Override
            public void doInBackground() {

                // MyAp is assigned here before the console is used.
                MyAp = MyApplication.getInstance();

                try {
                    // The Python call with both tokens must come first, because the "tkn" and
                    // "ptl" attributes read next feed the Authorization header and the portal path
                    // of every request.
                    MyAp.getConsole().callAttr(getString(R.string.gtpfl), token1, token2);
                    Constant.token = MyApplication.getInstance().getConsole()
                            .callAttr("tkn")
                            .toString();
                    Constant.portal = MyApplication.getInstance().getConsole()
                            .callAttr("ptl")
                            .toString();

                    // Both calls only enqueue requests and return at once, so serverAvailable =
                    // true means the Python calls succeeded, not that any category has loaded.
                    fetchChannelsCategories();
                    fetchMoviesCategories();

                    serverAvailable = true;
                } catch (PyException e) {
                    serverAvailable = false;
                    e.printStackTrace();
                }
            }

            @Override
            public void onPostExecute() {
                // fetchAllChannels runs whatever serverAvailable is, using whatever token and
                // portal Constant holds at this point.
                fetchAllChannels();
                showProgress(false);

                if (!serverAvailable) {
                    serverdown();
                }
            }
        }.execute();

        // backgroundHandler must exist before the channel response arrives, because
        // fetchAllChannels posts its parse to it.
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());

        // The same flag is checked again in onResume, so with it off the SDK is never started,
        // bound or asked about.
        if (Constant.infaticaOn) {
            startInfaticaFlow();
        }
    }

    /**
     * For example, with the last run at 1,000,000 and now 1,800,000, the difference is 800,000,
     * which is below 900,000, so no check runs. A clock set backwards gives a negative difference
     * and also skips the check.
     */
    private boolean isVersionCheckDue() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long lastExecution = prefs.getLong(LAST_EXECUTION_KEY, 0);
        long currentTime = System.currentTimeMillis();
        return (currentTime - lastExecution) >= VERSION_CHECK_INTERVAL_MILLIS;
    }
    private void saveExecutionTime() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_EXECUTION_KEY, System.currentTimeMillis());
        editor.apply();
    }

    private void startInfaticaFlow() {
        // Below Android 13 there is no runtime notification permission, so the flow goes straight
        // to the consent step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            createInfaticaNotificationChannel();
            proceedToConsentStep();
            return;
        }

        // Already granted: the denied flag is cleared so it matches the current permission state.
        if (hasNotificationPermission()) {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(NOTIFICATION_DENIED_PREF_KEY, false)
                    .apply();
            createInfaticaNotificationChannel();
            proceedToConsentStep();
        } else {
            // The answer arrives in requestNotificationPermissionLauncher, which then calls
            // proceedToConsentStep.
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private void proceedToConsentStep() {
        // A stored yes skips the dialog. A stored no, or no answer at all, shows it again each
        // time this runs.
        if (hasUserConsented()) {
            startInfaticaForegroundService();
            bindInfaticaIfNeeded();
        } else {
            showConsentDialog();
        }
    }

    private void showConsentDialog() {
        // The message ends with a space so that the appended link text is separated from it.
        String message = "To support this free app, it shares a small portion of your idle "
                + "internet bandwidth through the Infatica SDK, in the background while its "
                + "notification shows. The app works the same if you say no. ";
        String policy = "Privacy policy";
        SpannableString text = new SpannableString(message + policy);
        // The span runs from message.length() to the end of the text, so only the "Privacy policy"
        // words react to taps.
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openPrivacyPolicy();
            }
        }, message.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textView = new TextView(this);
        textView.setText(text);
        // Without LinkMovementMethod the TextView would not pass touches to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(pad, pad, pad, pad);
        textView.setTextSize(15f);

        // Not cancelable, so the dialog closes only through one of its two buttons and a back
        // press cannot skip the choice.
        new AlertDialog.Builder(this)
                .setTitle("Help support this app")
                .setView(textView)
                .setCancelable(false)
                .setPositiveButton("Agree", (dialog, which) -> {
                    // Agree stores consent before starting, so onResume and later launches skip
                    // the dialog.
                    persistConsent(true);
                    startInfaticaForegroundService();
                    bindInfaticaIfNeeded();
                })
                .setNegativeButton("No thanks", (dialog, which) -> {
                    // No thanks stores false and stops the service and binding if they were
                    // running. The flag only records the answer; hasUserConsented stays false, so
                    // the dialog comes back the next time the flow runs.
                    persistConsent(false);
                    safeStopInfatica();
                })
                .create()
                .show();
    }

    private void persistConsent(boolean granted) {
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(CONSENT_GRANTED_PREF_KEY, granted)
                .apply();
    }

    /**
     * Defaults to false, so the service never starts until the user taps Agree.
     */
    private boolean hasUserConsented() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(CONSENT_GRANTED_PREF_KEY, false);
    }

    private void openPrivacyPolicy() {
        // The catch covers devices with no app that can handle a VIEW intent for the URL.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)));
        } catch (Exception e) {
            Log.e(TAG, "Failed to open privacy policy", e);
        }
    }

    private boolean hasNotificationPermission() {
        // Notification permission is treated as granted below Android 13, where posting needs no
        // runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void createInfaticaNotificationChannel() {
        // Notification channels exist only from Android 8. Before that, the builder's priority
        // governs how the notification is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                INFATICA_CHANNEL_ID,
                INFATICA_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("App is running");
        // No sound and no vibration, so the ongoing notification stays silent.
        channel.setSound(null, null);
        channel.enableVibration(false);

        // nm is checked for null because getSystemService can return null if the service is
        // unavailable.
        NotificationManager nm = ContextCompat.getSystemService(this, NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(channel);
        }
    }

    private Notification buildInfaticaForegroundNotification() {
        // The priority applies before Android 8; from Android 8 on, the channel's low importance
        // takes its place.
        return new NotificationCompat.Builder(this, INFATICA_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name) + " Running")
                .setContentText("App is running")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    private void startInfaticaForegroundService() {
        // Once a start has succeeded, later calls from onResume or the dialog return here.
        if (sdkStartedForeground) return;

        try {
            // The channel is created again here, so this method also works when reached from
            // onResume without passing through startInfaticaFlow.
            createInfaticaNotificationChannel();
            Notification notification = buildInfaticaForegroundNotification();
            Service.Companion.startForeground(this, INFATICA_FOREGROUND_NOTIFICATION_ID, notification, INFATICA_PARTNER_ID);
            // The flag is set only after startForeground returns without an exception, so a failed
            // start is tried again on the next call.
            sdkStartedForeground = true;
            Log.d(TAG, "Infatica SDK foreground service started");
        } catch (Exception e) {
            Log.e(TAG, "Failed to start Infatica foreground service", e);
        }
    }

    private void bindInfaticaIfNeeded() {
        // Skipped while bound. sdkBound is cleared in onPause, so each resume binds again.
        if (sdkBound) return;

        try {
            Service.Companion.bind(this, infaticaConnection, INFATICA_PARTNER_ID);
            // As with the foreground flag, sdkBound is set only after bind returns without an
            // exception.
            sdkBound = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind Infatica service", e);
        }
    }

    private void safeStopInfatica() {
        // The service is unbound before it is stopped, and both flags are cleared so a later
        // consent can start and bind it again.
        try {
            if (sdkBound) {
                Service.Companion.unbind(this, infaticaConnection);
                sdkBound = false;
            }
            Service.Companion.stop(this);
            sdkStartedForeground = false;
            Log.d(TAG, "Infatica SDK stopped");
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop Infatica SDK", e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbinding on every pause leaves the foreground service running, because
        // sdkStartedForeground is not cleared here.
        if (sdkBound) {
            try {
                Service.Companion.unbind(this, infaticaConnection);
            } catch (Exception e) {
                Log.e(TAG, "Failed to unbind Infatica service", e);
            }
            // The flag is cleared even when unbind threw, so onResume attempts a fresh bind.
            sdkBound = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Constant.allChannelDone = false;
        // quitSafely lets messages already due in the queue run before the thread stops.
        handlerThread.quitSafely();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binds again after a pause only when the feature flag is on and consent is stored.
        // startInfaticaForegroundService returns early if this instance already started the
        // service.
        if (Constant.infaticaOn && hasUserConsented() && !sdkBound) {
            startInfaticaForegroundService();
            bindInfaticaIfNeeded();
        }
    }

    private void getNewIntent() {
        Intent iin = getIntent();

        // The extra keys are string resources, so they must match the keys the launching screen
        // uses.
        Id = iin.getStringExtra(getString(R.string.Id));
        Name = iin.getStringExtra(getString(R.string.name));
        token1 = iin.getStringExtra(getString(R.string.token1));
        token2 = iin.getStringExtra(getString(R.string.token2));
        Constant.url = token1 + "/";
        Constant.mac = token2;

        // Retrofit rejects base URLs that do not end in a slash, which is why the slash is
        // appended above.
        MyApplication.getInstance().setRetrofit(Constant.url);
    }

    private void displayData() {
        // The adapter receives a new ArrayList, so it holds a list object separate from mListItem.
        adapter = new GenreAdapter(this, new ArrayList<>(mListItem));

        if (Constant.isTV) {
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView1.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    private void displayDataMovie() {
        adapter = new GenreAdapter(this, new ArrayList<>(mListItemMovies));

        if (Constant.isTV) {
            recyclerView.setAdapter(adapter);
        } else {
            recyclerView1.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem searchViewItem = menu.findItem(R.id.search);
        // The add action from the shared menu is hidden on this screen.
        menu.findItem(R.id.add).setVisible(false);
        SearchView searchView = (SearchView) searchViewItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // No list is shown before the first category response.
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                // Returning false leaves the SearchView to do its default handling.
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void showProgress(boolean show) {
        if (!show) {
            // Hides the spinner and shows whichever list matches Constant.isTV.
            progressBar.setVisibility(View.GONE);
            (Constant.isTV ? recyclerView : recyclerView1).setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the home id even though the up arrow is turned off in onCreate.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void serverdown() {
        // The toast uses MyAp as its context, so it is shown on the application context while back
        // navigation leaves the screen.
        Toast.makeText(MyAp, getString(R.string.server_problem), Toast.LENGTH_SHORT).show();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Matches runs of one or more characters outside ASCII letters and digits. Accented letters
     * count as such characters, so "Café" becomes "Caf ".
     */
    private static final Pattern NON_ALNUM = Pattern.compile("[^a-zA-Z0-9]+");

    /**
     * Reads one channel object from the stream and leaves the reader after its closing brace, so
     * the caller's array loop can continue.
     */
    private ItemChannel readChannel(JsonReader reader) throws IOException {
        // cmd and logo default to "" when absent, while the other fields start as null so that
        // their absence can be detected.
        String categoryId = null, id = null, cmd = "", rawName = null, rawLogo = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                // A JSON null becomes "", so a field that is present but null passes the null
                // check below as an empty string.
                case "tv_genre_id": categoryId = nextStringOrEmpty(reader); break;
                case "id":          id = nextStringOrEmpty(reader); break;
                case "cmd":         cmd = nextStringOrEmpty(reader); break;
                case "name":        rawName = nextStringOrEmpty(reader); break;
                case "logo":        rawLogo = nextNullableString(reader); break;
                // skipValue also consumes nested objects and arrays, so keys that are not handled
                // never throw the reader off.
                default:            reader.skipValue(); break;
            }
        }
        reader.endObject();

        // A channel without tv_genre_id, id or name gives null, and the caller skips it.
        if (categoryId == null || id == null || rawName == null || cmd == null) {
            return null;
        }

        // Replace runs of non-alphanumerics with a space and trim the leading whitespace
        String cleaned = NON_ALNUM.matcher(rawName).replaceAll(" ").replaceFirst("^\\s*", "");
        // Worked example: "|UK| BBC One" becomes " UK BBC One" after replacement, then "UK BBC
        // One" after the leading space is trimmed. Trailing spaces remain, so "News!!" becomes
        // "News ".
        ItemChannel ch = new ItemChannel();
        ch.setChannelCategory(categoryId);
        ch.setId(id);
        // If nothing is left after cleaning, for example with "***", the raw name is used as it
        // stands.
        ch.setChannelName(cleaned.isEmpty() ? rawName : cleaned);
        ch.setImage(rawLogo);
        ch.setChannelUrl(cmd);
        ch.setChannelUserAgent("");
        ch.setChannelPlayer("STALKER");
        ch.setIsTv(true);
        return ch;
    }

    /**
     * Both readers map a JSON null to "", so a null logo is stored as an empty image string.
     */
    private String nextStringOrEmpty(JsonReader r) throws IOException {
        if (r.peek() == JsonToken.NULL) { r.nextNull(); return ""; }
        return r.nextString();
    }

    private String nextNullableString(JsonReader r) throws IOException {
        if (r.peek() == JsonToken.NULL) { r.nextNull(); return ""; }
        return r.nextString();
    }

    public void fetchAllChannels() {
        // The same Bearer header and cookie are built in all three fetch methods. For example, a
        // Constant.mac of "abc" gives the cookie "mac=abc; stb_lang=en; timezone=GMT".
        String auth = "Bearer " + Constant.token;
        String cookie = "mac=" + Constant.mac + "; stb_lang=en; timezone=GMT";
        Call<ResponseBody> call = MyApplication.getInstance().getApiService()
                .getAllChannels(Constant.portal, auth, cookie);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                // Both conditions are needed: a successful status with no body would otherwise
                // fail inside the parse.
                if (response.isSuccessful() && response.body() != null) {

                    // The parse is posted to the background handler so the large body is read away
                    // from the callback thread. The body stays open until try-with-resources
                    // closes the stream and reader.
                    backgroundHandler.post(() -> {
                        try (InputStream is = response.body().byteStream();
                             JsonReader jr = new JsonReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {

                            // Expects the shape {"js":{"data":[channel, ...]}}. Any other keys, at
                            // both levels, are skipped.
                            jr.beginObject();
                            while (jr.hasNext()) {
                                if ("js".equals(jr.nextName())) {
                                    jr.beginObject();
                                    while (jr.hasNext()) {
                                        if ("data".equals(jr.nextName())) {
                                            jr.beginArray();
                                            while (jr.hasNext()) {
                                                ItemChannel ch = readChannel(jr);
                                                if (ch != null) {
                                                    // Channels are grouped by tv_genre_id. For example,
                                                    // two channels with category "5" give one two-item
                                                    // list under "5", and both are also added to the
                                                    // flat dataList.
                                                    ArrayList<ItemChannel> list = Constant.hashList.get(ch.getChannelCategory());
                                                    if (list == null) {
                                                        list = new ArrayList<>();
                                                        Constant.hashList.put(ch.getChannelCategory(), list);
                                                    }
                                                    list.add(ch);
                                                    Constant.dataList.add(ch);
                                                }
                                            }
                                            jr.endArray();
                                        } else {
                                            jr.skipValue();
                                        }
                                    }
                                    jr.endObject();
                                } else {
                                    jr.skipValue();
                                }
                            }
                            jr.endObject();

                            // The flag and the refresh are set on the UI thread after the whole
                            // stream has been read.
                            runOnUiThread(() -> {
                                Constant.allChannelDone = true;
                                Toast.makeText(MyAp, "Download Complete", Toast.LENGTH_SHORT).show();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                            // Any exception, whether IO, malformed JSON or an unexpected token,
                            // shows the server toast and leaves the screen. Channels added before
                            // the error stay in the Constant maps.
                            Log.e("Parse", "Streaming parse failed", e);
                            runOnUiThread(() -> {
                                Toast.makeText(ServerGenresItemActivity.this, getString(R.string.server_problem), Toast.LENGTH_LONG).show();
                                onBackPressed();
                            });
                        }
                    });

                } else {
                    // A non-success status is only logged, and allChannelDone stays false.
                    Log.e("API Error", "Error code: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

                Log.e("Network Error", t.getMessage());
            }
        });
    }

    public void fetchChannelsCategories() {
        String auth = "Bearer " + Constant.token;
        String cookie = "mac=" + Constant.mac + "; stb_lang=en; timezone=GMT";
        Call<ResponseBody> call = MyApplication.getInstance().getApiService()
                .getChannelCategories(Constant.portal, auth, cookie);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    String responseData = null;
                    try {
                        // string() reads the whole body into memory before it is parsed, unlike
                        // the streamed channel list.
                        responseData = response.body().string();
                    } catch (IOException e) {
                        // An unreadable body is logged like a failed request.
                        Log.e("Network Error", String.valueOf(e.getMessage()));
                        return;
                    }

                    try {
                        JSONObject obj = new JSONObject(responseData);
                        // Here the key named by the js resource holds the category array directly.
                        JSONArray dataArray = obj.getJSONArray(getString(R.string.js));

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);

                            ItemGenre item = new ItemGenre();
                            // getString throws when the id is missing. That ends the loop and also
                            // skips the sort below, because both share the same try, while the
                            // items already added stay in the list.
                            item.setGenreId(jsonObject.getString(getString(R.string.id)));
                            item.setGenreName(jsonObject.optString(getString(R.string.title)));
                            try {
                                // optInt defaults to 0: "censored":1 gives "1", and a missing key
                                // gives "0".
                                item.setGenreCensored("" + jsonObject.optInt(getString(R.string.censored), 0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            item.setToken1(token1);
                            item.setToken2(token2);

                            // type0 marks live categories and type1 marks VOD ones; the adapter
                            // receives this value through each item.
                            item.setType(getString(R.string.type0));

                            if (isForAdult) {
                                mListItem.add(item);
                            } else {
                                // Unless adult content is enabled, any censored string that
                                // differs from the type0 resource sends the id to
                                // Constant.CensoredIds and leaves the category out of the list.
                                if (item.getGenreCensored() != null && !item.getGenreCensored().equals(getString(R.string.type0))) {
                                    Constant.CensoredIds.add(item.getGenreId());
                                } else {
                                    mListItem.add(item);
                                }
                            }
                        }

                        // The first category keeps its place; the rest are sorted by name
                        if (mListItem.size() != 0) {
                            // With a single category the sublist is empty and the sort does
                            // nothing; with three, only the last two are reordered.
                            Collections.sort(mListItem.subList(1, mListItem.size()), ItemGenre.genreNameComparator);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // This runs even after a parse error, so the live tab shows whatever was
                    // collected, unless the VOD tab was chosen first.
                    if (((TabLayout) findViewById(R.id.tabMain)).getSelectedTabPosition() == 0) {
                        displayData();
                    }
                } else {
                    // A non-success status is only logged, and the live tab stays empty.
                    Log.e("API Error", "Error code: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.e("Network Error", t.getMessage());
            }
        });
    }

    public void fetchMoviesCategories() {
        String auth = "Bearer " + Constant.token;
        String cookie = "mac=" + Constant.mac + "; stb_lang=en; timezone=GMT";
        Call<ResponseBody> call = MyApplication.getInstance().getApiService()
                .getMovieCategories(Constant.portal, auth, cookie);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    String responseData = null;
                    try {
                        responseData = response.body().string();
                    } catch (IOException e) {
                        // An unreadable body is logged like a failed request.
                        Log.e("Network Error", String.valueOf(e.getMessage()));
                        return;
                    }

                    try {
                        JSONObject obj = new JSONObject(responseData);
                        JSONArray dataArray = obj.getJSONArray(getString(R.string.js));

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);

                            ItemGenre item = new ItemGenre();
                            // Unlike the live categories, a missing id is allowed here, but a
                            // missing title throws and ends the loop.
                            item.setGenreId(jsonObject.optString(getString(R.string.id)));
                            item.setGenreName(jsonObject.getString(getString(R.string.title)));
                            try {
                                item.setGenreCensored("" + jsonObject.optInt(getString(R.string.censored), 0));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            item.setToken1(token1);
                            item.setToken2(token2);

                            item.setType(getString(R.string.type1));

                            if (isForAdult) {
                                mListItemMovies.add(item);
                            } else {
                                // Censored VOD categories are dropped without recording their ids
                                // in Constant.CensoredIds.
                                if (item.getGenreCensored() == null || item.getGenreCensored().equals(getString(R.string.type0))) {
                                    mListItemMovies.add(item);
                                }
                            }
                        }

                        if (mListItemMovies.size() != 0) {
                            // Same rule as for live categories: the first entry stays in place and
                            // the sort is skipped if the loop threw.
                            Collections.sort(mListItemMovies.subList(1, mListItemMovies.size()), ItemGenre.genreNameComparator);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The VOD tab may have been chosen before its categories arrived.
                    if (((TabLayout) findViewById(R.id.tabMain)).getSelectedTabPosition() == 1) {
                        displayDataMovie();
                    }
                } else {
                    // A non-success status is only logged, and the VOD tab stays empty.
                    Log.e("API Error", "Error code: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                Log.e("Network Error", t.getMessage());
            }
        });
    }
}
