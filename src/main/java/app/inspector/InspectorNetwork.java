/*
 * Fetches a URL asynchronously and reports the result to an inspector listener in stages. First
 * comes onHeaders with the status code and a header map, then onData for each chunk of UTF-8 text,
 * then onCompletion. onError is sent instead for a malformed URL, a transport failure on a call
 * that was not cancelled, or a read error. One lazily built OkHttpClient is shared by every call,
 * and the callbacks run on OkHttp's own threads, not on the caller's.
 */
package app.inspector;

import kotlin.text.Charsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.facebook.react.devsupport.inspector.InspectorNetworkRequestListener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;

public final class InspectorNetwork {
    /**
     * Built by the first fetchUrl call and reused by later calls.
     */
    private static OkHttpClient client;

    public static final InspectorNetwork INSTANCE = new InspectorNetwork();

    private InspectorNetwork() {
    }

    public static final void fetchUrl(String url, final InspectorNetworkRequestListener listener) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(listener, "listener");
        if (client == null) {
            // A read timeout of 0 disables it, so long responses can keep streaming
            client = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).readTimeout(0L, TimeUnit.MINUTES).build();
        }
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL or an
            // unsupported scheme; that case is reported through onError and no call is made.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            listener.onError("Not a valid URL: " + url);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(e, "e");
                // A cancelled call is dropped silently, so the listener hears nothing more about
                // it.
                if (call.isCanceled()) {
                    return;
                }
                listener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Intrinsics.checkNotNullParameter(call, "call");
                Intrinsics.checkNotNullParameter(response, "response");
                Headers headers = response.headers();
                Map<String, String> map = new HashMap<>();
                Iterator<String> it = headers.names().iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    // headers.get returns the last value for a name, so a repeated header such as
                    // Set-Cookie keeps only one value in the map.
                    map.put(name, headers.get(name));
                }
                // Headers are reported before the body is read, for any status code, including
                // error codes.
                listener.onHeaders(response.code(), map);
                try {
                    ResponseBody body = response.body();
                    // try-with-resources closes the body even if a read throws; a null body skips
                    // the read loop but still reaches onCompletion.
                    try (body) {
                        if (body != null) {
                            Reader stream = new InputStreamReader(body.byteStream(), Charsets.UTF_8);
                            try (stream) {
                                // Each read of up to 1024 characters is sent as its own string;
                                // the reader keeps a character split across reads whole.
                                char[] buffer = new char[1024];
                                while (true) {
                                    int read = stream.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    listener.onData(new String(buffer, 0, read));
                                }
                            }
                        }
                        // Reached only after the whole body has been read without an exception.
                        listener.onCompletion();
                    }
                } catch (IOException e) {
                    // A read failure after onHeaders has already gone out ends the exchange with
                    // onError instead of onCompletion.
                    listener.onError(e.getMessage());
                }
            }
        });
    }
}
