/*
 * Holds one live channel or movie as plain data. Its fields cover name, category, stream address,
 * image, user agent and player choice, plus film details such as director, actors, rating, year,
 * genres, age, duration and average rating. Every field is a String except the TV flag, and each
 * starts as null or false until set. channelAvgRate has a getter but no setter, so no method here
 * can change it from null.
 */
package com.dorvirex.kshlibinfatica.item;

/**
 * A live channel or a movie of a portal, as the channel screens list and play it.
 */
public class ItemChannel {

    private String id;
    private String channelName;
    private String channelCategory;
    /**
     * Kept exactly as given; nothing here checks its form.
     */
    private String channelUrl;
    private String image;
    private String channelUserAgent;
    private String channelPlayer;
    /**
     * The field and its getter are both named isTv, while the setter is setIsTv.
     */
    private boolean isTv;
    private String description;
    private String director;
    private String actors;
    /**
     * rating_imdb and genres_str keep their underscores in the accessors too, so any code that
     * matches names to fields must use these exact spellings.
     */
    private String rating_imdb;
    private String year;
    private String genres_str;
    private String age;
    /**
     * Kept as text, not a number; no unit is fixed here.
     */
    private String duration;
    /**
     * Read only through the getter at the end of the class.
     */
    private String channelAvgRate;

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

    public String getChannelCategory() {
        return channelCategory;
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getChannelUserAgent() {
        return channelUserAgent;
    }

    public void setChannelUserAgent(String channelUserAgent) {
        this.channelUserAgent = channelUserAgent;
    }

    public String getChannelPlayer() {
        return channelPlayer;
    }

    public void setChannelPlayer(String channelPlayer) {
        this.channelPlayer = channelPlayer;
    }

    public boolean isTv() {
        return isTv;
    }

    public void setIsTv(boolean isTv) {
        this.isTv = isTv;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getChannelAvgRate() {
        return channelAvgRate;
    }
}
