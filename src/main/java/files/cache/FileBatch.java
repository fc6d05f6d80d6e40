/*
 * Pairs a file array with an int version; both are set in the constructor, and the getters return
 * the stored references.
 */
package files.cache;

import java.io.File;

public class FileBatch {
  private int version;
  private File[] files;

  public FileBatch(File[] files, int version) {
    this.files = files;
    this.version = version;
  }

  public int getVersion() {
    return version;
  }

  public File[] getFiles() {
    return files;
  }
}
