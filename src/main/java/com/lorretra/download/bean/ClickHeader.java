/*
 * Report payload for a click on an app entry: CommonHeader supplies the fields every report
 * shares, and this class adds the operation name "click", an optional click id and the clicked
 * app's details. PointEventUtils fills the package-private fields, and toString prints all of
 * them.
 */
package com.lorretra.download.bean;

public class ClickHeader extends CommonHeader {


    String op = "click"; // 操作名

    /**
     * Set only by the eight-argument getClickHeader overload; the seven-argument one leaves it
     * null.
     */
    String clickId;

    @Override
    public String toString() {
        return "ClickHeader{" +
                "clickId='" + clickId + '\'' +
                ", op='" + op + '\'' +
                ", module='" + module + '\'' +
                ", resourceType='" + resourceType + '\'' +
                ", appName='" + appName + '\'' +
                ", packageAppName='" + packageAppName + '\'' +
                ", appId='" + appId + '\'' +
                ", appFrom='" + appFrom + '\'' +
                ", position='" + position + '\'' +
                ", action='" + action + '\'' +
                ", userName='" + userName + '\'' +
                ", channelId='" + channelId + '\'' +
                ", mac='" + mac + '\'' +
                ", version='" + version + '\'' +
                ", marketVersion='" + marketVersion + '\'' +
                '}';
    }

    String module;

    String resourceType;

    String appName;// 应用名称
    String packageAppName;// 应用包名
    String appId;// 应用id
    String appFrom;// 应用来源
    String position;// 应用位置
}
