package com.alteria.home;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Capacitor plugin, exposed to the web layer as "SkinAppLauncher", that lists, opens and hands
 * links to installed apps.
 */
@CapacitorPlugin(name = "SkinAppLauncher")
public class SkinAppLauncherPlugin extends Plugin {
    /**
     * Returns one entry per launcher activity, so a package with several launcher activities
     * appears more than once in listApps.
     */
    private List<ResolveInfo> queryLauncherApps(PackageManager packageManager) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        return packageManager.queryIntentActivities(intent, 0);
    }

    @PluginMethod
    public void listApps(PluginCall call) {
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> apps = queryLauncherApps(packageManager);
        JSArray appArray = new JSArray();
        for (ResolveInfo app : apps) {
            JSObject item = new JSObject();
            // loadLabel returns a CharSequence; String.valueOf turns it into plain text for the
            // JSON result.
            item.put("appName", String.valueOf(app.loadLabel(packageManager)));
            item.put("packageName", app.activityInfo.packageName);
            appArray.put(item);
        }
        JSObject ret = new JSObject();
        ret.put("apps", appArray);
        call.resolve(ret);
    }

    @PluginMethod
    public void openApp(PluginCall call) {
        // A missing appName defaults to "", and a blank or whitespace-only name is rejected the
        // same way.
        String wantedName = call.getString("appName", "");
        if (wantedName == null || wantedName.trim().isEmpty()) {
            call.reject("没有指定要打开的 App", (String) null, (Exception) null);
            return;
        }
        // Needle and labels are both lowercased with the device locale, so matching ignores case.
        String needle = wantedName.trim().toLowerCase(Locale.getDefault());
        PackageManager packageManager = getContext().getPackageManager();
        List<ResolveInfo> apps = queryLauncherApps(packageManager);
        ResolveInfo matchedApp = null;
        String matchedName = null;
        // Exact label match first
        for (ResolveInfo app : apps) {
            String appName = String.valueOf(app.loadLabel(packageManager));
            if (appName.toLowerCase(Locale.getDefault()).equals(needle)) {
                matchedApp = app;
                matchedName = appName;
                break;
            }
        }
        // Fall back to a partial label match
        if (matchedApp == null) {
            // The first label containing the needle wins, in PackageManager order; e.g. "cam"
            // picks whichever of "Camera" or "Camcorder" is listed first.
            Iterator<ResolveInfo> it = apps.iterator();
            while (true) {
                if (it.hasNext()) {
                    ResolveInfo app2 = it.next();
                    String appName2 = String.valueOf(app2.loadLabel(packageManager));
                    if (appName2.toLowerCase(Locale.getDefault()).contains(needle)) {
                        matchedApp = app2;
                        matchedName = appName2;
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        if (matchedApp == null) {
            call.reject("手机上没有找到叫「" + wantedName + "」的 App", (String) null, (Exception) null);
            return;
        }
        String packageName = matchedApp.activityInfo.packageName;
        // The launch intent is resolved per package, so it may start a different activity from the
        // one whose label matched.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            call.reject("「" + matchedName + "」目前无法被打开", (String) null, (Exception) null);
            return;
        }
        // The new-task flag is needed because the plugin starts the activity from its context
        // rather than from an activity.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(launchIntent);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("appName", matchedName);
        ret.put("packageName", packageName);
        call.resolve(ret);
    }

    @PluginMethod
    public void openDownload(PluginCall call) {
        String downloadUrl = call.getString("url", "");
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            call.reject("没有指定 APK 下载链接", (String) null, (Exception) null);
            return;
        }
        String cleanedUrl = downloadUrl.trim();
        if (!cleanedUrl.startsWith("https://") && !cleanedUrl.startsWith("http://")) {
            call.reject("APK 下载链接必须是 http 或 https 地址", (String) null, (Exception) null);
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(cleanedUrl));
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(intent, "选择浏览器下载更新");
            // The chooser is what actually gets started, so it needs its own new-task flag.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("url", cleanedUrl);
            call.resolve(ret);
        } catch (Exception exception) {
            call.reject("无法打开浏览器下载更新：" + exception.getMessage(), (String) null, (Exception) null);
        }
    }

    @PluginMethod
    public void openUrl(PluginCall call) {
        String targetUrl = call.getString("url", "");
        if (targetUrl == null || targetUrl.trim().isEmpty()) {
            call.reject("没有指定要打开的链接", (String) null, (Exception) null);
            return;
        }
        String cleanedUrl = targetUrl.trim();
        if (!cleanedUrl.contains("://")) {
            cleanedUrl = "https://".concat(cleanedUrl);
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(cleanedUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject ret = new JSObject();
            ret.put("ok", true);
            ret.put("url", cleanedUrl);
            call.resolve(ret);
        } catch (Exception exception) {
            call.reject("没有 App 能打开这个链接：" + exception.getMessage(), (String) null, (Exception) null);
        }
    }
}
