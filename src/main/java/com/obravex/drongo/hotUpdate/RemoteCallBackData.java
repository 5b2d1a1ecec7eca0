/*
 * Pairs a request key with its loaded payload, which is null when loading failed.
 */
package com.obravex.drongo.hotUpdate;

public class RemoteCallBackData {
    public String key;
    public Object data;
    public RemoteCallBackData(String k, Object d){
        key = k;
        data = d;
    }
}
