/*
 * Tests SkinStartupRecoveryActivity, the screen shown after a recorded startup failure. setUp
 * records a web_app_startup_timeout failure in the diagnostics prefs, opens the screen with
 * characterId "c3", and finds the LinearLayout that holds its buttons and report text. Buttons are
 * found by their label, and the last child of the layout is taken as the report. The tests check
 * that the retry buttons save the effects choice, clear the pending flag and reopen MainActivity.
 * They also check that copy puts the shown report on the clipboard and that settings opens the app
 * details page.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecoveryScreenTest {
    private Application app;
    private SharedPreferences prefs;
    private SkinStartupRecoveryActivity screen;
    private LinearLayout root;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = SkinStartupHelper.getDiagnosticsPrefs(app);
        // The failure is recorded before the activity is built, so the report the screen shows
        // includes this reason.
        SkinStartupHelper.recordFailure(app, "web_app_startup_timeout", null);
        Intent intent = new Intent(app, SkinStartupRecoveryActivity.class).putExtra("characterId", "c3");
        screen = Robolectric.buildActivity(SkinStartupRecoveryActivity.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // Relies on the layout nesting content, then ScrollView, then LinearLayout; changing that
        // nesting breaks every lookup in these tests.
        root = (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
    }

    private void click(String label) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // contentEquals compares the label with the button's CharSequence text without
            // converting it to a String first.
            if (child instanceof Button && label.contentEquals(((Button) child).getText())) {
                child.performClick();
                return;
            }
        }
        // A missing label fails the test instead of silently clicking nothing.
        throw new AssertionError("no button " + label);
    }

    private String shownReport() {
        // Assumes the report TextView is the last child of the layout.
        return ((TextView) root.getChildAt(root.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void retryButtonsSaveTheChoiceClearPendingAndReopenMain() {
        assertTrue(shownReport().contains("reason=web_app_startup_timeout"));
        click("兼容模式打开（减少特效）");
        // Reading with the opposite defaults proves the values were written: compatibility mode
        // stores reducedEffects true and sets pending to false.
        assertTrue(prefs.getBoolean("reducedEffects", false));
        assertFalse(prefs.getBoolean("pending", true));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The characterId from the intent that opened the recovery screen is passed on to
        // MainActivity.
        assertEquals("c3", main.getStringExtra("characterId"));
        assertTrue(screen.isFinishing());

        // This click runs on the same screen, which is already finishing; the standard retry
        // stores reducedEffects false, read with a default of true.
        click("按标准效果重试");
        assertFalse(prefs.getBoolean("reducedEffects", true));
    }

    @Test
    public void copyButtonCopiesTheShownReport() {
        click("复制诊断信息");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the text shown on screen.
        assertEquals(shownReport(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制，不含聊天内容或密钥", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsButtonOpensAppDetails() {
        click("打开系统设置");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is a package: URI built from the app's own package name.
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
    }
}
