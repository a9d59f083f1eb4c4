/*
 * Fields every report carries; PointEventUtils.initCommonHeader fills all but userName and
 * marketVersion.
 */
package com.lorretra.download.bean;

public class CommonHeader {

    public String action; // 此属性值为postpcmanagementop

    public String channelId; // 渠道号

    public String mac;

    public String version;

    public String marketVersion;

    public String userName;


}
