/*
 * Checked exception that wraps player setup or preparation failures, keeping the cause.
 */
package cn.m4399.ad.support.videoplay;

/**
 * A video that cannot be set up or played.
 */
public class MPlayerException extends Exception {
    public MPlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
