package com.dorvirex.kshlibinfatica.item;

/**
 * It is a ItemEpg class holds the information of an EPG.
 */
public class ItemEpg {
    /**
     * All fields hold the raw strings as received. Only duration is converted when it is set.
     */
    private String name;
    private String t_time;
    private String t_time_to;
    private String descr;
    private String duration;

    /**
     * Returns the name of the EPG
     *
     * @return the name of the EPG
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the EPG
     *
     * @param name the name of the EPG
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the start time of the EPG
     *
     * @return the start time of the EPG
     */
    public String getT_time() {
        return t_time;
    }

    /**
     * Sets the start time of the EPG
     *
     * @param t_time the start time of the EPG
     */
    public void setT_time(String t_time) {
        this.t_time = t_time;
    }

    /**
     * Returns the end time of the EPG
     *
     * @return the end time of the EPG
     */
    public String getT_time_to() {
        return t_time_to;
    }

    /**
     * Sets the end time of the EPG
     *
     * @param t_time_to the end time of the EPG
     */
    public void setT_time_to(String t_time_to) {
        this.t_time_to = t_time_to;
    }

    /**
     * Returns the description of the EPG
     *
     * @return the description of the EPG
     */
    public String getDescr() {
        return descr;
    }

    /**
     * Sets the description of the EPG
     *
     * @param descr the description of the EPG
     */
    public void setDescr(String descr) {
        this.descr = descr;
    }

    /**
     * Sets the duration of the EPG
     *
     * @param duration the duration of the EPG
     */
    public void setDuration(String duration) {
        // The input is read as seconds and stored as hours with an " h" suffix, so "5400" becomes
        // "1.5 h". A null input throws NullPointerException and non-numeric text throws
        // NumberFormatException; either way the previous duration stays in place.
        this.duration = (Float.parseFloat(duration) / 3600) + " h";
    }

    @Override
    public String toString() {
        // toString is the only place the converted duration is read back.
        return "ItemEpg{" +
                "name='" + name + '\'' +
                ", t_time='" + t_time + '\'' +
                ", t_time_to='" + t_time_to + '\'' +
                ", descr='" + descr + '\'' +
                ", duration='" + duration + '\'' +
                '}';
    }
}
