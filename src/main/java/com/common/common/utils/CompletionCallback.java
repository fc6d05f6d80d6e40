/*
 * A single-method callback that hands an int result code to its implementer.
 */
package com.common.common.utils;

/*!
 * @description 结束回调
 */
public interface CompletionCallback {
    void onComplete(int resultCode);
}
