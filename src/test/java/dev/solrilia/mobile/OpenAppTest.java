/*
 * Checks that a launcher start loads the page URL in the WebView and registers MainActivity.Bridge
 * under the JavaScript name "Android". It also checks that the theme has a solid background equal
 * to R.color.bg and no action bar, and that AppTheme is the application's theme.
 */
package dev.solrilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void launcherOpensThePageWithTheBridgeAndTheTheme() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        assertEquals("https://app.solrilia.local/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof MainActivity.Bridge);

        // windowActionBar is read with a default of true, so the false result shows the theme sets
        // it and does not merely leave it unset.
        TypedArray theme = activity.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.windowBackground, android.R.attr.windowActionBar});
        assertEquals(0xff18181b, ((ColorDrawable) theme.getDrawable(0)).getColor());
        assertEquals(false, theme.getBoolean(1, true));
        theme.recycle();
        assertEquals(0xff18181b, activity.getColor(R.color.bg));
        assertEquals(R.style.AppTheme, activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), 0).theme);
    }
}
