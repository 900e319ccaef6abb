/*
 * Fallback screen built entirely in code, with no layout resources. It explains that the page
 * failed to display, lists the diagnostics report as selectable text, and offers four buttons. Two
 * retry buttons store the reduced-effects choice with a synchronous commit and clear the "pending"
 * flag in the "skin_startup_diagnostics" preferences. They then start MainActivity, forwarding any
 * characterId extra, and finish this screen. The other buttons copy the same report text or open
 * this app's system details page.
 */
package com.alteria.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class SkinStartupRecoveryActivity extends Activity {
  /**
   * Each button is stretched to the full width of the vertical column; its action runs on click.
   */
  public final void addRecoveryButton(LinearLayout root, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label);
    button.setOnClickListener(view -> action.run());
    root.addView(button, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    ));
  }

  public final void retryWithReducedEffects(boolean enabled) {
    // If the choice cannot be saved, the user sees a toast and stays on this screen; nothing else
    // is changed.
    boolean saved = SkinStartupHelper.getDiagnosticsPrefs(this).edit()
      .putBoolean("reducedEffects", enabled)
      .commit();
    if (!saved) {
      Toast.makeText(this, "显示设置未能保存，请重试", Toast.LENGTH_SHORT).show();
      return;
    }
    // The result of this commit is not checked; the relaunch proceeds either way.
    getSharedPreferences("skin_startup_diagnostics", MODE_PRIVATE).edit()
      .putBoolean("pending", false)
      .commit();
    Intent intent = new Intent(this, MainActivity.class);
    // The characterId extra is forwarded only when present, so a launch without one stays without
    // one.
    String characterId = getIntent().getStringExtra("characterId");
    if (characterId != null) {
      intent.putExtra("characterId", characterId);
    }
    startActivity(intent);
    finish();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ScrollView scrollView = new ScrollView(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // Padding is 24 dp converted to pixels; at density 2.0 that is 48 px, and the top edge gets
    // twice that, 96 px.
    int padding = Math.round(24f * getResources().getDisplayMetrics().density);
    root.setPadding(padding, padding * 2, padding, padding);
    scrollView.addView(root);
    scrollView.setBackgroundColor(Color.rgb(0xf7, 0xf8, 0xfa));

    TextView title = new TextView(this);
    title.setText("skin 暂时没能打开");
    title.setTextSize(24f);
    title.setTextColor(Color.rgb(0x28, 0x2c, 0x34));
    root.addView(title);

    TextView message = new TextView(this);
    message.setText("页面未能正常显示，聊天和设置仍保留在手机里。兼容模式会减少模糊、粒子和转场特效；不会删除聊天或壁纸。若仍打不开，请复制诊断信息反馈。也可检查系统网页组件是否有更新。");
    message.setTextSize(16f);
    message.setPadding(0, padding, 0, padding);
    root.addView(message);

    // The report is built once and shared by the copy button and the details text, so what is
    // copied matches what is shown.
    String diagnostics = SkinStartupHelper.buildDiagnosticsReport(this);
    addRecoveryButton(root, "兼容模式打开（减少特效）", () -> retryWithReducedEffects(true));
    addRecoveryButton(root, "按标准效果重试", () -> retryWithReducedEffects(false));
    addRecoveryButton(root, "复制诊断信息", () -> SkinCrashCopyAction.copy(this, diagnostics));
    addRecoveryButton(root, "打开系统设置", () -> {
      // A "package:" URI with this app's package name opens its application details page in system
      // settings.
      Uri uri = Uri.parse("package:" + getPackageName());
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
      startActivity(intent);
    });

    TextView details = new TextView(this);
    details.setText(diagnostics);
    details.setTextSize(12f);
    details.setTextIsSelectable(true);
    details.setPadding(0, padding, 0, 0);
    root.addView(details);
    setContentView(scrollView);
  }

  public static final int MODE_DEFAULT = 0;
}
