package com.calmenix.zahirhabibullahapp;

/**
 * Hears every status change of an item in an AudioCacheMap.
 */
public interface CacheStatusCallback {

    /**
     * @param url the item's key, the URI it is downloaded from
     * @param status the item's new state
     */
    void onStatusChanged(String url, CacheItem.CacheState status);
}
