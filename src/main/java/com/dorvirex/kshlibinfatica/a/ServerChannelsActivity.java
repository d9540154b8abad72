/*
 * Shows the channels or movies of one category in a grid: on TV a D-pad grid with five columns,
 * elsewhere a touch grid. onCreate reads the category id, title, type and two tokens from the
 * launching intent. A background task then fills mListItem, either from lists already held in
 * Constant or, in stalker mode, by enqueuing ten paged category requests to the portal.
 * displayData builds a fresh StalkerChannelAdapter over mListItem each time it runs: once after
 * the task, and again after each page response. The search view filters whichever adapter is
 * current, and onKeyDown drops repeated D-pad up or down presses.
 */
package com.dorvirex.kshlibinfatica.a;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.chaquo.python.PyException;
import com.dorvirex.kshlibinfatica.MyApplication;
import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.TVGridView;
import com.dorvirex.kshlibinfatica.adapter.StalkerChannelAdapter;
import com.dorvirex.kshlibinfatica.item.ItemChannel;
import com.dorvirex.kshlibinfatica.util.BackgroundTask;
import com.dorvirex.kshlibinfatica.util.Constant;
import com.dorvirex.kshlibinfatica.util.IsRTL;
import com.dorvirex.kshlibinfatica.util.ItemOffsetDecoration;
import com.rubensousa.dpadrecyclerview.DpadRecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServerChannelsActivity extends BaseActivity {

    /**
     * Shared list behind every adapter built here: the background task clears and fills it in
     * local mode, and in stalker mode each page callback appends to it.
     */
    ArrayList<ItemChannel> mListItem;
    StalkerChannelAdapter adapter;

    private LinearLayout lyt_not_found;
    public DpadRecyclerView recyclerView;
    public TVGridView recyclerView1;

    private ProgressBar progressBar;
    /**
     * Filled from intent extras by getNewIntent. id is "*" or a hashList key in local mode and the
     * category sent to the portal in stalker mode; name is the title, and name, token1 and token2
     * are also passed to the adapter.
     */
    String id, name, type, token1, token2;
    /**
     * Times in milliseconds of the last accepted D-pad down and up presses, kept apart so each
     * direction is throttled on its own.
     */
    private long lastDPadDownEventTime = 0;
    private long lastDPadUpEventTime = 0;
    MyApplication myApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApplication = MyApplication.getInstance();

        setContentView(R.layout.activity_channel_item);
        IsRTL.ifSupported(this);
        setSupportActionBar(findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Must run before setTitle and before the background task, since both read the fields it
        // sets.
        getNewIntent();
        setTitle(name);
        mListItem = new ArrayList<>();

        lyt_not_found = findViewById(R.id.lyt_not_found);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView1 = findViewById(R.id.recyclerView1);

        // Only one of the two grids is shown, and Constant.isTV picks the same one again in
        // showProgress and displayData.
        if (Constant.isTV) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView1.setVisibility(View.GONE);

            recyclerView.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setHasFixedSize(true);
            recyclerView.setSpanCount(5);
        } else {
            recyclerView.setVisibility(View.GONE);
            recyclerView1.setVisibility(View.VISIBLE);
            recyclerView1.setHasFixedSize(true);
            ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(this, R.dimen.item_offset);
            recyclerView1.addItemDecoration(itemDecoration);
        }
    // In local mode the list is complete when onPostExecute runs. In stalker mode the page
    // requests are only enqueued by then, so this first display can find the list empty and show
    // the not-found layout until a page response calls displayData again.
    new BackgroundTask(ServerChannelsActivity.this) {
        @Override
        public void doInBackground() {
            MyAp = MyApplication.getInstance();

            try {
                mListItem.clear();
                // Equal to the type0 string means the data is already loaded into Constant; any
                // other type means stalker mode.
                if (type.equals(getString(R.string.type0))) {
                    // "*" takes every channel, leaving out censored categories unless adult content
                    // is on. Any other id is looked up as a key in hashList, and an unknown key
                    // leaves the list empty, so the not-found layout is shown.
                    if (id.equals("*")) {
                        for (ItemChannel channel : Constant.dataList) {
                            if (MyAp.getIsForAdult() || !Constant.CensoredIds.contains(channel.getChannelCategory())) {
                                mListItem.add(channel);
                            }
                        }
                    } else if (Constant.hashList.get(id) != null) {
                        mListItem.addAll(Objects.requireNonNull(Constant.hashList.get(id)));
                    }
                    runOnUiThread(() -> showProgress());
                } else {
                    // STALKER MODE
                    for (int i = 1; i < 11; i++) {
                        // Ten calls for pages 1 to 10; their results reach the callbacks in
                        // parseMovies, not onPostExecute.
                        parseMovies(i);
                    }
                }
            } catch (PyException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPostExecute() {
            displayData();
        }
    }.execute();
    }

    /**
     * Each extra is read under a key taken from a string resource; a missing extra leaves its
     * field null.
     */
    private void getNewIntent() {
        Intent intent = getIntent();
        id = intent.getStringExtra(getString(R.string.Id));
        name = intent.getStringExtra(getString(R.string.name));
        token1 = intent.getStringExtra(getString(R.string.token1));
        token2 = intent.getStringExtra(getString(R.string.token2));
        type = intent.getStringExtra(getString(R.string.type));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button acts as back and closes this screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem myActionMenuItem = menu.findItem(R.id.search);
        MenuItem action_new = menu.findItem(R.id.add);
        // The add action from the shared menu is hidden here.
        action_new.setVisible(false);
        SearchView searchView = (SearchView) myActionMenuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String str) {
                // Returning false leaves submit to the SearchView's default handling; filtering is
                // done on each text change instead.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // No list is shown before the background task has finished.
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * This ends the loading state by hiding the progress bar and showing the active grid. It must
     * run on the UI thread, so both the local branch and page 10's callbacks post it with
     * runOnUiThread.
     */
    private void showProgress() {
        progressBar.setVisibility(View.GONE);
        (Constant.isTV ? recyclerView : recyclerView1).setVisibility(View.VISIBLE);
    }

    private void displayData() {
        // A new adapter is built on every call. With ten pages this can run up to eleven times:
        // once after the task and once per successful response whose body could be read.
        adapter = new StalkerChannelAdapter(this, mListItem, token1, token2, name);

        if (Constant.isTV) {
            recyclerView.setAdapter(adapter);
            // On TV the grid takes focus so the D-pad can move within it straight away.
            recyclerView.requestFocus();
        } else {
            recyclerView1.setAdapter(adapter);
        }

        adapter.notifyDataSetChanged();

        // The check uses the current count, so the not-found layout can appear on an empty first
        // stalker display and go away once a page brings items.
        if (adapter.getItemCount() == 0) {
            lyt_not_found.setVisibility(View.VISIBLE);
        } else {
            lyt_not_found.setVisibility(View.GONE);
        }
    }

    /**
     * Requests one page of category id from Constant.portal. It sends Constant.token as a bearer
     * token and a cookie built from Constant.mac, English language and GMT, and passes "added" and
     * "1-xml" as given.
     */
    private void parseMovies(int pageNumber) {
        // Build the call for the requested page
        Call<ResponseBody> call = MyApplication.getInstance().getApiService().getMoviesByCategory(
                Constant.portal,
                id,
                "added",
                pageNumber,
                "1-xml",
                "Bearer " + Constant.token,
                "mac=" + Constant.mac + "; stb_lang=en; timezone=GMT"
        );

        // Enqueue the call and handle the result in the callback
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Page 10 hides the progress bar whether or not it brings any items.
                if (pageNumber == 10) {
                    runOnUiThread(() -> showProgress());
                }
                if (response.isSuccessful()) {
                    String jsonResponse = null;
                    try {
                        // A page whose whole body cannot be read is skipped like a failed page.
                        jsonResponse = response.body().string();
                    } catch (IOException e) {
                        Log.e("Network Error", String.valueOf(e.getMessage()));
                        return;
                    }

                    // parse jsonResponse into channel items
                    Constant.dataListMovies.clear();
                    // Constant.dataListMovies is emptied before each page, so it holds only the
                    // latest page's items, while mListItem gathers every page. A malformed body or
                    // a missing required key ends the page at that item. Items parsed before it
                    // stay in dataListMovies but never reach mListItem, because addAll comes after
                    // the loop.
                    try {
                        JSONObject mainObject = new JSONObject(jsonResponse);
                        JSONObject jsObject = mainObject.getJSONObject(getString(R.string.js));
                        JSONArray dataArray = jsObject.getJSONArray(getString(R.string.data));
                        ItemChannel itemChannel;

                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject jsonObject = dataArray.getJSONObject(i);

                            itemChannel = new ItemChannel();
                            // Fields read with getString (category_id, id, name, cmd) are
                            // required; those read with optString fall back to the default given.
                            itemChannel.setChannelCategory(jsonObject.getString(getString(R.string.category_id)));
                            itemChannel.setId(jsonObject.getString(getString(R.string.id)));
                            itemChannel.setChannelName(jsonObject.getString(getString(R.string.name)));
                            itemChannel.setImage(jsonObject.optString(getString(R.string.screenshot_uri), ""));
                            itemChannel.setChannelUrl(jsonObject.getString(getString(R.string.cmd)));
                            itemChannel.setChannelUserAgent("");
                            // Every item from this path is marked for the STALKER player and as
                            // not TV, with an empty user agent.
                            itemChannel.setChannelPlayer(getString(R.string.STALKER));
                            itemChannel.setIsTv(false);
                            itemChannel.setDescription(jsonObject.optString(getString(R.string.description), ""));
                            itemChannel.setDirector(jsonObject.optString(getString(R.string.director), ""));
                            itemChannel.setActors(jsonObject.optString(getString(R.string.actors), ""));
                            itemChannel.setRating_imdb(jsonObject.optString(getString(R.string.rating_imdb), ""));
                            // A missing year becomes "2000".
                            itemChannel.setYear(jsonObject.optString(getString(R.string.year), "2000"));
                            itemChannel.setGenres_str(jsonObject.optString(getString(R.string.genres_str), ""));
                            itemChannel.setAge(jsonObject.optString(getString(R.string.age), ""));
                            // The duration is the time field, or "60" when it is absent, followed
                            // by the min string; for example a time of 95 gives "95" plus that
                            // suffix.
                            itemChannel.setDuration(jsonObject.optString(getString(R.string.time), "60") + getString(R.string.min));
                            Constant.dataListMovies.add(itemChannel);
                        }
                        mListItem.addAll(Constant.dataListMovies);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The ten calls are enqueued and may complete in any order, so each page
                    // that brings a response shows the list again.
                    displayData();
                } else {
                    // A failed page adds nothing.
                    Log.e("API Error", "Error code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Page 10 also ends the loading state when its call fails outright, so the
                // progress bar does not stay up; other failed pages only log.
                if (pageNumber == 10) {
                    runOnUiThread(() -> showProgress());
                }
                Log.e("Network Error", t.getMessage());
            }
        });
    }

    /**
     * Drops a D-pad up or down press that comes within 100 ms of the last accepted press in the
     * same direction. For example, with a down press accepted at 1000 ms, one at 1060 is consumed
     * by returning true, and one at 1120 passes, because only accepted presses reset the time.
     * Other keys, and presses that pass, go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // ignore repeated presses within 100 ms
                    if (System.currentTimeMillis() - lastDPadUpEventTime < 100) {
                        return true;
                    }
                    lastDPadUpEventTime = System.currentTimeMillis();
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (System.currentTimeMillis() - lastDPadDownEventTime < 100) {
                        return true;
                    }
                    lastDPadDownEventTime = System.currentTimeMillis();
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
