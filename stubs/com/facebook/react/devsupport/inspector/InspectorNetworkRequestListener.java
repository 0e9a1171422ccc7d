package com.facebook.react.devsupport.inspector;

import java.util.Map;

/**
 * Stand-in for React Native's inspector network listener: receives a fetched response's status and
 * headers, its data in chunks, then completion or an error.
 */
public interface InspectorNetworkRequestListener {
    void onHeaders(int status, Map<String, String> headers);

    void onData(String data);

    void onError(String message);

    void onCompletion();
}
