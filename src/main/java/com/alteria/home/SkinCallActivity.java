package com.alteria.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 早安来电全屏界面：角色头像 + 名字，接听 / 挂断。
 * 结果写入 "skin_notify" 的 call_pending_status / call_pending_at，由 consumePendingCall 取走。
 */
public class SkinCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 锁屏上也显示并点亮屏幕。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        int padding = Math.round(24f * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.rgb(0x12, 0x10, 0x12));

        Bitmap avatar = SkinNotifyPlugin.loadAvatarBitmap(this);
        if (avatar != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(avatar);
            root.addView(image, new LinearLayout.LayoutParams(padding * 5, padding * 5));
        }

        TextView name = new TextView(this);
        name.setText(SkinNotifyPlugin.characterName(this));
        name.setTextSize(28f);
        name.setTextColor(Color.WHITE);
        name.setPadding(0, padding, 0, 0);
        name.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(name);

        TextView hint = new TextView(this);
        hint.setText("来电话了…");
        hint.setTextSize(16f);
        hint.setTextColor(Color.LTGRAY);
        hint.setPadding(0, padding / 2, 0, padding * 2);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(hint);

        root.addView(callButton("接听", Color.rgb(0x2e, 0x9e, 0x4f), Color.rgb(0x1f, 0x6e, 0x37), "accepted", padding));
        root.addView(callButton("挂断", Color.rgb(0xd0, 0x3a, 0x3a), Color.rgb(0x92, 0x28, 0x28), "declined", padding));
        setContentView(root);
    }

    private Button callButton(String label, int color, int pressedColor, String status, int padding) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextColor(Color.WHITE);
        button.setBackground(SkinAppLockActivity.createButtonBackground(padding, color, pressedColor));
        button.setOnClickListener(v -> finishCall(status));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(padding * 8, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = padding / 2;
        button.setLayoutParams(lp);
        return button;
    }

    /** 记下结果、停掉来电通知；接听时打开主界面。 */
    void finishCall(String status) {
        getSharedPreferences(SkinNotifyPlugin.PREFS, Context.MODE_PRIVATE).edit()
                .putString(SkinNotifyPlugin.KEY_CALL_PENDING_STATUS, status)
                .putLong(SkinNotifyPlugin.KEY_CALL_PENDING_AT, System.currentTimeMillis())
                .apply();
        // The call notification is ongoing, so only an explicit cancel stops the ring.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(SkinNotifyPlugin.CALL_NOTIFICATION_ID);
        if ("accepted".equals(status)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
