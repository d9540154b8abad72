package com.dorvirex.kshlibinfatica.util;

/**
 * An OnLoadMoreListener Interface.
 */
public interface OnLoadMoreListener {
    /**
     * This method gets called when scroll reaches bottom of current list
     */
    void onLoadMore();
}
