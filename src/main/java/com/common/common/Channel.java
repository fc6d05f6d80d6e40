/*
 * Lower-case string constants naming the store channels.
 */
package com.common.common;

/**
 * The store channels' names.
 */
public class Channel {
    public static final String GOOGLE = "google";
    public static final String SAMSUNG = "samsung";
    public static final String AMAZON = "amazon";
}
