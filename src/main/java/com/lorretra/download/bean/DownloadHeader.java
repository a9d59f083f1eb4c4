/*
 * Report payload for a download event, built by the two PointEventUtils getDownloadHeader
 * overloads on top of the shared CommonHeader fields.
 */
package com.lorretra.download.bean;

public class DownloadHeader extends CommonHeader {

    public String op = "download";// 操作名

    public String type; // 下载类型

    public String progressOnCancel; // 终止时的下载进度至整数值(范围0~100) 仅在 type=3 情况下的才上传，否则 progressOnCancel=-1

    public String downloadUrl;

    public String downloadType; // 下载类型

    public String module;

    public String appName;// 应用名称
    public String packageAppName;// 应用包名
    public String appId;// 应用id
    public String appFrom;// 应用来源
    public String position;// 应用位置
}
