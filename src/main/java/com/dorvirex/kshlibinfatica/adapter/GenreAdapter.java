/*
 * Lists genres as rows with a two-letter tile, searches them by name and opens
 * ServerChannelsActivity for the chosen genre. The constructor keeps the caller's list for display
 * and a snapshot for filtering, and the Filter refills the display list from that snapshot. A
 * click proceeds only once Constant.allChannelDone is set. It then resets the shared page counters
 * and passes the genre's id, name, type and tokens as extras.
 */
package com.dorvirex.kshlibinfatica.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvirex.kshlibinfatica.ColorGenerator;
import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.TextDrawable;
import com.dorvirex.kshlibinfatica.a.ServerChannelsActivity;
import com.dorvirex.kshlibinfatica.item.ItemGenre;
import com.dorvirex.kshlibinfatica.util.Constant;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.ItemRowHolder> implements Filterable {

    /**
     * The caller's own list; filtering clears and refills it in place.
     */
    private final ArrayList<ItemGenre> exampleList;
    private final Context mContext;
    private final List<ItemGenre> exampleListFull;

    public GenreAdapter(Context context, ArrayList<ItemGenre> allGenresList) {
        this.exampleList = allGenresList;
        this.mContext = context;

        // The snapshot is taken once, so genres added to the caller's list afterwards are not
        // found by searches.
        exampleListFull = new ArrayList<>(allGenresList);
    }

    @NonNull
    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_item, viewGroup, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemRowHolder itemRowHolder, int i) {

        final ItemGenre singleRow = exampleList.get(i);

        // A color is requested on every bind rather than stored per genre.
        int color = ColorGenerator.MATERIAL.getRandomColor();

        itemRowHolder.text.setText(singleRow.getGenreName());

        //generate image
        try {
            // The tile uses the first two characters of the name just set, upper-cased; for
            // example, "drama" gives "DR".
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .width(60)
                    .height(60)
                    .toUpperCase()
                    .fontSize(40)
                    .bold()
                    .useFont(Typeface.DEFAULT)
                    .endConfig()
                    .buildRect(TextUtils.substring(itemRowHolder.text.getText(), 0, 2), color);

            itemRowHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            itemRowHolder.image.setImageDrawable(drawable);
        } catch (Exception e) {
            // A name shorter than two characters makes the substring throw, so the first two
            // characters of R.string.KS are used instead.
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .width(60)
                    .height(60)
                    .toUpperCase()
                    .fontSize(40)
                    .bold()
                    .useFont(Typeface.DEFAULT)
                    .endConfig()
                    .buildRect(TextUtils.substring(mContext.getString(R.string.KS), 0, 2), color);
            itemRowHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            itemRowHolder.image.setImageDrawable(drawable);
        }
        //set focus
        itemRowHolder.itemView.setFocusable(true);
        itemRowHolder.itemView.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // The card turns colorPrimary while focused and goes back to white when focus
                // leaves.
                itemRowHolder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
            } else {
                itemRowHolder.cardView.setCardBackgroundColor(mContext.getResources().getColor(R.color.white));
            }
        });

        itemRowHolder.lyt_parent.setOnClickListener(v -> {
            // A click made before Constant.allChannelDone is true only shows a toast. Nothing is
            // queued, so the user must click again.
            if (Constant.allChannelDone) {
                // Both global page counters are reset to 1 before every launch.
                Constant.moviePages = 1;
                Constant.channelPages = 1;
                Intent intent = new Intent(mContext, ServerChannelsActivity.class);
                // The extra keys are string resource values rather than literals.
                intent.putExtra(mContext.getString(R.string.Id), singleRow.getGenreId());
                intent.putExtra(mContext.getString(R.string.name), singleRow.getGenreName());
                intent.putExtra(mContext.getString(R.string.type), singleRow.getType());
                intent.putExtra(mContext.getString(R.string.token1), singleRow.getToken1());
                intent.putExtra(mContext.getString(R.string.token2), singleRow.getToken2());
                mContext.startActivity(intent);
            } else {
                Toast.makeText(mContext, "Please wait a little until the downlaoding finish and click again", Toast.LENGTH_LONG).show();

            }
        });
    }


    @Override
    public int getItemCount() {
        return exampleList.size();
    }

    static class ItemRowHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView text;
        LinearLayout lyt_parent;
        CardView cardView;

        ItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            text.setSelected(true);
            lyt_parent = itemView.findViewById(R.id.rootLayout);
            cardView = itemView.findViewById(R.id.card_view);
        }
    }

    @Override
    public Filter getFilter() {
        return exampleFilter;
    }

    private final Filter exampleFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ItemGenre> filteredList = new ArrayList<>();

            // A null or empty query restores the whole snapshot. Otherwise matching is a trimmed,
            // lower-cased substring test on the genre name, so a query of only spaces matches
            // every genre.
            if (constraint == null || constraint.toString().length() == 0) {
                filteredList.addAll(exampleListFull);
            } else {
                String filterPattern = constraint.toString().toLowerCase().trim();

                for (ItemGenre item : exampleListFull) {
                    if (item.getGenreName().toLowerCase().contains(filterPattern)) {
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
            // Clears and refills in place because exampleList is final and shared with the caller;
            // notifyDataSetChanged then rebinds all rows.
            exampleList.clear();
            exampleList.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };
}
