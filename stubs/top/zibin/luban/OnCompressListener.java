// Stand-in for the Luban image compressor (not served by any registry): only what this app calls.
package top.zibin.luban;

import java.io.File;

/** onStart runs in launch(); onSuccess / onError run on the main thread, once per image. */
public interface OnCompressListener {
  void onStart();

  void onSuccess(File file);

  void onError(Throwable e);
}
