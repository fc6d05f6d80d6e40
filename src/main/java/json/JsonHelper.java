/*
 * Holds one Gson, built when the class loads and shared by every caller; Gson instances are
 * thread-safe, so sharing needs no locking.
 */
package json;

import com.google.gson.Gson;

/**
 * The SDK's shared Gson.
 */
public class JsonHelper {
    public static final Gson GSON = new Gson();
}
