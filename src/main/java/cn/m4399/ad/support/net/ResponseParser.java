package cn.m4399.ad.support.net;

import org.json.JSONObject;

/**
 * The parse of JSON object returned by server.
 *
 * @param <T> Data type be parsed
 */
public interface ResponseParser<T> {
    /**
     * Calling conditions of callback
     * {@link cn.m4399.ad.support.ResultCallback#onResult(cn.m4399.ad.support.Result)}.
     *
     * @param statusCode   HTTP status code.
     * @param resultCode   The result code return by server.
     * @param resultIsNull The result is null or not, in most cases this requires server must return result.
     * @return True if the condition is established, else false.
     */
    boolean isSuccess(int statusCode, int resultCode, boolean resultIsNull);

    /**
     * Parse the returned JSON object to result object.
     *
     * @param response The response return by server.
     * @return Result object.
     */
    T parse(JSONObject response);
}
