/*
 * Holds the nested app record of an answer. Neither class has setters or constructors that assign
 * fields, so every field is filled only from outside and stays null if nothing fills it.
 */
package com.lorretra.download.bean;

/**
 * The market server's getappinfo answer: the app to download for a package name.
 */
public class DefaultDownloadBean {
    private AppModule app;

    public AppModule getApp() {
        return app;
    }

    /**
     * Every field, size and downloadTimes included, is a String, so any numeric use needs parsing
     * by the caller.
     */
    public static class AppModule {
        private String id;
        private String name;
        private String packagename;
        private String icon;
        private String screenshots;
        /**
         * download holds the address to fetch exactly as given, and nothing here checks it.
         */
        private String download;
        private String size;
        private String downloadTimes;
        private String from;
        private String version;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPackagename() {
            return packagename;
        }

        public String getIcon() {
            return icon;
        }

        public String getScreenshots() {
            return screenshots;
        }

        public String getDownload() {
            return download;
        }

        public String getSize() {
            return size;
        }

        public String getDownloadTimes() {
            return downloadTimes;
        }

        public String getFrom() {
            return from;
        }

        public String getVersion() {
            return version;
        }
    }
}
