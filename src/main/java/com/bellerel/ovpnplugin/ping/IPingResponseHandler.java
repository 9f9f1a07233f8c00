package com.bellerel.ovpnplugin.ping;

import com.bellerel.ovpnplugin.model.PingParams;

/**
 * The interface callback Ping response for handling
 */
public interface IPingResponseHandler {
    void pingProgressLineResponse(String line);
    void pingResponse(String response);
    void pingResponseException(PingParams params, Exception exception);
}
