/*
 * Stores favourite items as a JSON array under the favorites key of the shared saved lists.
 */
package com.dorvirex.kshlibinfatica.db;

import android.content.Context;

import com.dorvirex.kshlibinfatica.item.ItemFavorite;

/**
 * The saved favourite channels and movies.
 */
public class FavoritePrefs extends JsonArrayPrefs<ItemFavorite> {

    public FavoritePrefs(Context context) {
        super(context, "favorites", ItemFavorite.class);
    }
}
