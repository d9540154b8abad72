/*
 * Stores portal servers as a JSON array under the servers key, next to the favourites.
 */
package com.dorvirex.kshlibinfatica.db;

import android.content.Context;

import com.dorvirex.kshlibinfatica.item.ItemServer;

/**
 * The saved portal servers.
 */
public class ServerPrefs extends JsonArrayPrefs<ItemServer> {

    public ServerPrefs(Context context) {
        super(context, "servers", ItemServer.class);
    }
}
