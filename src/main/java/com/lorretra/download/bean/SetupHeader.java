/*
 * Report payload for a setup event, built by the two PointEventUtils getSetupHeader overloads;
 * only the DownloadInfo overload sets result.
 */
package com.lorretra.download.bean;

public class SetupHeader extends CommonHeader {

    public String op = "setup";// 操作名

    public String result;
    public String module;

    public String appName;// 应用名称
    public String packageAppName;// 应用包名
    public String appId;// 应用id
    public String appFrom;// 应用来源
    public String position;// 应用位置

    public String type;
}
