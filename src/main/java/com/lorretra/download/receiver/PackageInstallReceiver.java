/*
 * Reacts to package broadcasts by name. An added package is cleared from DownloadService's two
 * shared sets, and its mapped icon file is handed to FileDeleter; a removed package becomes an
 * EventBus event.
 */
package com.lorretra.download.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorretra.download.DownloadService;
import com.lorretra.download.event.DownloadMessageEvent;

import org.greenrobot.eventbus.EventBus;

import app.download.util.FileDeleter;

/**
 * Package added: the package leaves the pending and installing lists and its pre-install icon is
 * deleted. Package removed: the market and the launcher are told.
 */
public class PackageInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getData() == null) return;
        // For data package:com.example.app, the scheme-specific part is com.example.app.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            DownloadService.pendingPackages.remove(packageName);
            DownloadService.installingPackages.remove(packageName);
            // The map and a main-looper Handler are passed to FileDeleter together.
            FileDeleter.deleteMapped(packageName, DownloadService.preinstallIconPaths, new Handler(Looper.getMainLooper()));
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            DownloadMessageEvent event = new DownloadMessageEvent();
            event.setPackageName(packageName);
            // Only packageName and removed are set, so status stays 0.
            event.setRemoved(true);
            EventBus.getDefault().post(event);
        }
    }
}
