/*
 * Writes error-level Android log lines under a tag prefixed with "OplusTrack-", taking the message
 * from a supplier.
 */
package app.logging;

import android.util.Log;

import util.MessageSupplier;

public abstract class ErrorLogger {
  public static volatile com.google.gson.ContextHolder trackerInstance;

  public static void logError(String logTag, MessageSupplier messageSupplier) {
    // For logTag "FireWall" the tag becomes "OplusTrack-FireWall"; the supplier is invoked on
    // every call.
    Log.e("OplusTrack-".concat(logTag), messageSupplier.get());
  }

}
