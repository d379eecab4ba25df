// Stand-in for the Luban image compressor (not served by any registry): only what this app calls.
package top.zibin.luban;

/** Gives the file name of the compressed copy of the image at a path. */
public interface OnRenameListener {
  String rename(String filePath);
}
