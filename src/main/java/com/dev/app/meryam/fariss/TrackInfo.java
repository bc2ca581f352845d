/*
 * Mutable tag holder; each field stays null until something sets it.
 */
package com.dev.app.meryam.fariss;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
