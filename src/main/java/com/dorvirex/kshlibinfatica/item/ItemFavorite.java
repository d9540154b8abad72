/*
 * Holds a saved channel or movie in the form FavoritePrefs stores. It has ItemChannel's fields,
 * some renamed, plus the group the item was listed under, two server tokens and a save date.
 * channelCategory, channelUserAgent, channelPlayer, channelAvgRate and date have setters but no
 * getters, so they go into the stored JSON while no method here reads them back. FavoritePrefs
 * removes an entry only when its whole JSON equals the stored one, so every field, set-only ones
 * included, must match for a delete to succeed.
 */
package com.dorvirex.kshlibinfatica.item;

import java.util.Date;

/**
 * A saved channel or movie with the group it came from and its server's tokens (URL and MAC).
 */
public class ItemFavorite {

    private String id;
    private String channelName;
    private String channelCategory;
    private String channelUrl;
    /**
     * channelImage here and channelDescription below correspond to image and description in
     * ItemChannel.
     */
    private String channelImage;
    private String channelUserAgent;
    private String channelPlayer;
    /**
     * Named tv, not isTv as in ItemChannel, so Gson writes it under the key tv; isTv and setTv are
     * its accessors.
     */
    private boolean tv;
    private String channelDescription;
    private String director;
    private String actors;
    private String rating_imdb;
    private String year;
    private String genres_str;
    private String age;
    private String duration;
    private String channelAvgRate;
    private String groupName;
    private String token1;
    private String token2;
    /**
     * Gson writes a Date as formatted text, and removal compares that text, so the date must
     * format exactly like the stored one.
     */
    private Date date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelCategory(String channelCategory) {
        this.channelCategory = channelCategory;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public String getChannelImage() {
        return channelImage;
    }

    public void setChannelImage(String channelImage) {
        this.channelImage = channelImage;
    }

    public void setChannelUserAgent(String channelUserAgent) {
        this.channelUserAgent = channelUserAgent;
    }

    public void setChannelPlayer(String channelPlayer) {
        this.channelPlayer = channelPlayer;
    }

    public boolean isTv() {
        return tv;
    }

    public void setTv(boolean tv) {
        this.tv = tv;
    }

    public String getChannelDescription() {
        return channelDescription;
    }

    public void setChannelDescription(String channelDescription) {
        this.channelDescription = channelDescription;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    public String getRating_imdb() {
        return rating_imdb;
    }

    public void setRating_imdb(String rating_imdb) {
        this.rating_imdb = rating_imdb;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getGenres_str() {
        return genres_str;
    }

    public void setGenres_str(String genres_str) {
        this.genres_str = genres_str;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setChannelAvgRate(String channelAvgRate) {
        this.channelAvgRate = channelAvgRate;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getToken1() {
        return token1;
    }

    public void setToken1(String token1) {
        this.token1 = token1;
    }

    public String getToken2() {
        return token2;
    }

    public void setToken2(String token2) {
        this.token2 = token2;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
