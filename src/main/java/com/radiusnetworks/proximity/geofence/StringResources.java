/*
 * Supplies fixed English log and error texts for the geofence code as static methods. Formatting
 * uses Locale.US, so numbers render the same whatever the device locale. Most methods return
 * constant strings; the others insert their arguments by position with %n$ specifiers. The add and
 * remove failure texts also ask a GooglePlayAdapter to name the status code.
 */
package com.radiusnetworks.proximity.geofence;

import java.util.Locale;

public class StringResources {
    public static String geofence_transition_error_detail(Object errorMessage) {
        // Example: passing "timeout" yields "Geofence transition error: timeout.". A null argument
        // prints as "null" rather than throwing.
        return String.format(Locale.US, "Geofence transition error: %1$s.", errorMessage);
    }

    public static String unknown_geofence_error() {
        return "Unknown error: the Geofence service is not available now";
    }

    public static String geofence_not_available() {
        return "Geofence service is not available now";
    }

    public static String geofence_too_many_geofences() {
        return "Your app has registered too many geofences";
    }

    public static String geofence_too_many_pending_intents() {
        return "You have provided too many PendingIntents to the addGeofences() call";
    }

    public static String geofencing_api_missing() {
        return "Missing Google Play services geofencing API. Add the following dependency to your application: 'com.google.android.gms:play-services-location'";
    }

    public static String geofencing_api_unavailable() {
        return "Google Play services geofencing API is unavailable";
    }

    public static String geofences_action_stop() {
        return "Queueing Geofence service stop";
    }

    public static String geofence_action_stop_successful() {
        return "Geofence service stopped";
    }

    public static String geofence_transition_invalid_type(int transitionType, Object locationList) {
        // Example: type 7 with a list [a, b] yields "Geofence transition error. Invalid type 7 in
        // geofences [a, b]". The list argument is printed through its toString.
        return String.format(Locale.US, "Geofence transition error. Invalid type %1$d in geofences %2$s", transitionType, locationList);
    }

    public static String geofence_transition_notification_text() {
        return "Click notification to return to app";
    }

    public static String geofence_transition_entered() {
        return "Entered";
    }

    public static String geofence_transition_exited() {
        return "Exited";
    }

    public static String geofence_transition_dwell() {
        return "Dwelling";
    }

    public static String geofence_transition_unknown() {
        return "Unknown transistion";
    }

    public static String geofence_transition_notification_title(Object transitionLabel, Object geofenceIds) {
        // Example: label "Entered" and IDs [home] give "Entered geofence(s) [home]".
        return String.format(Locale.US, "%1$s geofence(s) %2$s", transitionLabel, geofenceIds);
    }

    public static String unknown_geofence_transition() {
        return "Unknown Transition";
    }

    public static String geofences_action_add(Object locationIds) {
        // The IDs arrive as an Object, so any collection prints through its toString.
        return String.format(Locale.US, "Queuing addition of geofences: %1$s", locationIds);
    }

    public static String geofences_action_add_success(Object locationIds) {
        return String.format(Locale.US, "Successfully added geofences: %1$s", locationIds);
    }

    public static String geofences_action_add_fail(GooglePlayAdapter adapter, int statusCode, Object locationIds) {
        // Example: status 42 whose adapter name matches none of the known cases gives
        // "[statusCode=42] Failed adding geofences: Unknown geofence error code: 42 [a]" for IDs
        // [a].
        return String.format(Locale.US, "[statusCode=%1$d] Failed adding geofences: %2$s %3$s",
                statusCode, geofence_user_message(adapter, statusCode), locationIds);
    }

    public static String geofences_action_remove(Object locationIds) {
        return String.format(Locale.US, "Queuing removal of registered geofences: %1$s", locationIds);
    }

    public static String geofences_action_remove_success(Object locationIds) {
        return String.format(Locale.US, "Successfully removed registered geofences: %1$s", locationIds);
    }

    public static String geofences_action_remove_fail(GooglePlayAdapter adapter, int statusCode, Object locationIds) {
        // Same layout as the add-failure text, with the same adapter lookup for the middle part.
        return String.format(Locale.US, "[statusCode=%1$d] Failed removing geofences: %2$s %3$s",
                statusCode, geofence_user_message(adapter, statusCode), locationIds);
    }

