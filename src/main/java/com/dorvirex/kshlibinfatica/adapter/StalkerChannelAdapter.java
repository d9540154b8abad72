/*
 * Shows channels and movies as cards in a RecyclerView and filters them by name. Tapping a card
 * works out a play link and opens LivePlayerActivity with it; for movies, and for TV links
 * containing "localhost", the link comes from a Python call on MyApp's console. Each failed Python
 * call is tried once more after calling gtpfl with the two tokens. A long press opens movie
 * details or a paged EPG list, or, when MyApp.getDialog() is true, first asks which to open or
 * whether to add a favorite. EPG paging shares epgList, mAdapter and the static
 * Constant.currentEpgPage across startEpg, displayEpg and the parse methods, so startEpg must fill
 * epgList before displayEpg runs.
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

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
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

public class StalkerChannelAdapter extends RecyclerView.Adapter<StalkerChannelAdapter.ItemRowHolder> implements Filterable {

    /**
     * The list the RecyclerView reads from. It is the caller's own list object, so every filter
     * pass clears and refills the caller's list as well.
     */
    private final ArrayList<ItemChannel> exampleList;
    private final Context mContext;
    /**
     * token1 and token2 are passed to the gtpfl call before each retry and are saved with every
     * favorite.
     */
    private final String token1;
    private final String groupName;
    /**
     * Snapshot copied in the constructor. Every filter pass searches this copy, so items the
     * caller adds to its list later are never matched.
     */
    private final List<ItemChannel> exampleListFull;
    private final String token2;
    MyApplication MyApp;
    /**
     * Set again by each displayEpg call. The load-more listener and parseEpgNotifyAdapter always
     * use the most recent one.
     */
    private EpgAdapter mAdapter;
    /**
     * Created anew by startEpg and filled by parseEPG. The EpgAdapter holds this same list object,
     * so entries appended here become its rows.
     */
    private ArrayList<ItemEpg> epgList;
    private final Filter exampleFilter = new Filter() {
        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ItemChannel> filteredList = new ArrayList<>();
            // A null or empty query brings back every item from the snapshot.
            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(exampleListFull);
            } else {
                // The match is case-insensitive and the query is trimmed, so "bbc " becomes "bbc"
                // and matches a channel named "BBC One".
                String filterPattern = constraint.toString().toLowerCase().trim();
                for (ItemChannel item : exampleListFull) {
                    if (item.getChannelName().toLowerCase().contains(filterPattern)) {
                        filteredList.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android calls this on the main thread. The shown list is changed in place and then
            // redrawn as a whole.
            exampleList.clear();
            exampleList.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };

    public StalkerChannelAdapter(Context context, ArrayList<ItemChannel> itemList, String token1, String token2, String groupName) {
        this.exampleList = itemList;
        this.mContext = context;
        this.token1 = token1;
        this.groupName = groupName;
        this.token2 = token2;
        // This must come after exampleList is assigned, because it copies whatever that list holds
        // at this moment.
        this.exampleListFull = new ArrayList<>(exampleList);
        MyApp = MyApplication.getInstance();

    }


    @Override
    public StalkerChannelAdapter.ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_item, viewGroup, false);
        return new StalkerChannelAdapter.ItemRowHolder(v);
    }

    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables", "RecyclerView"})
    @Override
    public void onBindViewHolder(final StalkerChannelAdapter.ItemRowHolder holder, final int i) {
        // The position indexes the filtered list, so after a filter the same position can point to
        // a different channel.
        final ItemChannel singleItem = exampleList.get(i);
        holder.text.setText(singleItem.getChannelName());
        try {
            // An empty image string is replaced by the text "null", so Picasso still runs and
            // shows the ic_kshaw error drawable when that load fails. Any exception here, such as
            // a null image, moves to the letter-tile fallback below.
            String urlImg = singleItem.getImage().isEmpty() ? "null" : singleItem.getImage();
            Picasso.get().load(urlImg).placeholder(R.drawable.ic_kshaw).resize(500, 450).centerInside().error(R.drawable.ic_kshaw).into(holder.image);


        } catch (Exception e) {
            // The tile gets a new random color on every bind, so a recycled row can change color
            // as it scrolls.
            int color = ColorGenerator.MATERIAL.getRandomColor();
            TextDrawable textDrawable;
            try {
                // The tile shows the first two characters of the channel name, e.g. "News" gives
                // "NE" after toUpperCase. A one-character name such as "A" makes substring(0, 2)
                // throw, which falls through to the KS string below.
                CharSequence name = holder.text.getText();
                textDrawable = TextDrawable.builder()
                        .beginConfig()
                        .width(60)
                        .height(60)
                        .toUpperCase()
                        .fontSize(40)
                        .bold()
                        .useFont(Typeface.DEFAULT)
                        .endConfig()
                        .buildRect(TextUtils.substring(name, 0, 2), color);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.image.setImageDrawable(textDrawable);
            } catch (Exception f) {
                // This is the last fallback: the tile uses the first two characters of the KS
                // string resource instead of the name.
                textDrawable = TextDrawable.builder()
                        .beginConfig()
                        .width(60)
                        .height(60)
                        .toUpperCase()
                        .fontSize(40)
                        .bold()
                        .useFont(Typeface.DEFAULT)
                        .endConfig()
                        .buildRect(TextUtils.substring(mContext.getString(R.string.KS), 0, 2), color);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.image.setImageDrawable(textDrawable);
            }
        }

        // Highlight the card while it has focus
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.yellow_line));
            } else {
                holder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.white));

            }
        });

        // Holders are recycled, so the button hidden for an added channel is shown again here.
        holder.button.setVisibility(View.VISIBLE);
        // The button is hidden as soon as it is tapped. It only shows again when the holder is
        // rebound, because the line above makes it visible on each bind.
        holder.button.setOnClickListener(v -> {
            holder.button.setVisibility(View.GONE);
            channelToFavorite(mContext, singleItem, token1, token2);
        });

        holder.itemView.setFocusable(true);
        // Play Video
        holder.lyt_parent.setOnClickListener(v -> {
            String urlPlay = "";
            if (singleItem.isTv()) {
                // Only TV links containing "localhost" go through the Python call. All other TV
                // links are played exactly as stored.
                if (singleItem.getChannelUrl().contains("localhost")) {
                    try {
                        urlPlay = MyApp.getConsole().callAttr(mContext.getString(R.string.gtchlurfrcmd), singleItem.getChannelUrl()).toString();
                    } catch (PyException e) {
                        try {
                            e.printStackTrace();
                            // gtpfl is called with the stored tokens before one more try. If the
                            // second call also fails, the user sees server_problem and no player
                            // opens.
                            MyApp.getConsole().callAttr(mContext.getString(R.string.gtpfl), token1, token2);
                            urlPlay = MyApp.getConsole().callAttr(mContext.getString(R.string.gtchlurfrcmd), singleItem.getChannelUrl()).toString();
                        } catch (PyException e2) {
                            e2.printStackTrace();
                            Toast.makeText(mContext, mContext.getString(R.string.server_problem), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                } else {
                    urlPlay = singleItem.getChannelUrl();
                }
            } else {
                try {
                    // Movies always resolve their link through gtmvfrcmd, whatever the stored URL
                    // looks like.
                    urlPlay = MyApp.getConsole().callAttr(mContext.getString(R.string.gtmvfrcmd), singleItem.getChannelUrl()).toString();
                    Log.i("999999999", "movie    " + urlPlay);
                } catch (PyException e) {
                    try {
                        e.printStackTrace();
                        MyApp.getConsole().callAttr(mContext.getString(R.string.gtpfl), token1, token2);
                        urlPlay = MyApp.getConsole().callAttr(mContext.getString(R.string.gtmvfrcmd), singleItem.getChannelUrl()).toString();
                    } catch (PyException es) {
                        es.printStackTrace();
                        Toast.makeText(mContext, mContext.getString(R.string.server_problem), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // Recorded before the player starts. When both tries fail, a message is shown instead.
            Constant.lastPlayedChannel = singleItem;
            String linkAfter = urlPlay.contains(" ") ? urlPlay.substring(urlPlay.indexOf(" ") + 1) : urlPlay;
            playLudioPlayer(linkAfter);
        });


        // Movies and TV get different long-press actions. A movie opens its description dialog,
        // and a TV channel opens its EPG.
        if (!singleItem.isTv()) {
            holder.lyt_parent.setOnLongClickListener(v -> {
                // When getDialog() is false, the long press runs the main action at once and
                // offers no favorite option.
                if (!MyApp.getDialog()) {
                    displayAddDialog(singleItem);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setPositiveButton(R.string.moviesDescription, (dialogInterface, i12) -> {
                        displayAddDialog(singleItem);
                        dialogInterface.cancel();
                    });
                    builder.setNeutralButton(R.string.addToFavorite, (dialogInterface, i1) -> {
                        channelToFavorite(mContext, singleItem, token1, token2);
                        // Only the movie branch hides the card's favorite button after adding. The
                        // TV branch below leaves it showing.
                        holder.button.setVisibility(View.GONE);
                        dialogInterface.dismiss();
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                // Returning true consumes the long press, so the tap listener does not also start
                // playback.
                return true;
            });
        } else {
            holder.lyt_parent.setOnLongClickListener(v -> {
                if (!MyApp.getDialog()) {
                    startEpg(singleItem);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setPositiveButton(R.string.showEPG, (dialogInterface, i12) -> {
                        startEpg(singleItem);
                        dialogInterface.cancel();
                    });
                    builder.setNeutralButton(R.string.addToFavorite, (dialogInterface, i1) -> {
                        channelToFavorite(mContext, singleItem, token1, token2);
                        dialogInterface.dismiss();
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                return true;
            });
        }


    }

    /**
     * Adds one ItemEpg for each entry in the data array of the js object. A JSONException stops
     * the loop, and entries added before it stay in epgList.
     */
    private void parseEPG(String result) {
        try {
            JSONObject jObj = new JSONObject(result);
            JSONObject jsObject = jObj.getJSONObject(mContext.getString(R.string.js));
            // The page reported by the server replaces the 0 set in startEpg. If it reports
            // cur_page 1, the first load-more asks for page 2.
            Constant.currentEpgPage = jsObject.getInt(mContext.getString(R.string.cur_page));
            JSONArray jArray = jsObject.getJSONArray(mContext.getString(R.string.data));
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                ItemEpg objEpg = new ItemEpg();
                objEpg.setName(obj.getString(mContext.getString(R.string.name)));
                objEpg.setDescr(obj.getString(mContext.getString(R.string.descr)));
                objEpg.setDuration(obj.getString(mContext.getString(R.string.duration)));
                objEpg.setT_time(obj.getString(mContext.getString(R.string.t_time)));
                objEpg.setT_time_to(obj.getString(mContext.getString(R.string.t_time_to)));
                epgList.add(objEpg);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    private void startEpg(ItemChannel singleItem) {
        // Paging starts over for every channel, because Constant.currentEpgPage is static and
        // other calls move it forward.
        Constant.currentEpgPage = 0;
        epgList = new ArrayList<>();
        try {
            // Sends the channel id, today's date and the page number as a string ("0" here).
            String result = MyApp.getConsole().callAttr(mContext.getString(R.string.gtepg), singleItem.getId(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Constant.currentEpgPage + "").toString();
            parseEPG(result);
        } catch (PyException e) {
            e.printStackTrace();
            try {
                MyApp.getConsole().callAttr(mContext.getString(R.string.gtpfl), token1, token2);
                String result = MyApp.getConsole().callAttr(mContext.getString(R.string.gtepg), singleItem.getId(), new SimpleDateFormat(mContext.getString(R.string.type_time)).format(new Date()), Constant.currentEpgPage + "").toString();
                parseEPG(result);
            } catch (PyException e2) {
                e2.printStackTrace();
            }
        }

        // An empty result, or two failed requests, opens no dialog, only the noepg toast.
        if (!epgList.isEmpty()) {
            displayEpg(singleItem);
        } else {
            Toast.makeText(mContext, mContext.getString(R.string.noepg), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Copies the channel's fields into an ItemFavorite and adds the adapter's groupName, both
     * tokens and the current time, then saves it through FavoritePrefs. No check for an existing
     * entry is made here.
     */
    private void channelToFavorite(Context context, ItemChannel channel, String token1, String token2) {

        ItemFavorite itemFavorite = new ItemFavorite();

        itemFavorite.setId(channel.getId());
        itemFavorite.setAge(channel.getAge());
        itemFavorite.setActors(channel.getActors());
        itemFavorite.setChannelAvgRate(channel.getChannelAvgRate());
        itemFavorite.setChannelCategory(channel.getChannelCategory());
        itemFavorite.setChannelDescription(channel.getDescription());
        itemFavorite.setChannelImage(channel.getImage());
        itemFavorite.setChannelName(channel.getChannelName());
        itemFavorite.setChannelPlayer(channel.getChannelPlayer());
        itemFavorite.setChannelUrl(channel.getChannelUrl());
        itemFavorite.setYear(channel.getYear());
        itemFavorite.setTv(channel.isTv());
        itemFavorite.setRating_imdb(channel.getRating_imdb());
        itemFavorite.setGenres_str(channel.getGenres_str());
        itemFavorite.setDuration(channel.getDuration());
        itemFavorite.setDirector(channel.getDirector());
        itemFavorite.setChannelUserAgent(channel.getChannelUserAgent());
        // The group comes from the adapter, not from the channel, so every favorite added from
        // this adapter gets the same group.
        itemFavorite.setGroupName(groupName);
        itemFavorite.setToken1(token1);
        itemFavorite.setToken2(token2);
        itemFavorite.setDate(new Date());

        FavoritePrefs favoritePrefs = new FavoritePrefs(context);
        favoritePrefs.addInJSONArray(itemFavorite);

        Toast.makeText(context, context.getString(R.string.addedtofav), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getItemCount() {

        // Returns 0 when the list is null.
        return (null != exampleList ? exampleList.size() : 0);
    }


    @Override
    public Filter getFilter() {
        return exampleFilter;
    }


    /**
     * Looks up the card's views once, when the holder is created, so each bind can reuse them.
     */
    static class ItemRowHolder extends RecyclerView.ViewHolder {

        TextView text;
        Button button;
        ImageView image;
        LinearLayout lyt_parent;
        CardView cardView;

        ItemRowHolder(View view) {
            super(view);
            button = view.findViewById(R.id.favorite);
            // Starts visible, and onBindViewHolder sets it visible again each time, because a tap
            // hides it.
            button.setVisibility(View.VISIBLE);
            image = view.findViewById(R.id.image);
            text = view.findViewById(R.id.text);
            text.setSelected(true);
            lyt_parent = view.findViewById(R.id.rootLayout);
            cardView = view.findViewById(R.id.card_view);
        }
    }

    /**
     * Opens LivePlayerActivity with the resolved link in the "link" extra. If no activity can be
     * found, the invalid_link toast is shown instead.
     */
    private void playLudioPlayer(String s) {
        try {
            Intent intent = new Intent(mContext, LivePlayerActivity.class);
            intent.putExtra("link", s);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(mContext, mContext.getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Builds a dialog from the movie_description layout and fills its text fields from the
     * channel's metadata.
     */
    public void displayAddDialog(ItemChannel channel) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.movie_description, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);


        ImageView image = view.findViewById(R.id.image_view_activity_serie_cover);

        try {
            // Unlike the card image, an empty path is not replaced here. Any exception from the
            // load is logged, and the dialog still opens without a cover.
            Picasso.get().load(channel.getImage()).resize(500, 450).centerInside().placeholder(R.drawable.ic_kshaw).into(image);

        } catch (Exception e) {
            Log.e("MYAPP", "exception", e);
        }

        ((TextView) view.findViewById(R.id.movie_title)).setText(channel.getChannelName());
        ((TextView) view.findViewById(R.id.item_genres)).setText(channel.getGenres_str());
        ((TextView) view.findViewById(R.id.duration)).setText(channel.getDuration());
        ((TextView) view.findViewById(R.id.sub_title)).setText(channel.getDirector());
        ((TextView) view.findViewById(R.id.actors)).setText(channel.getActors());
        ((TextView) view.findViewById(R.id.text_view_activity_serie_year)).setText(channel.getYear());
        ((TextView) view.findViewById(R.id.text_view_activity_serie_classification)).setText(channel.getAge());
        ((TextView) view.findViewById(R.id.text_view_activity_serie_imdb_rating)).setText(channel.getRating_imdb());
        ((TextView) view.findViewById(R.id.text_view_activity_serie_description)).setText(channel.getDescription());


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Appends the next EPG page to the shared epgList and tells mAdapter about each new row by its
     * index. Unlike parseEPG, it does not read cur_page from the reply.
     */
    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables", "NotifyDataSetChanged"})
    private void parseEpgNotifyAdapter(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONObject jsObject = jObj.getJSONObject(mContext.getString(R.string.js));

            JSONArray jArray = jsObject.getJSONArray(mContext.getString(R.string.data));

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                ItemEpg objEpg = new ItemEpg();
                objEpg.setName(obj.getString(mContext.getString(R.string.name)));
                objEpg.setDescr(obj.getString(mContext.getString(R.string.descr)));
                objEpg.setDuration(obj.getString(mContext.getString(R.string.duration)));
                objEpg.setT_time(obj.getString(mContext.getString(R.string.t_time)));
                objEpg.setT_time_to(obj.getString(mContext.getString(R.string.t_time_to)));
                epgList.add(objEpg);

                // The index is the new last position: a list of 10 grows to 11 and position 10 is
                // announced.
                mAdapter.notifyItemInserted(epgList.size() - 1);
            }

        } catch (final JSONException e) {
            e.printStackTrace();
        }

        // This call is made even when parsing fails part-way, so the EpgAdapter's load state is
        // always reset after a reply.
        mAdapter.setLoaded();
    }


    /**
     * Shows epgList in a TVGridView inside a dialog. When the list reaches its end, the next page
     * is fetched and appended through parseEpgNotifyAdapter.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void displayEpg(ItemChannel singleItem) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.epg_recyclerview, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);

        TVGridView recycler_view_epg = view.findViewById(R.id.my_recycler_view);

        // The list area keeps a fixed size while rows are appended, so adding pages does not
        // resize the RecyclerView.
        recycler_view_epg.setHasFixedSize(true);
        recycler_view_epg.setLayoutManager(new LinearLayoutManager(mContext));
        // EpgAdapter shares the same epgList, so entries appended by parseEpgNotifyAdapter become
        // its rows.
        mAdapter = new EpgAdapter(epgList, recycler_view_epg);
        recycler_view_epg.setAdapter(mAdapter);

        // Load the next EPG page
        mAdapter.setOnLoadMoreListener(() -> {
            // The counter goes up before the request is sent. If both tries fail, it stays
            // advanced, and the next load asks for the page after it.
            Constant.currentEpgPage++;
            try {
                String result = MyApp.getConsole().callAttr(mContext.getString(R.string.gtepg), singleItem.getId(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Constant.currentEpgPage + "").toString();
                parseEpgNotifyAdapter(result);
            } catch (PyException e) {
                e.printStackTrace();
                // Same single retry after gtpfl as startEpg, but with the "yyyy-MM-dd" pattern
                // both times. If it fails too, the adapter may ask again on the next scroll.
                try {
                    MyApp.getConsole().callAttr(mContext.getString(R.string.gtpfl), token1, token2);
                    String result = MyApp.getConsole().callAttr(mContext.getString(R.string.gtepg), singleItem.getId(), new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Constant.currentEpgPage + "").toString();
                    parseEpgNotifyAdapter(result);
                } catch (PyException e2) {
                    e2.printStackTrace();
                    // Resets the adapter's load state after the second failure, since no parse ran
                    // to do it.
                    mAdapter.setLoaded();
                }
            }
        });
        // The dialog holds mAdapter's view, and a later displayEpg call replaces the mAdapter
        // field.
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


}
