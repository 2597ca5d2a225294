/*
 * Turns a GeofenceTransition into user-facing text built from StringResources templates. Each
 * static entry point creates a throwaway instance, sets the transition and then calls one
 * formatter; the formatters read the transition field, so setTransition must run first. Error text
 * maps the transition's error code onto a string using Google Play services ConnectionResult
 * constants, with a fallback for unrecognised codes. The notification title combines a label for
 * the transition type with the transition's geofence ids joined by a comma.
 */
package com.radiusnetworks.proximity.geofence;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.Geofence;

final class GeofenceMessage {
  /**
   * Separator used by geofenceIds; for example, ids "a" and "b" join to "a,b".
   */
  public static final CharSequence GEOFENCE_ID_DELIMITER = ",";

  /**
   * Returns only the mapped error string, while errorDetailsFor wraps the same string in the
   * detail template.
   */
  public static String errorMessageFor(Context context, GeofenceTransition transition) {
    return new GeofenceMessage(context)
        .setTransition(transition)
        .errorMessage();
  }

  public static String errorDetailsFor(Context context, GeofenceTransition transition) {
    return new GeofenceMessage(context)
        .setTransition(transition)
        .errorDetails();
  }

  public static String notificationTitleFor(Context context, GeofenceTransition transition) {
    return new GeofenceMessage(context)
        .setTransition(transition)
        .notificationMessage();
  }

  private Context context;
  private GeofenceTransition transition;

  private GeofenceMessage(Context context) {
    this.context = context;
  }

  /**
   * Returns this so the static factories can chain the formatter call right after it.
   */
  private GeofenceMessage setTransition(GeofenceTransition transition) {
    this.transition = transition;
    return this;
  }

  /**
   * Reuses errorMessage so the detailed and the short text always name the same error.
   */
  private String errorDetails() {
    return StringResources.geofence_transition_error_detail(errorMessage());
  }

  /**
   * Each listed ConnectionResult code gets its own string; any other code,
   * ConnectionResult.SUCCESS included, reaches the default and gets the unknown-error string.
   */
  private String getErrorString(int errorCode) {
    String errorString;
    switch (errorCode) {
      case ConnectionResult.SERVICE_MISSING:
        errorString = StringResources.connection_error_missing();
        break;
      case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
        errorString = StringResources.connection_error_outdated();
        break;
      case ConnectionResult.SERVICE_DISABLED:
        errorString = StringResources.connection_error_disabled();
        break;
      case ConnectionResult.SIGN_IN_REQUIRED:
        errorString = StringResources.connection_error_sign_in_required();
        break;
      case ConnectionResult.INVALID_ACCOUNT:
        errorString = StringResources.connection_error_invalid_account();
        break;
      case ConnectionResult.RESOLUTION_REQUIRED:
        errorString = StringResources.connection_error_needs_resolution();
        break;
      case ConnectionResult.NETWORK_ERROR:
        errorString = StringResources.connection_error_network();
        break;
      case ConnectionResult.INTERNAL_ERROR:
        errorString = StringResources.connection_error_internal();
        break;
      case ConnectionResult.SERVICE_INVALID:
        errorString = StringResources.connection_error_invalid();
        break;
      case ConnectionResult.DEVELOPER_ERROR:
        errorString = StringResources.connection_error_misconfigured();
        break;
      case ConnectionResult.LICENSE_CHECK_FAILED:
        errorString = StringResources.connection_error_license_check_failed();
        break;
      default:
        errorString = StringResources.connection_error_unknown();
    }
    return errorString;
  }

  private String errorMessage() {
    // Requires setTransition to have run; a null transition throws a NullPointerException here.
    int errorCode = transition.getErrorCode();
    return getErrorString(errorCode);
  }

  private String geofenceIds() {
    // The ids are converted to an array for TextUtils.join; an empty id list yields an empty
    // string.
    return TextUtils.join(GEOFENCE_ID_DELIMITER, transition.getIds().toArray());
  }

  private String transitionTypeAsString() {
    String message;
    // Enter, exit and dwell each get their own label; any other type value gets the
    // unknown-transition label.
    switch (transition.getType()) {
      case Geofence.GEOFENCE_TRANSITION_ENTER:
        message = StringResources.geofence_transition_entered();
        break;
      case Geofence.GEOFENCE_TRANSITION_EXIT:
        message = StringResources.geofence_transition_exited();
        break;
      case Geofence.GEOFENCE_TRANSITION_DWELL:
        message = StringResources.geofence_transition_dwell();
        break;
      default:
        message = StringResources.geofence_transition_unknown();
        break;
    }
    return message;
  }

  /**
   * Passes the type label first and the joined ids second, so an enter transition on ids "a" and
   * "b" fills the title template with the entered label and "a,b".
   */
  private String notificationMessage() {
    return StringResources.geofence_transition_notification_title(
        transitionTypeAsString(),
        geofenceIds());
  }

}
