package com.galtelio.jonasapp;

/**
 * Network action interface to help with calls to {@link HTTPRequest} for HTTP calls
 */
public interface NetworkActionInterface
{
    /**
     * fromClass carries the action's tag name; the requestCode variants receive the code from
     * GetDomainList and GetGoogleAnalyticsTrackingCodes.
     */
    public void networkActionSuccess (String response);

    public void networkActionSuccess (String response, String fromClass);

    public void networkActionSuccess (String response, String fromClass, int requestCode);

    public void networkActionFailure (String errorResponse, String fromClass, Throwable throwable);

    public void networkActionFailure (String errorResponse, String fromClass, Throwable throwable, int requestCode);

    public void networkActionFailure (String errorResponse, Throwable throwable);
}
