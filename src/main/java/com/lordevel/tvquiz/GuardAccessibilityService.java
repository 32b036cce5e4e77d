package com.lordevel.tvquiz;

import android.accessibilityservice.AccessibilityService;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

/**
 * 辅助功能服务：授权后作为全局 overlay 的宿主，并在窗口切换时确保守护服务在运行。
 * 不读取也不保存事件内容。
 */
public class GuardAccessibilityService extends AccessibilityService {

    private static final String TAG = "PoHW.A11y";

    /**
     * The static fields let other components reach the live instance. volatile makes the writes in
     * the connect and destroy callbacks visible across threads.
     */
    private static volatile GuardAccessibilityService instance = null;
    private static volatile boolean connected = false;

    private WindowManager wm;

    /** 当前辅助服务实例是否可挂全局 overlay。 */
    public static boolean canHost() {
        // Read once into a local so a concurrent onDestroy nulling instance cannot cause a failure
        // between the check and the use. The other helpers do the same.
        GuardAccessibilityService s = instance;
        // TYPE_ACCESSIBILITY_OVERLAY is available from this level on.
        return s != null && s.wm != null && Build.VERSION.SDK_INT >= OverlayChannel.MIN_A11Y_SDK;
    }

    /** 经辅助服务的 WindowManager 挂窗。成功=true。 */
    public static boolean addOverlay(View v, WindowManager.LayoutParams lp) {
        GuardAccessibilityService s = instance;
        if (s == null || s.wm == null || v == null) return false;
        try {
            s.wm.addView(v, lp);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "accessibility overlay add failed", e);
            return false;
        }
    }

    public static void updateOverlay(View v, WindowManager.LayoutParams lp) {
        GuardAccessibilityService s = instance;
        if (s == null || s.wm == null || v == null) return;
        // Update and remove failures are only logged, and the caller gets no signal.
        try { s.wm.updateViewLayout(v, lp); } catch (Exception e) { Log.w(TAG, "accessibility overlay update failed", e); }
    }

    public static void removeOverlay(View v) {
        GuardAccessibilityService s = instance;
        if (s == null || s.wm == null || v == null) return;
        try { s.wm.removeViewImmediate(v); } catch (Exception e) { Log.w(TAG, "accessibility overlay remove failed", e); }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) return;
        // Only window-state changes are acted on. All other event types return here.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        // 前台窗口切换时只确保守护服务在运行；不读取也不保存事件内容。
        if (!QuizOverlayService.isRunning()) {
            QuizOverlayService.ensureRunning(this, "accessibility");
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // instance is set before wm. canHost checks both, so a half-initialised instance reports
        // that it cannot host.
        instance = this;
        connected = true;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Log.i(TAG, "onServiceConnected hostReady=" + canHost());
        // Starts the guard as soon as the accessibility channel appears, not only on the next
        // window change.
        QuizOverlayService.ensureRunning(this, "accessibility");
    }

    @Override
    public void onDestroy() {
        // Only the current instance reports the loss and clears the static state.
        if (instance == this) {
            // Called while instance and wm are still set, so a removeOverlay made during this call
            // can still reach this window manager.
            QuizOverlayService.onOverlayChannelLost();
            instance = null;
            connected = false;
            wm = null;
            Log.i(TAG, "onDestroy active instance cleared");
        } else {
            // 旧实例在新实例连上后才销毁时，不能清掉新实例的引用
            Log.i(TAG, "onDestroy stale instance ignored");
        }
        super.onDestroy();
    }

}
