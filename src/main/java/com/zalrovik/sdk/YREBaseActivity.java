/*
 * Gives SDK screens shared UI helpers: one progress dialog per activity, created on first show and
 * dismissed on destroy, plus toasts that can be posted from any thread.
 */
package com.zalrovik.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.zalrovik.sdk.utils.DeviceInfoUtil;

/**
 * SDK 页面基类：加载框、提示、设备 id。
 */
public class YREBaseActivity extends Activity {

    private ProgressDialog mProgressDialog;

    /**
     * 浏览器页面返回的结果，由子类处理
     */
    protected void onChromeResult(String result) {
    }

    protected void showDialog() {
        // Showing is skipped while the activity is finishing, when its window may already be going
        // away.
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    protected void disDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    protected void showTs(Activity activity, String msg) {
        // runOnUiThread lets callers on background threads, such as network callbacks, show a
        // toast.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    protected String getAndroidID(Context context) {
        return DeviceInfoUtil.getAndroid(context);
    }

    @Override
    protected void onDestroy() {
        disDialog();
        super.onDestroy();
    }
}
