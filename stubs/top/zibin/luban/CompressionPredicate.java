// Stand-in for the Luban image compressor (not served by any registry): only what this app calls.
package top.zibin.luban;

/** Decides whether the image at a path is compressed; a rejected image is handed back as it is. */
public interface CompressionPredicate {
  boolean apply(String path);
}
