/*
 * Callback payload pairing a type tag (complete, progress or error) with optional data and target
 * objects.
 */
package com.obravex.drongo.utils;

/**
 * 简易回调数据
 */
public class SimpleCallBackData {
    //完成回调类型
    public static final String TYPE_COMPLETE="complete";
    //进度回调类型
    public static final String TYPE_PROGRESS="progress";
    //错误回调类型
    public static final String TYPE_ERROR="error";

    //回调类型
    public String type;

    //回调数据对象
    public Object data;

    //回调目标对象
    public Object target;

    public SimpleCallBackData(String type,Object data,Object target){
        this.type=type;
        this.data=data;
        this.target=target;
    }

    /**
     * Two-argument form for callers that have no target; target is left null.
     */
    public SimpleCallBackData(String type,Object data){
        this.type=type;
        this.data=data;
        this.target=null;
    }
}
