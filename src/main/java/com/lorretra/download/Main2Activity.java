package com.lorretra.download;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import app.download.util.PackageUtils;

/**
 * Test screen. Its install button installs three package files from a fixed folder under the
 * download directory.
 */
public class Main2Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        findViewById(R.id.btn_install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PackageUtils.installSilently("ces1.apk","/sdcard/Download/anrTest/ces1.apk");
                    }
                }).start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PackageUtils.installSilently("ces2.apk","/sdcard/Download/anrTest/ces2.apk");
                    }
                }).start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        PackageUtils.installSilently("ces3.apk","/sdcard/Download/anrTest/ces3.apk");
                    }
                }).start();
            }
        });
    }
}
