/* Stand-in for the Adjust SDK: listener. */
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
