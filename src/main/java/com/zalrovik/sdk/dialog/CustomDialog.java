/*
 * Shows a centered dialog that can't be cancelled, with two buttons; its layout and view ids are
 * looked up by name through ResourceIdUtil. Builder collects the texts and click listeners, and
 * build copies them into a new dialog. onCreate applies them when the dialog is first shown, so
 * every value must be set before show. The positive button runs its listener and then kills the
 * app's own process. The negative button runs its listener and then dismisses the dialog.
 */
package com.zalrovik.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalrovik.sdk.utils.ResourceIdUtil;

public class CustomDialog extends Dialog {
    private Context mContext;
    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    private View.OnClickListener positiveButtonListener;
    private View.OnClickListener negativeButtonListener;

    /**
     * Title, message and button texts are set through the Builder and shown in onCreate.
     */
    public CustomDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the four views looked up below; if any of them is absent,
        // findViewById gives null and the setText calls fail.
        setContentView(ResourceIdUtil.getLayoutId(mContext, "dialog_custom"));

        // 确保对话框不能被点击外部区域或返回键关闭
        setCancelable(false); // 设置不可取消

        // 设置对话框大小
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            // A transparent window background lets the layout draw its own shape instead of the
            // default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // 获取屏幕方向
            int orientation = getContext().getResources().getConfiguration().orientation;

            // 获取屏幕宽度和高度
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;

            // Example: a 2400x1080 landscape screen gives 1200x680, and a 1080x2400 portrait
            // screen gives 972x840. The int cast truncates, so 1080*0.63 = 680.4 becomes 680.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // 横屏: 宽度 50%，高度 63%
                params.width = (int) (screenWidth * 0.5); // 宽度占屏幕宽度的 50%
                params.height = (int) (screenHeight * 0.63); // 高度占屏幕高度的 63%
            }else{
                // 默认样式（竖屏）
                params.width = (int) (screenWidth * 0.90); // 宽度占屏幕宽度的 90%
                params.height = (int) (screenHeight * 0.35); // 高度占屏幕高度的 35%
            }
            //设置大小
            window.setAttributes(params);
        }

        // 找到标题和消息的 TextView
        TextView titleTextView = findViewById(ResourceIdUtil.getId(mContext, "dialog_title"));
        TextView messageTextView = findViewById(ResourceIdUtil.getId(mContext, "dialog_message"));

        // 找到确定和取消按钮
        Button positiveButton = findViewById(ResourceIdUtil.getId(mContext, "positive_button"));
        Button negativeButton = findViewById(ResourceIdUtil.getId(mContext, "negative_button"));
        titleTextView.setText(title);
        messageTextView.setText(message);
        positiveButton.setText(positiveButtonText);
        negativeButton.setText(negativeButtonText);

        // 按钮点击事件
        positiveButton.setOnClickListener(v -> {
            // 点击确定按钮时执行的操作
            if (positiveButtonListener != null) {
                // The listener runs before the process is killed, so its work must finish
                // synchronously; anything it starts in the background is lost with the process.
                positiveButtonListener.onClick(v);
            }

            //并且结束当前进程
            Process.killProcess(Process.myPid());
        });

        negativeButton.setOnClickListener(v -> {
            // 点击取消按钮时执行的操作
            if (negativeButtonListener != null) {
                negativeButtonListener.onClick(v);
            }
            // This is the only path that closes the dialog without ending the process, because
            // setCancelable(false) blocks the back key and outside taps.
            dismiss(); // 关闭对话框
        });
    }

    // Builder 模式用于构建对话框
    public static class Builder {
        private Context context;
        /**
         * The empty defaults mean any text that is never set shows as blank.
         */
        private String title = "";
        private String message = "";
        private String positiveButtonText = "";
        private String negativeButtonText = "";
        private View.OnClickListener positiveButtonListener;
        private View.OnClickListener negativeButtonListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog from the builder's current values, so one Builder can
         * produce several dialogs.
         */
        public CustomDialog build() {
            CustomDialog dialog = new CustomDialog(context);
            // Nested-class access lets the Builder set the dialog's private fields directly;
            // CustomDialog has no setters for them.
            dialog.title = title;
            dialog.message = message;
            dialog.positiveButtonText = positiveButtonText;
            dialog.negativeButtonText = negativeButtonText;
            dialog.positiveButtonListener = positiveButtonListener;
            dialog.negativeButtonListener = negativeButtonListener;
            return dialog;
        }
    }
}
