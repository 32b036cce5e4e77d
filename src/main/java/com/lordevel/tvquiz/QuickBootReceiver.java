/*
 * Forwards every received broadcast, with its context and intent unchanged, to
 * BootReceiver.tryStartGuard and does nothing else.
 */
package com.lordevel.tvquiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 快速开机广播接收器：收到后同样交给 {@link BootReceiver#tryStartGuard} 处理。
 */
public class QuickBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BootReceiver.tryStartGuard(context, intent);
    }
}
