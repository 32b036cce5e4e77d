/*
 * Launcher screen that shows whether the guard service runs and how long remains until the next
 * question, and sends commands to QuizOverlayService. onCreate checks the overlay permission and
 * whether OverlayChannel can host the popup, then asks LaunchPolicy whether to start the guard at
 * once. While the screen is resumed, a self-reposting Runnable refreshes the status line every
 * second; onPause removes it. Stopping a running guard asks GuardPolicy first and, when it
 * requires a PIN, shows a dialog checked by SettingsStore.
 */
package com.lordevel.tvquiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 控制台（启动页）：显示守护状态，开启 / 关闭守护（关闭需家长密码）、立即出题、练习模式、家长设置。
 * 「启动即守护」开启时，打开 APP 即进入守护。
 */
public class MainActivity extends Activity {

    /**
     * Bound to the main looper, so refresh may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SettingsStore settings;
    private TextView status;
    private Button btnGuard;

    /** 每秒刷新状态行（守护是否运行、距下次出题秒数）。 */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            refreshStatus();
            // Reposting itself makes a one-second loop, which stops only when onPause removes the
            // pending callback.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingsStore(this);
        setContentView(buildView());
        // Before API 23 the overlay permission is granted at install, so canDrawOverlays is only
        // asked on newer systems.
        boolean overlayOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        boolean channelOk = OverlayChannel.available(OverlayChannel.pick(overlayOk,
                GuardAccessibilityService.canHost(), Build.VERSION.SDK_INT));
        // Either the saved guard switch or the start-on-launch option counts as the wish to guard;
        // LaunchPolicy also gets channel availability and whether the service already runs.
        if (LaunchPolicy.shouldAutoGuard(settings.guardEnabled() || settings.autoGuardOnBoot(), true, channelOk,
                QuizOverlayService.isRunning())) {
            send(QuizOverlayService.ACTION_START);
        }
        UpdateChecker.autoCheck(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post runs refresh on the next turn of the loop, so the status is filled in as soon as
        // the screen shows.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    private View buildView() {
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.BG);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(Ui.dp(this, 120), Ui.dp(this, 24), Ui.dp(this, 120), Ui.dp(this, 24));
        root.addView(Ui.tv(this, getString(R.string.app_name), 28, Color.WHITE), Ui.fixed(this, 48));
        status = Ui.tv(this, "", 16, 0xFFC7D2E2);
        root.addView(status, Ui.fixed(this, 84));
        btnGuard = addButton(root, "开启守护", Ui.GREEN, new View.OnClickListener() {
            @Override public void onClick(View v) { toggleGuard(); }
        });
        addButton(root, "立即出题", Ui.BLUE, new View.OnClickListener() {
            @Override public void onClick(View v) { send(QuizOverlayService.ACTION_QUIZ_NOW); }
        });
        addButton(root, "练习模式", 0xFFB06A2C, new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PracticeActivity.class));
            }
        });
        addButton(root, "家长设置", Ui.BTN_BG, new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        // Puts the remote's D-pad focus on the guard toggle to start with.
        btnGuard.requestFocus();
        return root;
    }

    private Button addButton(LinearLayout parent, String text, int bg, View.OnClickListener click) {
        Button b = Ui.button(this, text, bg, Color.WHITE, 18);
        b.setOnClickListener(click);
        Ui.focus(b, this, bg, Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 360), Ui.dp(this, 52));
        lp.setMargins(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        parent.addView(b, lp);
        return b;
    }

    private void refreshStatus() {
        boolean running = QuizOverlayService.isRunning();
        // The first line shows a quiz in progress, the remainSec countdown, or that the guard is
        // off; the second line shows whether a PIN is set.
        status.setText((running
                ? (QuizOverlayService.isQuizShowing() ? "守护中 · 正在答题"
                        : "守护中 · " + QuizOverlayService.remainSec() + " 秒后出题")
                : "守护未开启")
                + "\n" + (settings.hasPin() ? "家长密码：已设置 ✓" : "家长密码：未设置，请先到「家长设置」设置"));
        btnGuard.setText(running ? "关闭守护" : "开启守护");
    }

    private void toggleGuard() {
        if (!QuizOverlayService.isRunning()) {
            send(QuizOverlayService.ACTION_START);
            return;
        }
        // When GuardPolicy, judging from whether a PIN exists, needs none, the guard is stopped at
        // once.
        if (!GuardPolicy.requiresPinToStop(settings.hasPin())) {
            QuizOverlayService.requestStop(this, true);
            return;
        }
        final EditText pin = new EditText(this);
        // The numeric password type gives a digit keyboard and hides the typed digits.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("关闭守护需验证家长密码")
                .setView(pin)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // A wrong PIN leaves the guard running and only shows a toast; the dialog
                        // closes either way.
                        if (settings.checkPin(pin.getText().toString())) {
                            QuizOverlayService.requestStop(MainActivity.this, true);
                        } else {
                            Toast.makeText(MainActivity.this, "密码不正确，守护未关闭",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 向守护服务发送命令（服务自身会进入前台）。 */
    private void send(String action) {
        Intent i = new Intent(this, QuizOverlayService.class).setAction(action);
        // From API 26 a service started while the app may be in the background must go through
        // startForegroundService, which requires the service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
        else startService(i);
    }
}
