/*
 * Holds the outcome of an SDK operation: a numeric code, a success flag, a message and an optional
 * payload, delivered through ResultCallback. The message is either given as text or given as a
 * string resource ID, which is resolved once, at construction, through SdkManager's context. The
 * success flag is passed in separately and is never derived from the code.
 */
package cn.m4399.ad.support;

import android.content.Context;

import cn.m4399.ad.control.SdkManager;

import java.io.Serializable;

/**
 * Represent the result for a specific behavior.
 *
 */
public class Result<Data> implements Serializable {

    public static final long serialVersionUID = 0L;
    /**
     * These are plain int codes, and the constructors accept any value, so nothing checks that a
     * code matches its flag.
     */
    public static final int SUCCESS = 0;
    public static final int FAILED = 3;
    public static final int NETWORK_SUCCESS = 100;
    public static final int NETWORK_ERROR = 199;

    public static final int ERROR_ARGS = 15;
    public static final int ERROR_NOT_INITED = 16;
    public static final int ERROR_FILL_CONTENT = 17;
    public static final int ERROR_INCOMPLETE_CONTENT = 18;

    public static final int ERROR_INVALID_CONTEXT = 19;
    public static final int ERROR_AD_NOT_SUPPORT = 20;

    /**
     * A single shared success instance with code 0 and an empty message; its data stays null
     * because no setter exists.
     */
    public static final transient Result<Void> OK = new Result<Void>(SUCCESS, true, "");

    private final int mCode;
    private final String mMessage;
    private final boolean mSuccess;
    /**
     * Not final because the two constructors without data leave it null.
     */
    private Data mData;

    public Result(int code, boolean success, String message) {
        mCode = code;
        mMessage = message;
        mSuccess = success;
    }

    /**
     * Resolves the message immediately; with no SDK context it falls back to the fixed text
     * "Unknown result" and does not read the resource.
     */
    public Result(int code, boolean success, int resId) {
        mCode = code;
        mSuccess = success;

        Context context = SdkManager.getInstance().getContext();
        mMessage = context != null ? context.getString(resId)
                : "Unknown result";
    }

    public Result(int code, boolean success, String message, Data data) {
        mCode = code;
        mMessage = message;
        mSuccess = success;
        mData = data;
    }

    public Result(int code, boolean success, int resId, Data data) {
        mCode = code;
        mSuccess = success;
        mMessage = SdkManager.getInstance().getContext().getString(resId);
        mData = data;
    }

    /**
     * Returns the flag given at construction, independent of getCode; for example, a code of
     * NETWORK_SUCCESS does not by itself make this true.
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Returns null for results built without data, including OK.
     */
    public final Data getData() {
        return mData;
    }

    @Override
    public String toString() {
        return "Result{" +
                "mCode=" + mCode +
                ", mMessage='" + mMessage + '\'' +
                ", mSuccess=" + mSuccess +
                ", mData=" + mData +
                '}';
    }
}
