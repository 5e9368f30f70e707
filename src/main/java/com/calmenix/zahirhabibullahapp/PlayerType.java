package com.calmenix.zahirhabibullahapp;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
	/** Tracks play through AudioService, from assets or from their URL. */
	STREAM
}
