/*
 * A contract for starting a preload and reporting how it ends to a listener.
 */
package app.preload;

import android.content.Context;

import com.bykv.vk.openvk.sg.sg.sg.qvw.qvw;

public interface PreloadCallback {
   /**
    * It takes the abstract adapter rather than the bare interface, so every listener ignores cache
    * hits by default.
    */
   void startPreload(Context context, qvw model, CacheEventAdapter listener);

   public interface PreloadEventListener {
      void onPreloadFailed(qvw model, int code);

      /**
       * This is the failure callback that also carries a message.
       */
      void onPreloadFailedWithReason(qvw model, int code, String message);

      void onCacheHit(qvw model, int code);
   }
}
