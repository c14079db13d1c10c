/*
 * Sends a Volley request and turns its JSON reply into a Result for a ResultCallback. send logs
 * the call and queues it on the shared RequestManager queue. On a worker thread,
 * parseNetworkResponse rewrites the reply's "code" field according to the ResponseParser's
 * isSuccess verdict. deliverJsonResponse then builds the Result and calls parse only when that
 * code is Result.NETWORK_SUCCESS. Transport and parse errors reach the callback as NETWORK_ERROR
 * through the error listener.
 */
package cn.m4399.ad.support.net;

import cn.m4399.ad.support.Result;
import cn.m4399.ad.support.ResultCallback;
import cn.m4399.ad.support.SdkLog;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Remote request.
 *
 * @param <T> Class result type.
 */
public class ApiRequest<T> extends Request {
    /**
     * Result callback, this will be called when response has arrived or the request failed.
     */
    private ResultCallback<T> callback;
    /**
     * Response parser, this decides success and parses the JSON object to the result object.
     */
    private final ResponseParser<T> parser;

    private final Map<String, String> mParams;

    private final Object lock = new Object();

    private ApiRequest(int method, final String url,
                       Map<String, String> params, ResponseParser<T> parser, ResultCallback<T> callback) {
        // Volley calls this listener for transport errors and for the ParseError from
        // parseNonStandard; it reports failure with the error's message to the callback passed in
        // here.
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SdkLog.logError("error response: %s, %s", url, error.toString());
                callback.onResult(new Result<T>(Result.NETWORK_ERROR, false, error.getMessage()));
            }
        });

        mParams = params;
        this.parser = parser;
        this.callback = callback;
    }

    public ApiRequest(String url, Map<String, String> params,
                      ResponseParser<T> parser, ResultCallback<T> callback) {
        // POST, with params. The overload below uses GET, with null params.
        this(Method.POST, url, params, parser, callback);
    }

    public ApiRequest(String url, ResponseParser<T> parser, ResultCallback<T> callback) {
        this(Method.GET, url, null, parser, callback);
    }

    /**
     * For POST, Volley encodes this map as the form body; the GET constructor passes null, so no
     * body is sent.
     */
    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    public void send() {
        // Every ApiRequest gets the same tag, the class name, so cancelling by that tag cancels
        // all of them.
        setTag(getClass().getName());
        SdkLog.logIfDebug("URL=%s, ARGS=%s", getUrl(), encodeParams());
        // RequestManager.init must have run first; otherwise the queue is null.
        RequestManager.getQueue().add(this);
    }

    /**
     * Builds a JSON-like text of the parameters, used only for the debug log in send.
     */
    private String encodeParams() {
        String json;
        if (mParams == null) {
            json = "{}";
        } else {
            Iterator<Map.Entry<String, String>> iterator = mParams.entrySet().iterator();
            if (!iterator.hasNext()) {
                json = "{}";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append('{');
                for (; ; ) {
                    Map.Entry<String, String> e = iterator.next();
                    String key = e.getKey();
                    String value = e.getValue();
                    // Values matching this pattern are quoted and the rest are appended raw; the
                    // dot matches any character, so "1.0.3" and "123" become quoted strings while
                    // "42" stays 42.
                    if (value.matches("^\\d+(.\\d+)+")) value = "\"" + value + "\"";
                    sb.append('"').append(key).append('"')
                            .append(':')
                            .append(value);

                    // The loop ends only through this return, which closes the brace with no
                    // trailing comma.
                    if (!iterator.hasNext()) {
                        return sb.append('}').toString();
                    }

                    sb.append(',').append(' ');
                }
            }
        }

        return json;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            String json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            SdkLog.logIfDebug("URL=%s, STATUS_CODE=%d, RESPONSE_DATA=%s",
                    getUrl(), response.statusCode, json);
            // A missing "code" is passed to isSuccess as NETWORK_ERROR, and isNull is true both
            // for an absent "result" and a JSON null one.
            JSONObject data = new JSONObject(json);
            // When the parser accepts the response, mark it as successful; when it rejects one
            // that says 100, mark it as failed.
            if (parser.isSuccess(response.statusCode,
                    data.optInt("code", Result.NETWORK_ERROR), data.isNull("result"))) {
                data.put("code", Result.NETWORK_SUCCESS);
            } else if (data.optInt("code", Result.NETWORK_ERROR) == Result.NETWORK_SUCCESS) {
                // A rejected reply that claimed success is downgraded so deliverJsonResponse never
                // parses it; other failure codes are kept as sent.
                data.put("code", Result.NETWORK_ERROR);
            }
            // Accepted and rejected replies both reach deliverResponse; the verdict travels only
            // in the rewritten code field.
            result = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Non-standard response: let the parser decide from the status code alone.
            result = parseNonStandard(response);
        }

        return result;
    }

    private Response<JSONObject> parseNonStandard(NetworkResponse response) {
        Response<JSONObject> result;
        // With no readable JSON, the parser gets NETWORK_ERROR as the code and a non-null result,
        // so statusCode is the only input taken from the reply.
        if (parser.isSuccess(response.statusCode, Result.NETWORK_ERROR, false)) {
            try {
                // The synthesized reply has an empty "result" object, and that is what parse
                // receives in place of server data.
                String nonStandard = new JSONStringer()
                        .object()
                        .key("code").value(Result.NETWORK_SUCCESS)
                        .key("message").value("not standard response but success")
                        .key("result").object().endObject()
                        .endObject()
                        .toString();
                result = Response.success(
                        new JSONObject(nonStandard),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException ignore) {
                result = Response.error(new ParseError(response));
            }
        } else {
            // ParseError goes to the error listener, which reports NETWORK_ERROR.
            result = Response.error(new ParseError(response));
        }
        return result;
    }


    @Override
    protected void deliverResponse(Object response) {
        // The cast holds because both parse paths succeed only with a JSONObject.
        deliverJsonResponse((JSONObject) response);
    }

    protected void deliverJsonResponse(JSONObject response) {
        SdkLog.logObjectIfDebug("deliverResponse,response:" + response.toString());
        ResultCallback<T> listener;

        // The callback is read under the same lock cancel uses, so a cancel from another thread
        // either finishes before this read or does not affect this delivery.
        synchronized (lock) {
            listener = callback;
        }

        if (listener != null) {
            final int code = response.optInt("code", Result.NETWORK_ERROR);
            final String message = response.optString("message", "");
            // Non-success codes yield this Result: the server message, no data.
            Result<T> result = new Result<>(code, false, message);
            // If response code is 100, we think that user get the result.
            if (code == Result.NETWORK_SUCCESS) {
                // Parse response to result object.
                result = new Result<>(code, true, message, parser.parse(response));
            }
            listener.onResult(result);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        synchronized (lock) {
            callback = null;
        }
    }

    @Override
    public int compareTo(Request another) {
        // Higher priority sorts first: with this HIGH (ordinal 2) and another NORMAL (1), 1 - 2 =
        // -1 puts this ahead; equal priorities fall back to sequence, so earlier-added requests go
        // first.
        Priority left = this.getPriority();
        Priority right = another.getPriority();
        return left == right ?
                this.getSequence() - another.getSequence() :
                right.ordinal() - left.ordinal();
    }
}
