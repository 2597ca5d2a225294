package com.radiusnetworks.proximity.geofence;

/**
 * A policy choice for debug logging.
 *
 */
public interface DebugLogger {
  /**
   * Turns debug logging off.
   */
  public void debugOff();

  /**
   * Turns debug logging on.
   */
  public void debugOn();

  /**
   * Logs the message if debugging is enabled.
   *
   * @param tag      the log tag.
   * @param message  the message to log.
   */
  public void logd(String tag, String message);

  /**
   * @return for efficiency, returns true if logd() will log the message.
   */
  public boolean logd();
}
