/*
 * Shows saved favourite channels and movies in a TV grid and lets the user play, inspect or remove
 * each one. Binding picks live or VOD behaviour from ItemFavorite.isTv(): live rows open a paged
 * programme guide and VOD rows open a description dialog. A click on either kind resolves a stream
 * link through the Python console from MyApplication and hands it to LivePlayerActivity. Removal
 * goes through FavoritePrefs and both in-memory lists, while the Filter rebuilds the shown list
 * from the full snapshot. The guide flow shares epgList, mAdapter and Constant.currentEpgPage, so
 * startEpg must run before displayEpg, whose load-more callback appends further pages.
 */
package com.dorvirex.kshlibinfatica.adapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chaquo.python.PyException;
import com.dorvirex.kshlibinfatica.ColorGenerator;
import com.dorvirex.kshlibinfatica.LivePlayerActivity;
import com.dorvirex.kshlibinfatica.MyApplication;
import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.TVGridView;
import com.dorvirex.kshlibinfatica.TextDrawable;
import com.dorvirex.kshlibinfatica.db.FavoritePrefs;
import com.dorvirex.kshlibinfatica.item.ItemChannel;
import com.dorvirex.kshlibinfatica.item.ItemEpg;
import com.dorvirex.kshlibinfatica.item.ItemFavorite;
import com.dorvirex.kshlibinfatica.util.Constant;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * The caller's own list, not a copy: filtering clears and refills it and deletes remove from
     * it, so the caller sees both changes.
     */
    private final ArrayList<ItemFavorite> exampleList;
    /**
     * Filtering always starts from this snapshot of the constructor's list. Removing a row removes
     * it here too, so a later search does not bring it back.
     */
    private final ArrayList<ItemFavorite> exampleListFull;

    private final Context mContext;
    private final int rowLayout;

    private final TVGridView mRecyclerView;
    /**
     * Guide entries for the channel whose guide is open. parseFirstEpg replaces the list, parseEPG
     * appends to it, and the EpgAdapter built in displayEpg wraps it.
     */
    private ArrayList<ItemEpg> epgList;
    MyApplication MyApp;
    /**
     * Adapter of the open guide dialog. parseEPG notifies it of each appended entry and then
     * releases its loading state.
     */
    private EpgAdapter mAdapter;

    public FavoriteAdapter(Context context, ArrayList<ItemFavorite> exampleList, int rowLayout, TVGridView mRecyclerView) {
        this.exampleList = exampleList;
        this.mContext = context;
        this.rowLayout = rowLayout;
        this.mRecyclerView = mRecyclerView;
        this.MyApp = MyApplication.getInstance();
        // The snapshot is the base every filter run searches, so items added to the caller's list
        // after construction are never found by a search.
        exampleListFull = new ArrayList<>(exampleList);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(rowLayout, parent, false);
        // rowLayout must contain every id looked up in MenuItemViewHolder, because a missing one
        // leaves a null field that fails during binding.
        return new MenuItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final MenuItemViewHolder virtualHolder = (MenuItemViewHolder) holder;

        // The lambdas below capture this item rather than the position, so a click acts on the
        // row's own favourite even if the list has shifted before the row is rebound.
        final ItemFavorite fav = exampleList.get(position);

        // Deleting persists the removal through FavoritePrefs and then drops the item from both
        // lists, so neither the view nor a later search shows it. notifyDataSetChanged rebinds
        // every row because positions shift.
        virtualHolder.unfavorite.setOnClickListener(view -> {
            new FavoritePrefs(mContext).deleteInJSONArray(fav);
            exampleList.remove(fav);
            exampleListFull.remove(fav);
            Toast.makeText(mContext, mContext.getString(R.string.deleteFromList), Toast.LENGTH_SHORT).show();
            notifyDataSetChanged();
        });

        // If the Picasso call throws, a two-letter text tile is drawn into the image view instead.
        try {
            Picasso.get()
                    .load(fav.getChannelImage())
                    .resize(500, 450)
                    .centerInside()
                    .placeholder(R.drawable.ic_kshaw)
                    .into(virtualHolder.menuItemImage);

        } catch (Exception e) {
            // The name is set early here because the tile text is read back from the TextView.
            int color = ColorGenerator.MATERIAL.getRandomColor();
            virtualHolder.menuItemName.setText(fav.getChannelName());

            //generate image
            try {
                // The tile text is the first two characters of the name, upper-cased by the
                // builder; for example, "sports" gives "SP".
                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .width(60)
                        .height(60)
                        .toUpperCase()
                        .fontSize(40)
                        .bold()
                        .useFont(Typeface.DEFAULT)
                        .endConfig()
                        .buildRect(TextUtils.substring(virtualHolder.menuItemName.getText(), 0, 2), color);

                virtualHolder.menuItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                virtualHolder.menuItemImage.setImageDrawable(drawable);
            } catch (Exception e1) {
                // Reached when the name has fewer than two characters, because the substring then
                // throws. "KS" is used as the fixed tile text.
                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .width(60)
                        .height(60)
                        .toUpperCase()
                        .fontSize(40)
                        .bold()
                        .useFont(Typeface.DEFAULT)
                        .endConfig()
                        .buildRect(TextUtils.substring("KS", 0, 2), color);
                virtualHolder.menuItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                virtualHolder.menuItemImage.setImageDrawable(drawable);
            }
        }
        // Set again for the normal path, where the catch block above did not run.
        virtualHolder.menuItemName.setText(fav.getChannelName());
        virtualHolder.menuItemGroup.setText(fav.getGroupName());
        // Live and VOD rows share one layout. Only the labels, the body text and the actions
        // behind viewMore and the long click differ.
        if (fav.isTv()) {
            virtualHolder.type.setText(mContext.getString(R.string.LIVE));
            virtualHolder.viewMore.setText(mContext.getString(R.string.Display_programs));
            virtualHolder.body.setText(mContext.getString(R.string.long_epg));
            //listener
            virtualHolder.viewMore.setOnClickListener(v -> startEpg(fav));
            // When MyApp.getDialog() is false, a long click goes straight to the guide; otherwise
            // a dialog offers the guide or deletion. Returning true consumes the long press, so
            // the plain click that plays the channel does not also fire.
            virtualHolder.lyt_parent.setOnLongClickListener(view -> {
                if (!MyApp.getDialog()) {
                    startEpg(fav);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setPositiveButton(R.string.showEPG, (dialog, which) -> {
                        startEpg(fav);
                        dialog.cancel();
                    });

                    // Same delete steps as the unfavorite button: persist, remove from both lists,
                    // rebind.
                    builder.setNeutralButton(R.string.deleteFromFav, (dialog, which) -> {
                        new FavoritePrefs(mContext).deleteInJSONArray(fav);
                        exampleList.remove(fav);
                        exampleListFull.remove(fav);
                        Toast.makeText(mContext, mContext.getString(R.string.deleteFromList), Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                        dialog.dismiss();
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;
            });
        } else {
            virtualHolder.type.setText(mContext.getString(R.string.VOD));
            virtualHolder.viewMore.setText(mContext.getString(R.string.Display_description));
            virtualHolder.body.setText(fav.getGenres_str());
            //listener
            virtualHolder.viewMore.setOnClickListener(v -> displayAddDialog(fav));
            // Same pattern as the live branch, with the description dialog in place of the guide.
            virtualHolder.lyt_parent.setOnLongClickListener(view -> {
                if (!MyApp.getDialog()) {
                    displayAddDialog(fav);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setPositiveButton(R.string.moviesDescription, (dialog, which) -> {
                        displayAddDialog(fav);
                        dialog.cancel();
                    });

                    builder.setNeutralButton(R.string.deleteFromFav, (dialog, which) -> {
                        new FavoritePrefs(mContext).deleteInJSONArray(fav);
                        exampleList.remove(fav);
                        exampleListFull.remove(fav);
                        Toast.makeText(mContext, mContext.getString(R.string.deleteFromList), Toast.LENGTH_SHORT).show();
                        notifyDataSetChanged();
                        dialog.dismiss();
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;
            });
        }

        // A click plays the item. It publishes the favourite's tokens and a minimal ItemChannel to
        // Constant, resolves the stream link, then starts the player.
        virtualHolder.lyt_parent.setOnClickListener(v -> {

            Toast.makeText(mContext, mContext.getString(R.string.channel) + fav.getChannelName(), Toast.LENGTH_SHORT).show();
            // Constant.url and Constant.mac are global and are overwritten on every click, so they
            // hold the tokens of the favourite clicked last.
            Constant.url = fav.getToken1();
            Constant.mac = fav.getToken2();

            // Only the url and the tv flag are recorded; the other fields of this ItemChannel keep
            // their defaults.
            ItemChannel lastPlayedChannel = new ItemChannel();
            lastPlayedChannel.setChannelUrl(fav.getChannelUrl());
            lastPlayedChannel.setIsTv(fav.isTv());
            Constant.lastPlayedChannel = lastPlayedChannel;

            if (fav.isTv()) {
                String res = "";
                try {
                    // On PyException, gtpfl is called with the same tokens and the link request is
                    // repeated once. If the retry fails too, a message is shown instead.
                    res = (MyApp.getConsole().callAttr(mContext.getString(R.string.gtchllnk), fav.getChannelUrl(), fav.getToken1(), fav.getToken2())).toString();
                } catch (PyException e) {
                    try {
                        e.printStackTrace();
                        //retry once
                        MyApp.getConsole().callAttr(mContext.getString(R.string.gtpfl), fav.getToken1(), fav.getToken2());
                        res = (MyApp.getConsole().callAttr(mContext.getString(R.string.gtchllnk), fav.getChannelUrl(), fav.getToken1(), fav.getToken2())).toString();
                    } catch (PyException e1) {
                        e1.printStackTrace();
                        Toast.makeText(mContext, mContext.getString(R.string.server_problem), Toast.LENGTH_SHORT).show();
                        // Returning leaves the listener without starting the player.
                        return;
                    }
                }
                // Keeps only what follows the first space; for example, "abc def ghi" becomes "def
                // ghi". A reply without a space is used whole.
                if (res.contains(" ")) {
                    res = res.substring(res.indexOf(" ") + 1);
                }
                playLudioPlayer(res);
            } else {
                String res = "";
                try {
                    // The VOD link is requested through gtmvlnk with the same three arguments that
                    // the live branch passes to gtchllnk.
                    res = (MyApp.getConsole().callAttr(mContext.getString(R.string.gtmvlnk), fav.getChannelUrl(), fav.getToken1(), fav.getToken2())).toString();
                } catch (PyException e) {
                    // Here a failed retry is caught, and a message is shown instead.
                    try {
                        e.printStackTrace();
                        //retry once
                        MyApp.getConsole().callAttr(mContext.getString(R.string.gtpfl), fav.getToken1(), fav.getToken2());
                        res = (MyApp.getConsole().callAttr(mContext.getString(R.string.gtmvlnk), fav.getChannelUrl(), fav.getToken1(), fav.getToken2())).toString();
                    } catch (PyException e1) {
                        e1.printStackTrace();
                        Toast.makeText(mContext, mContext.getString(R.string.server_problem), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (res.contains(" ")) {
                    res = res.substring(res.indexOf(" ") + 1);
                }
                playLudioPlayer(res);
            }
        });

        //set focus listener
        holder.itemView.setFocusable(true);
        // Focus changes are forwarded to the grid's selectView, which receives the row view and
        // whether it gained focus.
        holder.itemView.setOnFocusChangeListener(mRecyclerView::selectView);
    }

    @Override
    public int getItemCount() {
        if (exampleList != null) {
            return exampleList.size();
        }
        return 0;
    }

    //implement filter
    @Override
    public Filter getFilter() {
        return exampleFilter;
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the main
     * thread.
     */
    private final Filter exampleFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ItemFavorite> filteredList = new ArrayList<>();

            // A null or empty query restores every item of the snapshot, in snapshot order.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(exampleListFull);
            } else {
                // Matching is a case-insensitive substring test on the channel name; for example,
                // " bbc " trims to "bbc" and matches "BBC One". A query of only spaces passes the
                // empty check, trims to "" and matches every item.
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (ItemFavorite item : exampleListFull) {
                    if (item.getChannelName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the contents of the caller's list in place, because exampleList is final
            // and shared.
            exampleList.clear();
            exampleList.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };

    /**
     * Views are looked up once per inflated row and reused by every later bind of that row.
     */
    public static class MenuItemViewHolder extends RecyclerView.ViewHolder {

        private final ImageView menuItemImage;
        private final TextView menuItemName;
        private final Button unfavorite;
        private final TextView menuItemGroup;
        private final Button viewMore;
        private final TextView type;
        private final TextView body;
        LinearLayout lyt_parent;

        MenuItemViewHolder(View itemView) {
            super(itemView);
            menuItemImage = itemView.findViewById(R.id.image);
            menuItemName = itemView.findViewById(R.id.name);
            unfavorite = itemView.findViewById(R.id.unfavorite);
            viewMore = itemView.findViewById(R.id.view_more);
            menuItemGroup = itemView.findViewById(R.id.group);
            type = itemView.findViewById(R.id.type);
            body = itemView.findViewById(R.id.ad_body);
            lyt_parent = itemView.findViewById(R.id.rootLayout);
        }
    }

    //play streaming link in LivePlayerActivity
    private void playLudioPlayer(String res) {
        try {
            // The resolved link travels as the "link" extra. If no activity handles the intent, a
            // toast reports an invalid link instead.
            Intent intent = new Intent(mContext, LivePlayerActivity.class);
            intent.putExtra("link", res);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();
        }
    }

    public void displayAddDialog(final ItemFavorite fav) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with no parent because the dialog supplies its own container, which is why the
        // lint warning is suppressed.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.movie_description, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setView(view);
        ImageView cover = view.findViewById(R.id.image_view_activity_serie_cover);

        try {
            Picasso.get()
                    .load(fav.getChannelImage())
                    .resize(500, 450)
                    .centerInside()
                    .placeholder(R.drawable.ic_kshaw)
                    .into(cover);
        } catch (Exception e) {
            // A failing image request is only logged, and the text fields below are still filled.
            Log.e("MYAPP", "exception", e);
        }

        ((TextView) view.findViewById(R.id.movie_title)).setText(fav.getChannelName());
        ((TextView) view.findViewById(R.id.item_genres)).setText(fav.getGenres_str());
        ((TextView) view.findViewById(R.id.duration)).setText(fav.getDuration());
        ((TextView) view.findViewById(R.id.sub_title)).setText(fav.getDirector());
        ((TextView) view.findViewById(R.id.actors)).setText(fav.getActors());
        ((TextView) view.findViewById(R.id.text_view_activity_serie_year)).setText(fav.getYear());
        ((TextView) view.findViewById(R.id.text_view_activity_serie_classification)).setText(fav.getAge());
        ((TextView) view.findViewById(R.id.text_view_activity_serie_imdb_rating)).setText(fav.getRating_imdb());
        ((TextView) view.findViewById(R.id.text_view_activity_serie_description)).setText(fav.getChannelDescription());
        // No buttons are set on the builder, so the dialog closes only by being dismissed.
        alertDialog.create().show();
    }

    //display epg for live channels
    @SuppressLint("InflateParams")
    public void displayEpg(ItemFavorite fav) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.epg_recyclerview, null);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setView(view);
        TVGridView recyclerView = view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter wraps epgList itself, so the entries that parseEPG appends appear in this
        // dialog.
        mAdapter = new EpgAdapter(epgList, recyclerView);
        recyclerView.setAdapter(mAdapter);
        // Each load-more request advances the global page counter before the call, so pages
        // continue from the cur_page value stored by parseFirstEpg; for example, a first reply
        // with cur_page 1 makes the next request ask for page 2.
        mAdapter.setOnLoadMoreListener(() -> {
            Constant.currentEpgPage++;
            // Today's date, formatted as yyyy-MM-dd, is sent with every page request.
            String res = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            try {
                res = (MyApp.getConsole().callAttr(mContext.getString(R.string.gtepgfav), fav.getToken1(), fav.getToken2(), fav.getId(), res, "" + Constant.currentEpgPage)).toString();
                parseEPG(res);
            } catch (PyException e) {
                e.printStackTrace();
                // The retry builds the date again. If it fails too, the adapter may ask again on
                // the next scroll.
                try {
                    MyApp.getConsole().callAttr(mContext.getString(R.string.gtpfl), fav.getToken1(), fav.getToken2());
                    parseEPG((MyApp.getConsole().callAttr(mContext.getString(R.string.gtepgfav), fav.getToken1(), fav.getToken2(), fav.getId(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "" + Constant.currentEpgPage)).toString());
                } catch (PyException e1) {
                    e1.printStackTrace();
                    // setLoaded is needed here because parseEPG, which normally calls it, is not
                    // reached.
                    mAdapter.setLoaded();
                }

            }

        });

        alertDialog.create().show();
    }

    //parse EPG
    private void parseEPG(String response) {
        try {
            JSONObject js = new JSONObject(response);
            // The reply must hold an object under the R.string.js key with an array under the
            // R.string.data key. A malformed reply stops reading entries, but setLoaded below is
            // still reached.
            JSONArray data = js.getJSONObject(mContext.getString(R.string.js)).getJSONArray(mContext.getString(R.string.data));

            for (int j = 0; j < data.length(); j++) {
                JSONObject jo = data.getJSONObject(j);
                ItemEpg epg = new ItemEpg();
                epg.setName(jo.getString(mContext.getString(R.string.name)));
                epg.setDescr(jo.getString(mContext.getString(R.string.descr)));
                epg.setDuration(jo.getString(mContext.getString(R.string.duration)));
                epg.setT_time(jo.getString(mContext.getString(R.string.t_time)));
                epg.setT_time_to(jo.getString(mContext.getString(R.string.t_time_to)));
                epgList.add(epg);
                // Each entry is announced as a single insertion at the end, so existing rows are
                // not rebound.
                mAdapter.notifyItemInserted(epgList.size() - 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after both success and a JSON failure, so the adapter can accept the next
        // load-more.
        mAdapter.setLoaded();
    }

    private void parseFirstEpg(String response) {
        // A new list is created before parsing, so a reply that fails to parse leaves an empty or
        // partly filled list rather than the previous channel's entries.
        epgList = new ArrayList<>();
        try {
            JSONObject js = new JSONObject(response);
            js = js.getJSONObject(mContext.getString(R.string.js));
            // The page number from the reply becomes the base that the load-more callback
            // increments.
            Constant.currentEpgPage = js.getInt(mContext.getString(R.string.cur_page));
            JSONArray data = js.getJSONArray(mContext.getString(R.string.data));

            for (int j = 0; j < data.length(); j++) {
                JSONObject jo = data.getJSONObject(j);
                ItemEpg epg = new ItemEpg();
                epg.setName(jo.getString(mContext.getString(R.string.name)));
                epg.setDescr(jo.getString(mContext.getString(R.string.descr)));
                epg.setDuration(jo.getString(mContext.getString(R.string.duration)));
                epg.setT_time(jo.getString(mContext.getString(R.string.t_time)));
                epg.setT_time_to(jo.getString(mContext.getString(R.string.t_time_to)));
                epgList.add(epg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The page counter is reset to 0 before the first request. The dialog opens only when at least
     * one entry was parsed, otherwise, also when both requests fail, a "no EPG" toast is shown.
     */
    private void startEpg(ItemFavorite fav) {
        Constant.currentEpgPage = 0;
        String res = "";
        try {
            // The first request asks for page 0 of today's guide for this favourite's id.
            res = (MyApp.getConsole().callAttr(mContext.getString(R.string.gtepgfav), fav.getToken1(), fav.getToken2(), fav.getId(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "" + Constant.currentEpgPage)).toString();
            parseFirstEpg(res);
        } catch (PyException e) {
            e.printStackTrace();
            try {
                // Same gtpfl-then-retry pattern as the play click, here applied to the guide
                // request.
                MyApp.getConsole().callAttr(mContext.getString(R.string.gtpfl), fav.getToken1(), fav.getToken2());
                parseFirstEpg((MyApp.getConsole().callAttr(mContext.getString(R.string.gtepgfav), fav.getToken1(), fav.getToken2(), fav.getId(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), "" + Constant.currentEpgPage)).toString());
            } catch (PyException e1) {
                e1.printStackTrace();
                // Nothing was read, so an earlier channel's programmes are not shown.
                epgList = new ArrayList<>();
            }
        }
        if (!epgList.isEmpty()) {
            displayEpg(fav);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.noepg), Toast.LENGTH_LONG).show();
        }
    }


}
