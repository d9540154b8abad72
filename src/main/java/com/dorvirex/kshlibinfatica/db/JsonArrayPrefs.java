package com.dorvirex.kshlibinfatica.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * A list of items kept as one JSON array in SharedPreferences, written and read with Gson. An item
 * is deleted when its JSON equals a stored entry, so a copy read back from here matches.
 */
abstract class JsonArrayPrefs<T> {

    private static final String PREFS_NAME = "saved_lists";
    private final SharedPreferences preferences;
    private final String key;
    private final Class<T> type;
    private final Gson gson = new Gson();

    JsonArrayPrefs(Context context, String key, Class<T> type) {
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.key = key;
        this.type = type;
    }

    private JsonArray read() {
        return JsonParser.parseString(preferences.getString(key, "[]")).getAsJsonArray();
    }

    private void write(JsonArray array) {
        preferences.edit().putString(key, array.toString()).apply();
    }

    public void addInJSONArray(T item) {
        JsonArray array = read();
        array.add(gson.toJsonTree(item));
        write(array);
    }

    public void deleteInJSONArray(T item) {
        JsonArray array = read();
        if (array.remove(gson.toJsonTree(item))) {
            write(array);
        }
    }

    public ArrayList<T> getAll() {
        ArrayList<T> items = new ArrayList<>();
        for (JsonElement element : read()) {
            items.add(gson.fromJson(element, type));
        }
        return items;
    }
}
