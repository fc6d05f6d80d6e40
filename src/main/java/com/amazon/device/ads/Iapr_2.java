/*
 * Holds one static method that takes a video listener and a view and has an empty body.
 */
package com.amazon.device.ads;

import android.view.View;

public final class Iapr_2 {
  public static void AHLC(DTBAdVideoListener videoListener,
      View webView) {
  }

}
