/*
 * Copies each top-level entry of one JSONObject into another, turning Date values into strings
 * with a format from DateFormatFactory.
 */
package app.util;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import format.DateFormatFactory;

public class JsonDateCopier {
    // Copies the entries of a JSONObject, converting Date objects to string
    public static void copyWithFormattedDates(JSONObject source, JSONObject target) throws JSONException {
        Iterator<String> keyIterator = source.keys();

        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            // Entries already in target with the same key are overwritten.
            Object value = source.get(key);

            // Handle Date objects
            if (value instanceof Date) {
                // A new format is created for each Date value.
                String dateString = DateFormatFactory.createFormat().format((Date) value); // 格式化时间
                target.put(key, dateString);
            }

            // Handle JSONArray
            else if (value instanceof JSONArray) {
                // Only Dates directly inside the array are formatted; nested arrays and objects in
                // it are put as the same instances.
                JSONArray newArray = new JSONArray();
                JSONArray sourceArray = (JSONArray) value;

                // Iterate through the array
                for (int i = 0; i < sourceArray.length(); i++) {
                    Object element = sourceArray.get(i);

                    if (element instanceof Date) {
                        String dateString = DateFormatFactory.createFormat().format((Date) element); // 格式化时间
                        newArray.put(dateString);
                    } else {
                        newArray.put(element);
                    }
                }

                target.put(key, newArray);
            }

            // Default case, just copy the value (no sub-object parsing)
            else {
                // Nested JSONObjects are shared with source rather than copied, so Dates inside
                // them stay Date objects.
                target.put(key, value);
            }
        }
    }
}
