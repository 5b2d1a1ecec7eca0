/*
 * Resolves the host app's resources by name and type at run time through Resources.getIdentifier,
 * searching the app's own package, so layouts, strings and view ids can be named as plain strings.
 */
package com.zalrovik.sdk.utils;

import android.content.Context;

/**
 * 按名称查找宿主应用的资源 id，找不到时为 0。
 */
public class ResourceIdUtil {

    public static int getStringId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    private static int getIdentifier(Context context, String name, String type) {
        // Example: getLayoutId(ctx, "login") looks up layout/login in the package; a 0 result must
        // be checked before it is used to inflate a layout or find a view.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
