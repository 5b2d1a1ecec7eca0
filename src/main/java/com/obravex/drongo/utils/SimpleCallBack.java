/*
 * Single-method listener receiving an untyped callback payload.
 */
package com.obravex.drongo.utils;

/**
 * 回调接口
 */
public interface SimpleCallBack {
    void simpleCallBackHandler(Object object);
}
