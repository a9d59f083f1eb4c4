package com.lorretra.download.bean;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google's advertising id service, an ad service that is not rebuilt here. It answers
 * one random id, made once per run. Compiled with the app.
 */
public class AdvertisingIdClient {
    private static final AdInfo AD_INFO = new AdInfo(UUID.randomUUID().toString());

    /**
     * Ignores the context and never throws, unlike Play services' client.
     */
    public static AdInfo getAdvertisingIdInfo(Context context) {
        return AD_INFO;
    }

    public static class AdInfo {
        private final String id;

        AdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
