/*
 * Wraps one Volley RequestQueue per instance and feeds image and string requests into it, tagging
 * each so a group can later be cancelled with cancelAll. String responses are decoded with the
 * instance charset, which is UTF-8 unless the second constructor gives another, rather than the
 * charset in the response headers. POST requests send a copy of the caller's map as form
 * parameters. start and stop forward to the queue, so a caller can pause dispatching around
 * lifecycle events.
 */
package com.talrerio.health.patient.base.toolbox;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley 网络库工具
 */
public final class VolleyTool {

    /**
     * Charset used by the one-argument constructor; responses are decoded with it whatever the
     * server's headers say.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * requestString handles only these two values; a null method reaches its final branch and
     * throws IllegalArgumentException.
     */
    public static enum RequestMethod {
        POST,
        GET;
    }

    /**
     * Read each time a string response is parsed on Volley's worker thread, not captured when the
     * request is built.
     */
    private String charset = DEFAULT_CHARSET;

    // 网络请求队列
    private RequestQueue requestQueue = null;

    public VolleyTool(Context context) {
        // Volley.newRequestQueue also starts the queue, so added requests are dispatched before
        // start is ever called.
        requestQueue = Volley.newRequestQueue(context);
    }

    public VolleyTool(Context context, String charset) {
        requestQueue = Volley.newRequestQueue(context);
        this.charset = charset;
    }

    /**
     * @return the charset
     */
    public String getCharset() {
        return charset;
    }

    /**
     * @return the requestQueue
     */
    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     *
     * 请求图片
     */
    public void requestImage(String url, Response.Listener<Bitmap> listener,
            int maxWidth, int maxHeight, Bitmap.Config decodeConfig,
            Response.ErrorListener errorListener, Object tag) {
        // Volley decodes the bitmap scaled to fit maxWidth by maxHeight, where 0 leaves that side
        // unbounded, and delivers it to listener on the main thread.
        ImageRequest ir = new ImageRequest(url, listener, maxWidth, maxHeight,
                decodeConfig, errorListener);
        // The tag is set before the request is queued so that a later cancelAll(tag) can match it.
        ir.setTag(tag);
        requestQueue.add(ir);
    }

    /**
     *
     * 请求文本
     */
    public void requestString(RequestMethod method, String url,
            final Map<String, String> params, Response.Listener<String> listener,
            Response.ErrorListener errorListener, Object tag) {
        // For GET the params map is never sent; any query must already be part of url.
        if (method == RequestMethod.GET) {
            StringRequest sr = new StringRequest(Method.GET, url, listener,
                    errorListener) {

                /**
                 * Parses the raw network response using the configured charset.
                 *
                 * @param response Response from the network
                 *
                 * @return The parsed response, or an error response if parsing fails
                 *
                 * @see com.android.volley.toolbox.StringRequest#parseNetworkResponse(com.android.volley.NetworkResponse)
                 */
                @Override
                protected Response<String> parseNetworkResponse(
                        NetworkResponse response) {
                    String parsed = null;
                    try {
                        // An unknown charset name makes this constructor throw, which becomes a
                        // ParseError delivered to errorListener; the parsed cache headers let the
                        // queue's cache follow the server's expiry.
                        parsed = new String(response.data, charset);
                        return Response.success(parsed,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (Exception e) {
                        return Response.error(new ParseError(e));
                    }
                }

            };
            sr.setTag(tag);
            requestQueue.add(sr);
        } else if (method == RequestMethod.POST) {
            StringRequest sr = new StringRequest(Method.POST, url, listener,
                    errorListener) {

                @Override
                protected Map<String, String> getParams()
                        throws AuthFailureError {
                    // Volley encodes this map as the form body; null params give an empty map,
                    // which Volley sends as no body at all.
                    Map<String, String> copy = new HashMap<>();
                    if (params != null) {
                        copy.putAll(params);
                    }
                    return copy;
                }

                @Override
                protected Response<String> parseNetworkResponse(
                        NetworkResponse response) {
                    String parsed = null;
                    try {
                        parsed = new String(response.data, charset);
                        return Response.success(parsed,
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (Exception e) {
                        return Response.error(new ParseError(e));
                    }
                }

            };
            sr.setTag(tag);
            requestQueue.add(sr);
        } else {
            // Reachable only with a null method, since the enum has no third value.
            throw new IllegalArgumentException("无效的method参数");
        }
    }

    /**
     * @param tag the tag value of the requests to cancel
     * @see com.android.volley.RequestQueue#cancelAll(java.lang.Object)
     */
    public void cancelAll(Object tag) {
        // Requests with an equal tag are cancelled and their listeners are not called.
        requestQueue.cancelAll(tag);
    }

    /**
     * @param filter the filter with which to test each request in the queue
     * @see com.android.volley.RequestQueue#cancelAll(com.android.volley.RequestQueue.RequestFilter)
     */
    public void cancelAll(RequestQueue.RequestFilter filter) {
        requestQueue.cancelAll(filter);
    }

    /**
     * @see com.android.volley.RequestQueue#start()
     */
    public void start() {
        requestQueue.start();
    }

    /**
     * @see com.android.volley.RequestQueue#stop()
     */
    public void stop() {
        // Stops the dispatcher threads; requests already queued wait until start is called again.
        requestQueue.stop();
    }

}
