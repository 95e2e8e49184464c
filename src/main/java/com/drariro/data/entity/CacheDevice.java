package com.drariro.data.entity;

import java.io.Serializable;

/**
 * 设备信息缓存，数据库对象类
 */
public class CacheDevice implements Serializable {

    /**
     * Plain mutable holder with no validation, so any field may be null or zero until a setter
     * fills it; rows map one to one onto the device table columns.
     */
    private int id;
    /**
     * 设备名
     */
    private String name;
    /**
     * wifi端mac地址
     */
    private String wifiMac;
    /**
     * p2p端mac地址
     */
    private String p2pMac;
    /**
     * ble端mac地址
     */
    private String bleMac;
    /**
     * lelinkId
     */
    private String lelinkId;
    /**
     * miplayId
     */
    private String miplayId;
    /**
     * 搜索到该设备的时刻
     */
    private long findTime;
    /**
     * 最后成功连接的时刻
     */
    private long connectTime;
    /**
     * 最后同此设备操作的时刻
     */
    private long operateTime;
    /**
     * 投屏方式类型，如miracast
     */
    private String type;
    /**
     * 是否是信任设备，-1，未知，0，未被连接，1，不是信任设备,2，是信任设备
     */
    private int trust = -1;
    /**
     * 拓展字段
     */
    private String extra;

    /**
     * 获取ble端的mac地址
     *
     * @return bleMac
     */
    public String getBleMac() {
        // May be null when the device was never seen over BLE; callers must handle that.
        return bleMac;
    }

    /**
     * 获取最后连接的时间
     *
     * @return 最后连接的时间
     */
    public long getConnectTime() {
        return connectTime;
    }

    /**
     * 拓展字段
     *
     * @return extra
     */
    public String getExtra() {
        return extra;
    }

    /**
     * 获取扫描到设备的时间
     *
     * @return 最后扫描到设备的时间
     */
    public long getFindTime() {
        return findTime;
    }

    /**
     * 数据库id
     *
     * @return 数据库id
     */
    public int getId() {
        return id;
    }

    /**
     * 获取lelink协议下的id
     *
     * @return lelinkId
     */
    public String getLelinkId() {
        return lelinkId;
    }

    /**
     * 获取miplay协议下的id
     *
     * @return miplayId
     */
    public String getMiplayId() {
        return miplayId;
    }

    /**
     * 获取投屏设备名称
     *
     * @return 设备名称
     */
    public String getName() {
        return name;
    }

    /**
     * 获取操作时间
     *
     * @return 操作时间
     */
    public long getOperateTime() {
        return operateTime;
    }

    /**
     * 获取p2p端的mac地址
     *
     * @return p2pMac
     */
    public String getP2pMac() {
        return p2pMac;
    }

    /**
     * @return -1代表未知，0代表该设备未连接过，1代表不是信任设备，2代表是信任设备
     */
    public int getTrust() {
        // Defaults to -1 (VALUE_TRUST_NOT_SUPPORT) until set, so a fresh object reads as unknown
        // rather than untrusted.
        return trust;
    }

    /**
     * 获取设备类型
     *
     * @return 设备类型
     */
    public String getType() {
        return type;
    }

    /**
     * 获取WIFI端的mac地址
     *
     * @return wifiMac
     */
    public String getWifiMac() {
        return wifiMac;
    }

    /**
     * 设置ble端的mac地址
     *
     * @param bleMac ble端的mac地址
     */
    public void setBleMac(String bleMac) {
        this.bleMac = bleMac;
    }

    /**
     * 设置最后连接的时间
     *
     * @param connectTime 最后连接的时间
     */
    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    /**
     * 设置拓展字段
     *
     * @param extra extra
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * 设置扫描到设备的时间
     *
     * @param findTime 扫描到设备的时间
     */
    public void setFindTime(long findTime) {
        this.findTime = findTime;
    }

    /**
     * 设置数据库id
     *
     * @param id 数据库id
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * 设置lelink协议下的id
     *
     * @param lelinkId 设置lelink协议下的id
     */
    public void setLelinkId(String lelinkId) {
        this.lelinkId = lelinkId;
    }

    /**
     * 设置miplay协议下的id
     *
     * @param miplayId 设置miplay协议下的id
     */
    public void setMiplayId(String miplayId) {
        this.miplayId = miplayId;
    }

    /**
     * 设置投屏设备名称
     *
     * @param name 投屏设备名称
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 设置最后操作时间
     *
     * @param operateTime 最后操作时间
     */
    public void setOperateTime(long operateTime) {
        this.operateTime = operateTime;
    }

    /**
     * 设置p2p端的mac地址
     *
     * @param p2pMac p2p端的mac地址
     */
    public void setP2pMac(String p2pMac) {
        this.p2pMac = p2pMac;
    }

    /**
     * 设置是否是信任设备
     *
     * @param trust 是否是信任设备
     */
    public void setTrust(int trust) {
        // Any int is accepted; only -1 to 2 match the VALUE_TRUST_* constants below.
        this.trust = trust;
    }

    /**
     * 设置设备类型
     *
     * @param type 设备类型
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * 设置WIFI端的mac地址
     *
     * @param wifiMac WIFI端的mac地址
     */
    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    /**
     * The label printed is "TrustDevice", not the class name, and findTime and extra are left out,
     * so log output does not show every field.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TrustDevice");
        sb.append("{");
        sb.append("id=");
        sb.append(id);
        sb.append(",");
        sb.append("name=");
        sb.append(name);
        sb.append(",");
        sb.append("wifiMac=");
        sb.append(wifiMac);
        sb.append(",");
        sb.append("p2pMac=");
        sb.append(p2pMac);
        sb.append(",");
        sb.append("bleMac=");
        sb.append(bleMac);
        sb.append(",");
        sb.append("lelinkId=");
        sb.append(lelinkId);
        sb.append(",");
        sb.append("miplayId=");
        sb.append(miplayId);
        sb.append(",");
        sb.append("connectTime=");
        sb.append(connectTime);
        sb.append(",");
        sb.append("operateTime=");
        sb.append(operateTime);
        sb.append(",");
        sb.append("type=");
        sb.append(type);
        sb.append(",");
        sb.append("trust=");
        sb.append(trust);
        sb.append("}");
        return sb.toString();
    }

    /**
     * {@link #trust}
     * 未知
     */
    public static final int VALUE_TRUST_NOT_SUPPORT = -1;
    /**
     * {@link #trust}
     * 未被连接
     */
    public static final int VALUE_TRUST_IDLE = 0;
    /**
     * {@link #trust}
     * 不是信任设备
     */
    public static final int VALUE_TRUST_NO = 1;
    /**
     * {@link #trust}
     * 是信任设备
     */
    public static final int VALUE_TRUST_YES = 2;

}
