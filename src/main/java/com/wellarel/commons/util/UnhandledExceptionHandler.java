package com.wellarel.commons.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports exceptions nobody could handle: they go to the application log with their stack trace.
 * Callers tell the user themselves where they need to.
 */
public class UnhandledExceptionHandler {

  /**
   * A named logger, so handlers configured on "com.wellarel" receive these records.
   */
  private static final Logger log = Logger.getLogger("com.wellarel");

  public void uncaughtException(Throwable e) {
    // The thread name shows where the failure happened, such as the event dispatch thread or a
    // worker.
    log.log(Level.SEVERE, "Unhandled exception in " + Thread.currentThread().getName(), e);
  }
}
