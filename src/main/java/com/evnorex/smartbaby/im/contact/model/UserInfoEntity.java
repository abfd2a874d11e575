/*
 * Serializable data holder for a user's profile. Gson maps each field to the JSON key named in its
 * @SerializedName, which here equals the field name, and toString hands the whole object to
 * JsonUtils.toJson. The getters and setters read and write each field with no checks or
 * conversions.
 */
package com.evnorex.smartbaby.im.contact.model;

import com.google.gson.annotations.SerializedName;
import com.evnorex.smartbaby.util.JsonUtils;

import java.io.Serializable;

/**
 * 用户基本信息
 */
public class UserInfoEntity implements Serializable {

    /**
     * Fixed so that Java deserialization compares this value instead of one computed from the
     * class shape; changing it makes previously serialized instances fail to load.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("userPostGuid")
    private String userPostGuid;

    @SerializedName("userGuid")
    private String userGuid;

    /**
     * 用户id
     */
    @SerializedName("strUserID")
    private String strUserID;

    /**
     * 用户昵称
     */
    @SerializedName("strNickName")
    private String strNickName;

    /**
     * 用户姓名
     */
    @SerializedName("strUserName")
    private String strUserName;

    /**
     * 电话号码
     */
    @SerializedName("strTelephone")
    private String strTelephone;

    /**
     * 邮箱
     */
    @SerializedName("strEmail")
    private String strEmail;

    /**
     * 部门
     */
    @SerializedName("szDepart")
    private String szDepart;

    /**
     * 170手机号
     */
    @SerializedName("str170phone")
    private String str170phone;

    /**
     * 手机号
     */
    @SerializedName("strMobile")
    private String strMobile;

    /**
     * 所属单位
     */
    @SerializedName("szCompanyName")
    private String szCompanyName;

    /**
     * 职位
     */
    @SerializedName("strTitle")
    private String strTitle;

    public String getUserPostGuid() {
        return userPostGuid;
    }

    public void setUserPostGuid(String userPostGuid) {
        this.userPostGuid = userPostGuid;
    }

    public String getUserGuid() {
        return userGuid;
    }

    public void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    public String getStr170phone() {
        return str170phone;
    }

    public void setStr170phone(String str170phone) {
        this.str170phone = str170phone;
    }

    public String getStrEmail() {
        return strEmail;
    }

    public void setStrEmail(String strEmail) {
        this.strEmail = strEmail;
    }

    public String getStrMobile() {
        return strMobile;
    }

    public void setStrMobile(String strMobile) {
        this.strMobile = strMobile;
    }

    public String getStrNickName() {
        return strNickName;
    }

    public void setStrNickName(String strNickName) {
        this.strNickName = strNickName;
    }

    public String getStrTelephone() {
        return strTelephone;
    }

    public void setStrTelephone(String strTelephone) {
        this.strTelephone = strTelephone;
    }

    public String getStrTitle() {
        return strTitle;
    }

    public void setStrTitle(String strTitle) {
        this.strTitle = strTitle;
    }

    public String getStrUserName() {
        return strUserName;
    }

    public void setStrUserName(String strUserName) {
        this.strUserName = strUserName;
    }

    public String getSzCompanyName() {
        return szCompanyName;
    }

    public void setSzCompanyName(String szCompanyName) {
        this.szCompanyName = szCompanyName;
    }

    public String getSzDepart() {
        return szDepart;
    }

    public void setSzDepart(String szDepart) {
        this.szDepart = szDepart;
    }

    /**
     * Spelled with a lowercase s, unlike the other accessors; Gson reads fields directly, so
     * accessor names do not affect the JSON keys. GroupMemberGVAdapter parses this value with
     * Long.parseLong for its item ids, so a non-numeric id fails there.
     */
    public String getstrUserID() {
        return strUserID;
    }

    public void setstrUserID(String strUserID) {
        this.strUserID = strUserID;
    }

    @Override
    public String toString() {
        // Any logging or string concatenation of an instance goes through JsonUtils.toJson with
        // this object.
        return JsonUtils.toJson(this);
    }
}
