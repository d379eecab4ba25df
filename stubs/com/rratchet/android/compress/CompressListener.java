// Stand-in for the rratchet compress library (private, not served by any registry): only what this app calls.
package com.rratchet.android.compress;

/**
 * Callbacks of ZipCompressor and ZipDecompressor, on the worker thread. Both report through both method
 * sets (success/failed/progress and onSuccess/onError), so a listener overrides only the ones it wants.
 */
public interface CompressListener {
  default void success() {}

  default void failed() {}

  /** Percentage of the work done, 0 to 100. */
  default void progress(float percent) {}

  default void onSuccess() {}

  default void onError(Throwable e) {}
}
