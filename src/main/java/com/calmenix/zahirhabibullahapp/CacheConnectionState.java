package com.calmenix.zahirhabibullahapp;

/**
 * Marks the side of a connection to the audio cache: AudioCacheService implements it, and the
 * screens hold a reference of this type. It declares no members.
 */
public interface CacheConnectionState {
}
