/*
 * Capacitor plugin "SkinRender" giving JS a handful of rendering and diagnostics controls. It can
 * copy the startup diagnostics report to the clipboard and read or persist the reduced-effects
 * flag. It can record the latest UI event and JS error name into the diagnostics preferences, and
 * force the WebView to repaint. Clipboard copying and repainting are dispatched to the UI thread
 * through RenderTask, and the other methods run on the calling thread. recordEvent accepts only
 * whitelisted event kinds, page names and error names, so free-form text from JS never reaches
 * storage.
 */
package com.alteria.home;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.List;

@CapacitorPlugin(name = "SkinRender")
public class SkinRenderPlugin extends Plugin {
  @PluginMethod
  public void copyDiagnostics(PluginCall call) {
    // Selector 0 is passed here and 1 in repaint. The RenderTask instance runs on the UI thread.
    getActivity().runOnUiThread(new RenderTask(this, call, 0));
  }

  static void copyDiagnosticsOnMain(SkinRenderPlugin plugin, PluginCall call) {
    plugin.copyDiagnosticsNow(call);
  }

  static void repaintOnMain(SkinRenderPlugin plugin, PluginCall call) {
    plugin.repaintNow(call);
  }

  private void copyDiagnosticsNow(PluginCall call) {
    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    // A missing clipboard service rejects the call instead of failing with a null dereference.
    if (clipboard == null) {
      call.reject("Clipboard unavailable");
      return;
    }
    ClipData clip = ClipData.newPlainText("Skin Android 诊断", SkinStartupHelper.buildDiagnosticsReport(getContext()));
    clipboard.setPrimaryClip(clip);
    call.resolve();
  }

  @PluginMethod
  public void getState(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("reducedEffects", SkinStartupHelper.isReducedEffects(getContext()));
    call.resolve(ret);
  }

  @PluginMethod
  public void recordEvent(PluginCall call) {
    // Missing arguments default to empty strings. An empty kind is therefore rejected, an empty
    // page becomes "unknown", and an empty error is not recorded.
    String kind = call.getString("kind", "");
    String page = call.getString("page", "");
    String errorName = call.getString("error", "");
    List<String> eventKinds = Arrays.asList(
      "ready", "interaction", "background", "foreground", "javascript_error",
      "push", "pop", "gesture", "navigation_timeout", "navigation_unavailable"
    );
    // Only the event kind is strict; unknown pages and error names are normalized below instead of
    // rejected.
    if (!eventKinds.contains(kind)) {
      call.reject("Unknown event");
      return;
    }
    List<String> pages = Arrays.asList(
      "home", "home-ear", "home-touch", "home-roster", "home-settings", "chat",
      "moments-page", "phone-page", "ios-phone-app", "ios-journal",
      "android-city", "android-life-room", "android-nursery",
      "ov-agent-config", "ov-call"
    );
    // An unlisted page is still recorded, as "unknown".
    if (!pages.contains(page)) {
      page = "unknown";
    }
    // 只记异常的名字（Error/TypeError 等），不含消息正文。
    if (!Arrays.asList("Error", "TypeError", "SyntaxError", "RangeError",
      "ReferenceError", "URIError").contains(errorName)) {
      errorName = "";
    }
    Context context = getContext();
    // Each call overwrites "ui", so only the latest event is kept. For example, kind push, page
    // chat and error TypeError store ui as "time=<ms>,event=push,page=chat" and uiError as the
    // same text plus ",error=TypeError".
    String value = "time=" + System.currentTimeMillis() + ",event=" + kind + ",page=" + page;
    SharedPreferences.Editor editor =
      SkinStartupHelper.getDiagnosticsPrefs(context).edit().putString("ui", value);
    if (!errorName.isEmpty()) {
      // 单独记下最近一次 JS 异常。
      editor.putString("uiError", value + ",error=" + errorName);
    }
    // The write is asynchronous; the call resolves without waiting for disk.
    editor.apply();
    call.resolve();
  }

  @PluginMethod
  public void repaint(PluginCall call) {
    getActivity().runOnUiThread(new RenderTask(this, call, 1));
  }

  @PluginMethod
  public void setReducedEffects(PluginCall call) {
    Boolean enabled = call.getBoolean("enabled", null);
    if (enabled == null) {
      call.reject("enabled is required");
      return;
    }
    Context context = getContext();
    // commit is synchronous and returns whether the write succeeded, which lets the call reject on
    // a failed save.
    boolean saved = SkinStartupHelper.getDiagnosticsPrefs(context).edit()
      .putBoolean("reducedEffects", enabled.booleanValue())
      .commit();
    if (!saved) {
      call.reject("Display preference could not be saved");
      return;
    }
    // Resolves this same call with the freshly stored value, so JS gets back { reducedEffects } as
    // confirmation.
    getState(call);
  }

  private void repaintNow(PluginCall call) {
    WebView webView = getBridge() == null ? null : getBridge().getWebView();
    // Skipped when the bridge or WebView is missing or detached, yet the call still resolves.
    // Layout, an immediate invalidate and one on the next animation frame are all requested.
    if (webView != null && webView.isAttachedToWindow()) {
      webView.requestLayout();
      webView.invalidate();
      webView.postInvalidateOnAnimation();
    }
    call.resolve();
  }
}
