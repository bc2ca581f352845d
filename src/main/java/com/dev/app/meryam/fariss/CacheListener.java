package com.dev.app.meryam.fariss;

/** Listener of the audio cache that a screen may hold; the screens keep none today. */
public interface CacheListener {
}
