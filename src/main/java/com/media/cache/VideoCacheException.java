package com.media.cache;

/** A video download or cache failure. */
public class VideoCacheException extends Exception {
    public VideoCacheException(String message) {
        super(message);
    }
}
