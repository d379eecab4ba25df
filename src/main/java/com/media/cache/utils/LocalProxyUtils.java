/*
 * Stores and loads a VideoCacheInfo as a serialized object in a fixed file inside the video's
 * cache directory. It also names those directories by hashing text, deletes directory trees and
 * compares floats with a tolerance.
 */
package com.media.cache.utils;

import com.media.cache.model.VideoCacheInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class LocalProxyUtils {
    private static final String INFO_FILE = "video.info";

    public static boolean isFloatEqual(float a, float b) {
        // With a tolerance of 0.0001, 0.33333 and 0.33334 count as equal, but 0.5 and 0.501 do
        // not.
        return Math.abs(a - b) < 0.0001f;
    }

    /** Writes info into dir, for readProxyCacheInfo; nothing when dir is gone (deleted). */
    public static void writeProxyCacheInfo(VideoCacheInfo info, File dir) {
        // Returns quietly when dir is not an existing directory, instead of letting
        // FileOutputStream fail and log.
        if (!dir.isDirectory()) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, INFO_FILE)))) {
            // Holds info's monitor while it is serialized, so code that also locks on info cannot
            // change it mid-write.
            synchronized (info) {
                out.writeObject(info);
            }
        } catch (Exception e) {
            LogUtils.w("writeProxyCacheInfo failed, exception=" + e.getMessage());
        }
    }

    /** The info written into dir, or null. */
    public static VideoCacheInfo readProxyCacheInfo(File dir) {
        File file = new File(dir, INFO_FILE);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // Any failure, including a corrupt file or a class mismatch, yields null, just like a
            // missing file.
            return (VideoCacheInfo) in.readObject();
        } catch (Exception e) {
            LogUtils.w("readProxyCacheInfo failed, exception=" + e.getMessage());
            return null;
        }
    }

    /** Hex MD5 of text: the name of a video's cache directory. */
    public static String computeMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 reads the digest as unsigned, and %032x pads leading zeros, so the name is
            // always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Falls back to the decimal hashCode, which may be negative, for example "-42".
            return String.valueOf(text.hashCode());
        }
    }

    /** Deletes file, or a directory with everything in it. */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file, which ends the recursion; children are deleted
        // first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }
}
