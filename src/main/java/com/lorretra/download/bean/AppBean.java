/*
 * Carries one list with no setter, so it is filled only from outside the class.
 */
package com.lorretra.download.bean;

import java.util.List;

/**
 * The market server's GetDetail answer: the apps found for an id.
 */
public class AppBean {
    private List<AppInfo> apps;

    public List<AppInfo> getApps() {
        return apps;
    }
}
