/*
 * Interface for a file cache that exposes a key, a URL and a path, checks and sizes entries, and
 * can be cleared.
 */
package files.cache;

import com.bykv.vk.openvk.sg.sg.sg.qvw.qvw;

public interface FileCacheStore {
  String getKey();

  long getSize(qvw file);

  boolean isCached(qvw file);

  void clear();

  String getUrl();

  String getPath();

  void setUrl(String url);
}
