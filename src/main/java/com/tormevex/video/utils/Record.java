package com.tormevex.video.utils;

/**
 * table_records 表中的一条记录
 */
public class Record {
    /**
     * id has a setter but no getter; only toString reads it back.
     */
    private long id;
    private String url;
    private String pkgName;
    private String appname;
    /**
     * Public, and also reachable through getFilePath and setFilePath, so it can change without
     * going through the setter.
     */
    public String filePath;
    private String downsucc;
    private String downstart;
    private String installstart;
    private String installsucc;
    private String appactive;
    private int notify;
    private String owner;
    private int dayofyear;

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDownsucc() {
        return downsucc;
    }

    public void setDownsucc(String downsucc) {
        this.downsucc = downsucc;
    }

    public String getDownstart() {
        return downstart;
    }

    public void setDownstart(String downstart) {
        this.downstart = downstart;
    }

    public String getInstallstart() {
        return installstart;
    }

    public void setInstallstart(String installstart) {
        this.installstart = installstart;
    }

    public String getInstallsucc() {
        return installsucc;
    }

    public void setInstallsucc(String installsucc) {
        this.installsucc = installsucc;
    }

    public String getAppactive() {
        return appactive;
    }

    public void setAppactive(String appactive) {
        this.appactive = appactive;
    }

    public int getNotify() {
        return notify;
    }

    public void setNotify(int notify) {
        this.notify = notify;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getDayofyear() {
        return dayofyear;
    }

    public void setDayofyear(int dayofyear) {
        this.dayofyear = dayofyear;
    }

    @Override
    public String toString() {
        return "Record{" +
                "id=" + id +
                ", url='" + url + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", appname='" + appname + '\'' +
                ", filePath='" + filePath + '\'' +
                ", downsucc='" + downsucc + '\'' +
                ", downstart='" + downstart + '\'' +
                ", installstart='" + installstart + '\'' +
                ", installsucc='" + installsucc + '\'' +
                ", appactive='" + appactive + '\'' +
                ", notify=" + notify +
                ", owner='" + owner + '\'' +
                ", dayofyear=" + dayofyear +
                '}';
    }
}
