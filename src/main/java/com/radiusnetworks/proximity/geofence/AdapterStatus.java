package com.radiusnetworks.proximity.geofence;

/**
 * Encapsulates the status of a location adapter: either success or failure with status code.
 * 
 */
public interface AdapterStatus {
   
  /**
   * Status code for a successful operation.
   */
  static final int SUCCESS = 0;
  
  /**
   * Status code for a failed operation.
   */
  static final int ERROR = 13;

  /**
   * Generic error.
   */
  public static final AdapterStatus GENERIC_ERROR = new AdapterStatus() {
    // Fixed failure status. Its code is always ERROR (13), never a platform-specific value.
    @Override public boolean isSuccess() { return false; }
    @Override public int getStatusCode() { return ERROR; }
  };
  
  /**
   * Success status.
   */
  public static final AdapterStatus SUCCESS_STATUS = new AdapterStatus() {
    // Fixed success status. Its code is always SUCCESS (0).
    @Override public boolean isSuccess() { return true; }
    @Override public int getStatusCode() { return SUCCESS; }
  };
  
  /**
   * Whether this operation was successful.
   */
  public boolean isSuccess();
  
  /**
   * Operation status code, might be a platform specific constant.
   */
  public int getStatusCode();
  
}
