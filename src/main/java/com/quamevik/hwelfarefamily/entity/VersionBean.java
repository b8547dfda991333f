/*
 * Fields of the version reply: latest version, latest forced version, notes and package URL. With
 * no setters or constructor, they are filled only by reflection such as Gson, and are null
 * otherwise.
 */
package com.quamevik.hwelfarefamily.entity;

/**
 * app版本信息
 */
public class VersionBean {

    private String lastVersion;
    private String lastForceVersion;
    private String versionDesc;
    private String downloadUrl;

    public String getLastVersion() {
        return lastVersion;
    }

    public String getLastForceVersion() {
        return lastForceVersion;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
