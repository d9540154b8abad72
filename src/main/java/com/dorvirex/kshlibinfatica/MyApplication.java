package com.dorvirex.kshlibinfatica;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.dorvirex.kshlibinfatica.util.ApiService;
import com.dorvirex.kshlibinfatica.util.Constant;

import retrofit2.Retrofit;

/**
 * Holds what every screen shares: the Python console module, the Retrofit service of the current
 * portal and the two settings that SettingActivity edits.
 */
public class MyApplication extends Application {

    private static final String PREFS_NAME = "settings";
    private static final String IS_FOR_ADULT_KEY = "isForAdult";
    private static final String DIALOG_KEY = "dialog";

    private static MyApplication mInstance;
    private ApiService apiService;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int uiModeType = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        Constant.isTV = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION;
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(this));
        }
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    public PyObject getConsole() {
        return Python.getInstance().getModule("console");
    }

    /**
     * Points the ApiService at a new portal. Callbacks run on the main thread, as the screens
     * update their views from them.
     */
    public void setRetrofit(String baseUrl) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        apiService = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(mainHandler::post)
                .build()
                .create(ApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }

    public Boolean getIsForAdult() {
        return preferences.getBoolean(IS_FOR_ADULT_KEY, false);
    }

    public void setIsForAdult(boolean isForAdult) {
        preferences.edit().putBoolean(IS_FOR_ADULT_KEY, isForAdult).apply();
    }

    /**
     * Whether a long press first asks what to do (programmes or description, or favourites).
     */
    public boolean getDialog() {
        return preferences.getBoolean(DIALOG_KEY, false);
    }

    public void setDialog(boolean dialog) {
        preferences.edit().putBoolean(DIALOG_KEY, dialog).apply();
    }
}
