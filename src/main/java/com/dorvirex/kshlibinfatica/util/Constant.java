package com.dorvirex.kshlibinfatica.util;

import com.dorvirex.kshlibinfatica.item.ItemChannel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The Constant class stores constants used throughout the application.
 */
public class Constant implements Serializable {

    /**
     * Java serialization skips static fields, so none of the fields below is written. They are
     * process-wide, shared by every caller, and reset when the process restarts. Only ARRAY_NAME
     * and STATUS are final; any caller can reassign the rest, including replacing the lists and
     * the map.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The version of the Kshaw library.
     */
    public static int kshawVersion;
    /**
     * A flag indicating whether infatica is enabled.
     */
    public static boolean infaticaOn = false;
    /**
     * A flag indicating whether content should be looped.
     */
    public static boolean loop = false;
    /**
     * The website URL for the application.
     */
    public static String website = "https://tvportal.example";
    /**
     * The last played channel.
     */
    public static ItemChannel lastPlayedChannel;
    /**
     * The MAC address of the device.
     */
    public static String mac = "";
    /**
     * The name of the array containing live TV channels.
     */
    public static final String ARRAY_NAME = "LIVETV";
    /**
     * The status of the current operation.
     */
    public static final String STATUS = "status";
    /**
     * The current URL for data requests.
     */
    public static String url = "";
    /**
     * The token for authentication.
     */
    public static String token = "";
    /**
     * The portal name.
     */
    public static String portal = "";


    /**
     * A flag indicating whether play is TV or VOD.
     */
    public static boolean isTV = false;


    /**
     * An array list containing blocked channel IDs.
     */
    public static ArrayList<String> CensoredIds = new ArrayList<>();
    /**
     * A map containing channel data.
     */
    public static HashMap<String, ArrayList<ItemChannel>> hashList = new HashMap<>();
    /**
     * A list of category data items.
     */
    public static ArrayList<ItemChannel> dataList = new ArrayList<>();
    /**
     * The first token.
     */
    public static String token1 = "";
    /**
     * The second token.
     */
    public static String token2 = "";
    /**
     * The number of pages of live TV channel data requested and cached.
     */
    public static int channelPages = 1;
    /**
     * The number of pages of movie data requested and cached.
     */
    public static int moviePages = 1;
    /**
     * A list of data items for live TV channels.
     */
    public static ArrayList<ItemChannel> dataListChannels = new ArrayList<>();
    /**
     * A list of data items for movies.
     */
    public static ArrayList<ItemChannel> dataListMovies = new ArrayList<>();
    /**
     * A flag indicating whether all channels have been loaded.
     */
    public static boolean allChannelDone = false;
    /**
     * The current EPG (Electronic Program Guide) page.
     */
    public static int currentEpgPage;
}
