/*
 * Single-method callback through which an operation delivers its Result, typed by the payload that
 * getData returns.
 */
package cn.m4399.ad.support;

/**
 * The callback interface to get the result for a specific behavior.
 *
 */
public interface ResultCallback<T> {

    void onResult(Result<T> result);
}
