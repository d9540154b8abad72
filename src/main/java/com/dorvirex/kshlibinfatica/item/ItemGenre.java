package com.dorvirex.kshlibinfatica.item;

import java.util.Comparator;

/**
 * A class representing a genre item.
 */
public class ItemGenre {
    /**
     * The censored flag is kept as a string, so getGenreCensored returns the raw value, not a
     * boolean.
     */
    private String genreId;
    private String genreName;
    private String genreCensored;
    private String type;
    private String Token1;
    private String Token2;

    /**
     * Gets the genre ID.
     *
     * @return the genre ID
     */
    public String getGenreId() {
        return genreId;
    }


    /**
     * Sets the genre ID.
     *
     * @param genreId the genre ID
     */
    public void setGenreId(String genreId) {
        this.genreId = genreId;
    }


    /**
     * A comparator for sorting genres by name.
     */
    public static Comparator<ItemGenre> genreNameComparator = ((obj1, obj2) -> {
        // Names are upper-cased before comparing, so "news" and "News" sort as equal. toUpperCase
        // uses the default locale, so the order can change with the device language. A genre with
        // a null name throws NullPointerException during sorting.
        String genreName1 = obj1.getGenreName().toUpperCase();
        String genreName2 = obj2.getGenreName().toUpperCase();
        // Equal names return 0, so a stable sort keeps such genres in their input order.
        return genreName1.compareTo(genreName2);
    });

    /**
     * Gets the genre name.
     *
     * @return the genre name
     */
    public String getGenreName() {
        return genreName;
    }

    /**
     * Sets the genre name.
     *
     * @param genreName the genre name
     */
    public void setGenreName(String genreName) {
        this.genreName = genreName;
    }

    /**
     * Gets whether the genre is censored.
     *
     * @return whether the genre is censored
     */
    public String getGenreCensored() {
        return genreCensored;
    }


    /**
     * Sets whether the genre is censored.
     *
     * @param genreCensored whether the genre is censored
     */
    public void setGenreCensored(String genreCensored) {
        this.genreCensored = genreCensored;
    }


    /**
     * Gets the first token.
     *
     * @return the first token
     */
    public String getToken1() {
        return Token1;
    }


    /**
     * Sets the first token.
     *
     * @param token1 the first token
     */
    public void setToken1(String token1) {
        Token1 = token1;
    }

    /**
     * Gets the second token.
     *
     * @return the second token
     */
    public String getToken2() {
        return Token2;
    }


    /**
     * Sets the second token.
     *
     * @param token2 the second token
     */
    public void setToken2(String token2) {
        Token2 = token2;
    }


    /**
     * Gets the type of the genre.
     *
     * @return the type of the genre
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type of the genre.
     *
     * @param type the type of the genre
     */
    public void setType(String type) {
        this.type = type;
    }


    @Override
    public String toString() {
        return "ItemGenre{" +
                "genreId='" + genreId + '\'' +
                ", genreName='" + genreName + '\'' +
                ", genreCensored='" + genreCensored + '\'' +
                ", type='" + type + '\'' +
                ", Token1='" + Token1 + '\'' +
                ", Token2='" + Token2 + '\'' +
                '}';
    }
}
