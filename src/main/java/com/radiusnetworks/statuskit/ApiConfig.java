/*
 * Supplies the server URL and access token for the status API.
 */
package com.radiusnetworks.statuskit;

public interface ApiConfig {

    String getUrl();

    String getToken();

}
