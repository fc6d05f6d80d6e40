/*
 * Single-method callback that receives one result of type T.
 */
package com.common.common.utils;

public interface ResultCallback<T> {
    void onResult(T result);
}
