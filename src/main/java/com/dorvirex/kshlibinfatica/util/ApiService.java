/*
 * Declares Retrofit GET requests against a caller-chosen portal endpoint, each returning an
 * unparsed Call<ResponseBody> so the caller must execute it and read the body itself. Every
 * request carries the same fixed headers that present the client as a MAG250 set-top box, plus
 * Authorization and Cookie values passed in per call. The endpoint is a path parameter with
 * encoded=true, so a value such as "a/b.php" keeps its slash instead of becoming %2F.
 */
package com.dorvirex.kshlibinfatica.util;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The only difference between the category calls is the type and action in the query string; the
 * fixed header set must be edited in every method because each method declares its own copy.
 */
public interface ApiService {

    @Headers({
            "X-User-Agent: Model: MAG250; Link: WiFi",
            "Content-Type: text/html",
            "User-Agent: Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
            "Accept: text/html,*/*"
    })
    @GET("{endpoint}?type=series&action=get_categories&JsHttpRequest=1-xml")
    Call<ResponseBody> getSeriesCategories(@Path(value = "endpoint", encoded = true) String endpoint,
                                           @Header("Authorization") String Authorization,
                                           @Header("Cookie") String CookieToken);

    @Headers({
            "X-User-Agent: Model: MAG250; Link: WiFi",
            "Content-Type: text/html",
            "User-Agent: Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
            "Accept: text/html,*/*"
    })
    @GET("{endpoint}?type=vod&action=get_categories&JsHttpRequest=1-xml")
    Call<ResponseBody> getMovieCategories(@Path(value = "endpoint", encoded = true) String endpoint,
                                          @Header("Authorization") String Authorization,
                                          @Header("Cookie") String CookieToken);


    /**
     * Live channels use type=itv with action=get_genres, not get_categories as series and vod do.
     */
    @Headers({
            "X-User-Agent: Model: MAG250; Link: WiFi",
            "Content-Type: text/html",
            "User-Agent: Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
            "Accept: text/html,*/*"
    })
    @GET("{endpoint}?type=itv&action=get_genres&JsHttpRequest=1-xml")
    Call<ResponseBody> getChannelCategories(@Path(value = "endpoint", encoded = true) String endpoint,
                                            @Header("Authorization") String Authorization,
                                            @Header("Cookie") String CookieToken);

    @Headers({
            "X-User-Agent: Model: MAG250; Link: WiFi",
            "Content-Type: text/html",
            "User-Agent: Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
            "Accept: text/html,*/*"
    })
    @GET("{endpoint}?type=itv&action=get_all_channels&JsHttpRequest=1-xml")
    Call<ResponseBody> getAllChannels(@Path(value = "endpoint", encoded = true) String endpoint,
                                      @Header("Authorization") String Authorization,
                                      @Header("Cookie") String CookieToken);

    /**
     * This request, unlike the others, takes JsHttpRequest and paging as query arguments that
     * Retrofit appends after the fixed query; for example category "12", added "0", page 2 and
     * "1-xml" produce
     * ?type=vod&action=get_ordered_list&category=12&added=0&p=2&JsHttpRequest=1-xml.
     */
    @Headers({
            "X-User-Agent: Model: MAG250; Link: WiFi",
            "Content-Type: text/html",
            "User-Agent: Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
            "Accept: text/html,*/*"
    })
    @GET("{endpoint}?type=vod&action=get_ordered_list")
    Call<ResponseBody> getMoviesByCategory(@Path(value = "endpoint", encoded = true) String endpoint,
                                           @Query("category") String categoryId,
                                           @Query("added") String added,
                                           @Query("p") int numPage,
                                           @Query("JsHttpRequest") String jsHttpRequest,
                                           @Header("Authorization") String Authorization,
                                           @Header("Cookie") String CookieToken);



}
