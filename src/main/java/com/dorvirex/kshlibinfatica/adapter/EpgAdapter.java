/*
 * Binds EPG entries from a shared list into a TVGridView, where a null entry stands for a loading
 * row with a spinning progress bar. When the layout manager is linear, a scroll listener asks the
 * registered OnLoadMoreListener for more data once the last visible row is within five of the end.
 * The loading flag blocks further requests until the owner calls setLoaded. Each bound row
 * forwards its focus changes to the grid's selectView.
 */
package com.dorvirex.kshlibinfatica.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.TVGridView;
import com.dorvirex.kshlibinfatica.item.ItemEpg;
import com.dorvirex.kshlibinfatica.util.OnLoadMoreListener;

import java.util.List;

public class EpgAdapter extends RecyclerView.Adapter {

    private OnLoadMoreListener onLoadMoreListener;
    private final List<ItemEpg> epgList;
    private final TVGridView mRecyclerView;
    /**
     * The view type for real rows. Any other type, here 0 for null entries, creates a progress
     * row.
     */
    private final int VIEW_ITEM = 1;
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Rows of headroom: loading starts once the last visible position plus this number reaches the
     * item count.
     */
    private final int visibleThreshold = 5;
    private boolean loading;

    public EpgAdapter(List<ItemEpg> epgList, TVGridView recyclerView) {
        this.epgList = epgList;
        this.mRecyclerView = recyclerView;
        // Only a LinearLayoutManager gets the scroll listener. With any other manager, load-more
        // never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // For example, with 20 items the check passes once the last visible position
                    // reaches 15, since 20 <= 15 + 5.
                    if (!loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // Set even when no listener is registered, which blocks later triggers
                        // until setLoaded(). It is set before the call, as a listener that loads
                        // at once calls setLoaded() before returning.
                        loading = true;
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            });
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row and maps to type 0.
        return epgList.get(position) != null ? VIEW_ITEM : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_epg, parent, false);
            return new EpgViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.epg_progressbar, parent, false);
            return new ProgressViewHolder(view);
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The first row asks for focus each time it is bound, so the first entry is focused when
        // the list appears.
        if(position == 0) {
            holder.itemView.requestFocus();
        }
        if (holder instanceof EpgViewHolder) {
            ItemEpg item = epgList.get(position);
            EpgViewHolder itemViewHolder = (EpgViewHolder) holder;
            itemViewHolder.tvStartAt.setText(item.getT_time());
            itemViewHolder.program.setText(item.getName());
            itemViewHolder.description.setText(item.getDescr());
            itemViewHolder.tvEndAt.setText(item.getT_time_to());
        }else {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            progressViewHolder.progressBar.setIndeterminate(true);
        }

        // Every row, progress rows included, is made focusable and reports focus gains and losses
        // to the grid. The listener is replaced on each bind, so a recycled view never keeps an
        // old one.
        holder.itemView.setFocusable(true);
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            mRecyclerView.selectView(v,hasFocus);
        });
    }

    /**
     * Re-arms the scroll trigger. It must be called after each load, or no further load-more calls
     * happen.
     */
    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return epgList != null ? epgList.size() : 0;
    }

    public static class EpgViewHolder extends RecyclerView.ViewHolder {

        public TextView description, tvEndAt, tvStartAt, program;

        public EpgViewHolder(View v) {
            super(v);

            tvStartAt = v.findViewById(R.id.start_at);
            description = v.findViewById(R.id.description);
            tvEndAt = v.findViewById(R.id.end_at);
            program = v.findViewById(R.id.program);
        }

    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar1);
        }
    }

}
