/*
 * Screen that starts LanServer and shows its management URL both as text and as a QR code, with a
 * button that stops the server. If the start fails, it shows which port was tried, disables the
 * stop button and moves focus to Back. The QR bitmap is drawn one pixel per module inside a white
 * margin and then enlarged.
 */
package com.lordevel.tvquiz;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 手机扫码管理：进入本页才开启局域网管理服务（LanServer），显示管理页网址的二维码；
 * 「关闭手机管理」随时停止监听。
 */
public class PairActivity extends Activity {

    private static final int BTN_BG = 0xFF243044;
    private static final int STOP_BG = 0xFFA32D2D;
    /** 二维码四周的白色安静区（模块数）与每个模块的像素数。 */
    private static final int QUIET = 4, SCALE = 10;

    private ImageView qr;
    private TextView urlText, hint;
    private Button btnStop, btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildView());
        // 用应用 Context 启动，服务在离开本页后仍可用，直到按下关闭。
        if (LanServer.start(getApplicationContext())) {
            String url = LanServer.url();
            qr.setImageBitmap(qrBitmap(url));
            urlText.setText(url);
            hint.setText("手机与电视连同一 WiFi，扫码或在浏览器输入上面的网址，再输入家长密码即可管理。");
            btnStop.requestFocus();
        } else {
            urlText.setText("无法开启手机管理");
            hint.setText("端口 " + LanServer.PORT + " 起的端口都被占用，请稍后再试。");
            btnStop.setEnabled(false);
            btnBack.requestFocus();
        }
    }

    private View buildView() {
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(Ui.dp(this, 56), Ui.dp(this, 22), Ui.dp(this, 56), Ui.dp(this, 16));

        root.addView(Ui.tv(this, "手机扫码管理", 26, Color.WHITE, Gravity.LEFT), Ui.fixed(this, 42));

        qr = new ImageView(this);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(qr, Ui.fill(1));

        urlText = Ui.tv(this, "", 20, Ui.AMBER, Gravity.CENTER);
        urlText.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 4));
        root.addView(urlText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        hint = Ui.tv(this, "", 14, Ui.MUTED, Gravity.CENTER);
        root.addView(hint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout row = Ui.hbox(this);
        row.setPadding(0, Ui.dp(this, 10), 0, 0);
        btnStop = Ui.button(this, "关闭手机管理", STOP_BG, Color.WHITE, 15);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { stopServer(); }
        });
        Ui.focus(btnStop, this, STOP_BG, Color.WHITE);
        btnBack = Ui.button(this, "返回家长设置", BTN_BG, Color.WHITE, 15);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        Ui.focus(btnBack, this, BTN_BG, Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f);
        lp.setMargins(0, 0, Ui.dp(this, 12), 0);
        row.addView(btnStop, lp);
        row.addView(btnBack, new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f));
        root.addView(row, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /** 停止监听并告知：二维码隐去，手机端之后的请求都连不上。 */
    private void stopServer() {
        LanServer.stop();
        // INVISIBLE rather than GONE keeps the image's space, so the text and buttons below do not
        // move.
        qr.setVisibility(View.INVISIBLE);
        urlText.setText("手机管理已关闭");
        hint.setText("电视已停止监听，手机无法再访问管理页；重新进入本页即可再次开启。");
        btnStop.setEnabled(false);
        btnBack.requestFocus();
    }

    /** 模块矩阵画成黑白位图，四周留白色安静区，按整数倍放大不插值。 */
    private static Bitmap qrBitmap(String text) {
        // The matrix is treated as square, with m.length used for both width and height; a 1 marks
        // a dark module.
        int[][] m = QrEncoder.encode(text);
        int n = m.length + 2 * QUIET;
        Bitmap b = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        // Starting from all white leaves only the dark modules to paint, and gives the quiet zone
        // without extra work.
        b.eraseColor(Color.WHITE);
        for (int y = 0; y < m.length; y++)
            for (int x = 0; x < m.length; x++)
                if (m[y][x] == 1) b.setPixel(x + QUIET, y + QUIET, Color.BLACK);
        // filter=false scales by nearest neighbour, so module edges stay sharp for scanners.
        return Bitmap.createScaledBitmap(b, n * SCALE, n * SCALE, false);
    }
}
