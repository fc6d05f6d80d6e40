/*
 * A listener base that turns cache hits into a no-op.
 */
package app.preload;

import com.bykv.vk.openvk.sg.sg.sg.qvw.qvw;

public abstract class CacheEventAdapter implements PreloadCallback.PreloadEventListener {
   /**
    * Subclasses must still implement both failure callbacks.
    */
   @Override
   public void onCacheHit(qvw model, int code) {
   }
}
