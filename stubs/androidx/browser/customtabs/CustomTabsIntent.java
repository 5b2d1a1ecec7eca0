/*
 * Stand-in for androidx.browser's CustomTabsIntent (not served as a plain jar here).
 * It hands the url on to the system browser through an ACTION_VIEW intent.
 */
package androidx.browser.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {

    public void launchUrl(Context context, Uri url) {
        // A plain view intent, without custom-tab extras.
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static final class Builder {
        public CustomTabsIntent build() {
            return new CustomTabsIntent();
        }
    }
}
