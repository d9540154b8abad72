/*
 * Shows saved servers as rows of a TV grid, each with its name and a "KS" letter tile, and lets
 * the user open, delete or edit a server. A tap stores the row's two tokens in Constant and starts
 * ServerGenresItemActivity with the id, name and tokens as extras. A long press offers delete,
 * which removes the entry from ServerPrefs and from dataList, or modify, which opens
 * displayAddDialog prefilled and removes the old entry at once. The dialog validates its fields
 * and, on valid input, saves a new ItemServer to ServerPrefs and appends it to the same list.
 */
package com.dorvirex.kshlibinfatica.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvirex.kshlibinfatica.ColorGenerator;
import com.dorvirex.kshlibinfatica.R;
import com.dorvirex.kshlibinfatica.ServerGenresItemActivity;
import com.dorvirex.kshlibinfatica.TVGridView;
import com.dorvirex.kshlibinfatica.TextDrawable;
import com.dorvirex.kshlibinfatica.db.ServerPrefs;
import com.dorvirex.kshlibinfatica.item.ItemServer;
import com.dorvirex.kshlibinfatica.util.Constant;

import java.util.ArrayList;
import java.util.Objects;
import java.util.regex.Pattern;

public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ItemRowHolder> {

    /**
     * The caller's list is kept by reference and changed in place by delete, modify and add, so
     * the caller sees those changes too.
     */
    private final ArrayList<ItemServer> dataList;
    private final Context mContext;
    private final int rowLayout;
    /**
     * Its selectView is called on every focus change of every row.
     */
    private final TVGridView mRecyclerView;

    public ServerAdapter(Context context, ArrayList<ItemServer> dataList, int rowLayout,TVGridView tvRecyclerView) {
        this.dataList = dataList;
        this.mContext = context;
        this.rowLayout = rowLayout;
        this.mRecyclerView=tvRecyclerView;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder holder, final int position) {

        final ItemServer singleItem = dataList.get(position);
        holder.text.setText(singleItem.getCategoryName());
        // The color is fetched on each bind and not kept with the item, so a rebound row may get a
        // different tile color.
        int color = ColorGenerator.MATERIAL.getRandomColor();
        // The tile text is the fixed "KS", not taken from the server name; the tile is 60 by 60
        // with font size 40.
        TextDrawable textDrawable = TextDrawable.builder().beginConfig().width(60).height(60).toUpperCase().fontSize(40).bold().useFont(Typeface.DEFAULT).endConfig().buildRect("KS", color);
        holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.image.setImageDrawable(textDrawable);
        holder.itemView.setFocusable(true);
        holder.itemView.setOnFocusChangeListener(mRecyclerView::selectView);

        holder.lyt_parent.setOnClickListener(view -> {

            // The tokens go into shared static fields as well as the extras; the last tapped row
            // overwrites any earlier values.
            Constant.token1 = singleItem.getToken1();
            Constant.token2 = singleItem.getToken2();
            Intent intent = new Intent(mContext, ServerGenresItemActivity.class);
            intent.putExtra(mContext.getString(R.string.Id), singleItem.getCategoryId());
            intent.putExtra(mContext.getString(R.string.name), singleItem.getCategoryName());
            intent.putExtra(mContext.getString(R.string.token1), singleItem.getToken1());
            intent.putExtra(mContext.getString(R.string.token2), singleItem.getToken2());
            mContext.startActivity(intent);
        });

        holder.lyt_parent.setOnLongClickListener(view -> {

            AlertDialog.Builder alertbox = new AlertDialog.Builder(mContext);
            alertbox.setTitle(R.string.important);
            alertbox.setMessage(R.string.doYouWantTo);
            alertbox.setCancelable(true);
            alertbox.setPositiveButton(R.string.delete, (dialog, which) -> {

                ServerPrefs serverPrefs = new ServerPrefs(mContext);
                // Removes from storage first, then from the in-memory list by equals, then redraws
                // every row.
                serverPrefs.deleteInJSONArray(singleItem);
                dataList.remove(singleItem);
                notifyDataSetChanged();
                dialog.cancel();
            });
            alertbox.setNeutralButton(R.string.modify, (dialog, which) -> {

                ServerPrefs serverPrefs = new ServerPrefs(mContext);
                // The edit dialog is shown before the old entry is removed; it cannot be cancelled
                // and closes only on valid input, and the edited server is then appended at the
                // end of the list, not at its old position.
                displayAddDialog(mContext, singleItem);
                serverPrefs.deleteInJSONArray(singleItem);
                dataList.remove(singleItem);
                notifyDataSetChanged();
                dialog.cancel();
            });
            AlertDialog alertDialog = alertbox.create();
            // requireNonNull throws if the created dialog has no window.
            Objects.requireNonNull(alertDialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation_2;
            alertDialog.show();

            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return (null != dataList ? dataList.size() : 0);
    }

    static class ItemRowHolder extends RecyclerView.ViewHolder {
        TextView text;
        ImageView image;
        LinearLayout lyt_parent;

        ItemRowHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            text = itemView.findViewById(R.id.text);
            // Selecting the TextView lets a marquee ellipsize scroll, if the row layout sets one.
            text.setSelected(true);
            lyt_parent = itemView.findViewById(R.id.rootLayout);

        }
    }

    public void displayAddDialog(Context context, ItemServer singleItem) {

        // Inflated without a parent because the dialog hosts the view.
        View view = LayoutInflater.from(context).inflate(R.layout.add_dialog, null);
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        alertbox.setTitle(R.string.addServer);
        alertbox.setCancelable(false);
        alertbox.setView(view);

        final EditText serverName = view.findViewById(R.id.serverName);
        final EditText serverPortal = view.findViewById(R.id.serverPortal);
        final EditText serverMac = view.findViewById(R.id.serverMac);
        Button more = view.findViewById(R.id.more);
        final EditText userName = view.findViewById(R.id.username);
        final EditText passWord = view.findViewById(R.id.password);
        
        // Portal comes from token1 and MAC from token2; username and password are not prefilled.
        serverName.setText(singleItem.getCategoryName());
        serverPortal.setText(singleItem.getToken1());
        serverMac.setText(singleItem.getToken2());
        // Both credential fields are shown or hidden together, keyed only on the username field's
        // visibility.
        more.setOnClickListener(view1 -> {
            if (userName.getVisibility() == View.GONE) {
                userName.setVisibility(View.VISIBLE);
                passWord.setVisibility(View.VISIBLE);
            } else {
                userName.setVisibility(View.GONE);
                passWord.setVisibility(View.GONE);
            }
        });
        // Real handling is set on the button after show(), so invalid input keeps the dialog open
        alertbox.setPositiveButton(context.getString(R.string.Ok), (dialog, which) -> {

        });

        AlertDialog alertDialog = alertbox.create();
        alertDialog.show();

        // getButton returns the button only after show(); replacing its listener here stops the
        // dialog from dismissing on its own.
        Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        b.setOnClickListener(view1 -> {
            // Each empty field gets its own error, so all missing fields are marked in one press.
            if (serverName.getText().length() == 0) {
                serverName.setError(context.getString(R.string.fldReq));
            }
            if (serverPortal.getText().length() == 0) {
                serverPortal.setError(context.getString(R.string.fldReq));
            }
            if (serverMac.getText().length() == 0) {
                serverMac.setError(context.getString(R.string.fldReq));
            }
            // The URL and MAC format checks run only when all three fields are filled.
            if (serverName.getText().length() != 0 && serverPortal.getText().length() != 0
                    && serverMac.getText().length() != 0) {
                if (!(Patterns.WEB_URL.matcher(serverPortal.getText()).matches())) {
                    serverPortal.setError(context.getString(R.string.ntValidUrl));
                }
                // The MAC is uppercased before matching, so lowercase input passes whenever its
                // uppercase form fits the pattern.
                if (!(Pattern.compile(context.getString(R.string.bigregex)).matcher(serverMac.getText().toString().toUpperCase()).matches())) {
                    serverMac.setError(context.getString(R.string.ntValidMac));
                }
                if (Pattern.compile(context.getString(R.string.bigregex)).matcher(serverMac.getText().toString().toUpperCase()).matches()
                        && Patterns.WEB_URL.matcher(serverPortal.getText()).matches()) {
                    ServerPrefs serverPrefs = new ServerPrefs(context);
                    ItemServer newItem = new ItemServer();
                    // The dialog closes only on this valid path; the field values stay readable
                    // after cancel.
                    alertDialog.cancel();
                    newItem.setCategoryName(serverName.getText().toString());
                    String url = serverPortal.getText().toString();
                    // Trimming only happens when the address ends with the marker string. It
                    // removes the last three characters, or the last two for the shorter marker.
                    if (url.contains(context.getString(R.string.slshcslsh))
                            && url.endsWith(context.getString(R.string.slshcslsh))) {
                        url = url.substring(0, url.length() - 3);
                        newItem.setToken1(url);
                    } else if (url.contains(context.getString(R.string.slshc))
                            && url.endsWith(context.getString(R.string.slshc))) {
                        url = url.substring(0, url.length() - 2);
                        newItem.setToken1(url);
                    } else {
                        newItem.setToken1(url);
                    }
                    // token2 is stored uppercased but the category id keeps the text as typed, so
                    // typing "ab" gives token2 "AB" and id "ab".
                    newItem.setToken2(serverMac.getText().toString().toUpperCase());
                    newItem.setType(context.getString(R.string.type2));
                    newItem.setCategoryId(serverMac.getText().toString());
                    // Saved to storage first, then appended to the list, and every row is redrawn.
                    serverPrefs.addInJSONArray(newItem);
                    dataList.add(newItem);
                    notifyDataSetChanged();
                }
            }
        });

    }


}