    public static String geofence_event_received(Object geofenceEvent) {
        return String.format(Locale.US, "Received geofence event: %1$s", geofenceEvent);
    }

    /**
     * Switches on the adapter's name for the code rather than the code itself, so each Play
     * services version can map its own constants. The adapter must not return null, since a switch
     * on a null String throws NullPointerException.
     */
    public static String geofence_user_message(GooglePlayAdapter adapter, int errorCode) {
        switch (adapter.getErrorType(errorCode)) {
            case "GEOFENCE_NOT_AVAILABLE":
                return "Geofence service is not available; typically this is because the user turned off location services";

            case "GEOFENCE_TOO_MANY_GEOFENCES":
                return "Too many geofences have been registered by this app.";

            case "GEOFENCE_TOO_MANY_PENDING_INTENTS":
                return "Too many geofence pending intents have been used to register geofences.";

            default:
                return "Unknown geofence error code: " + errorCode;
        }
    }

    public static String permissions_fine_location_error() {
        return "Invalid location permission. You need to use ACCESS_FINE_LOCATION with geofences";
    }

    public static String google_play_services_required() {
        return "ProximityKit requires that Google Play Services be enabled";
    }

    public static String geofence_manager_connected() {
        return "Geofence Manager connected to Google Play services.";
    }

    public static String geofence_manager_disconnected() {
        return "Geofence Manager disconnected from Google Play Services.";
    }

    public static String play_services_version_exception() {
        return "ProximityKit requires a version of Google Play Services greater than 4.3.0";
    }

    public static String google_play_service_available() {
        return "Google Play services is installed and available to use.";
    }

    public static String location_client_not_connected() {
        return "Location client is not connected";
    }

    public static String start_geofence_manager() {
        return "Starting the Geofence manager";
    }

    public static String stop_geofence_manager() {
        return "Stopping the Geofence manager";
    }

    public static String request_location_client_disconnect() {
        return "Requesting to disconnect from location client";
    }

    public static String google_play_services_dependency_missing() {
        return "Google Play services is not listed as a dependency of the application.";
    }

    public static String require_play_services_exception() {
        return "ProximityKit requires Google Play Services for Geofences. See the Android documentation for details on how to setup Google Play Services: https://developer.android.com/google/play-services/setup.html";
    }

    public static String process_pending_action_none() {
        return "No more pending actions";
    }

    public static String process_pending_action(Object actionName) {
        // Example: an action whose toString is "ADD" gives "Processing pending action: ADD".
        return String.format(Locale.US, "Processing pending action: %1$s", actionName);
    }

    public static String connection_error_code(int errorCode) {
        // The int is printed in decimal by %d, with no grouping separators.
        return String.format(Locale.US, "Connection failure error code: %1$d", errorCode);
    }

    public static String connection_error_message(String message) {
        // A null message prints as "null" rather than throwing.
        return String.format(Locale.US, "Connection failure error message: %1$s", message);
    }

    public static String not_connected() {
        return "GoogleApiClient no yet connected. Try again.";
    }

    public static String clear_pending_actions() {
        return "Clearing pendings actions. Any outstanding actions will be lost.";
    }

    public static String connection_error_disabled() {
        // Fixed texts for the kinds of connection failure; none of them take arguments.
        return "Google Play services is disabled";
    }

    public static String connection_error_internal() {
        return "An internal error occurred";
    }

    public static String connection_error_invalid() {
        return "The version of Google Play services on this device is not authentic";
    }

    public static String connection_error_invalid_account() {
        return "The specified account name is invalid";
    }

    public static String connection_error_license_check_failed() {
        return "The app is not licensed to the user";
    }

    public static String connection_error_misconfigured() {
        return "The application is misconfigured";
    }

    public static String connection_error_missing() {
        return "Google Play services is missing";
    }

    public static String connection_error_needs_resolution() {
        return "Additional resolution is required";
    }

    public static String connection_error_network() {
        return "A network error occurred";
    }

    public static String connection_error_outdated() {
        return "Google Play services is out of date";
    }

    public static String connection_error_sign_in_required() {
        return "The user is not signed in";
    }

    public static String connection_error_unknown() {
        return "An unknown error occurred";
    }
}
