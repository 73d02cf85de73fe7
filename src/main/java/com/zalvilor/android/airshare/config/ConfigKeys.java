/*
 * Shared string constants with no state or logic. Each value is read wherever it is referenced, so
 * changing a value changes what every user writes or looks up. Most upper-case groups repeat the
 * constant name in their value, as mnHead holds MN_HEAD. Later groups hold one- or two-letter
 * parameter values and lower-case snake-case names.
 */
package com.zalvilor.android.airshare.config;

public class ConfigKeys {
    public static final String mnHead = "MN_HEAD";
    public static final String mnScore = "MN_SCORE";
    public static final String mnFeedback = "MN_FEEDBACK";
    public static final String mnAbout = "MN_ABOUT";

    /**
     * FS_TIME_SEND has ID, TIME and TYPE variants, alongside a separate FS_TIME_DURATION.
     */
    public static final String fsApp = "FS_APP";
    public static final String fsPhoto = "FS_PHOTO";
    public static final String fsVideo = "FS_VIDEO";
    public static final String fsMusic = "FS_MUSIC";
    public static final String fsFile = "FS_FILE";
    public static final String fsSearch = "FS_SEARCH";
    public static final String fsSend = "FS_SEND";
    public static final String fsTimeSend = "FS_TIME_SEND";
    public static final String fsTimeDuration = "FS_TIME_DURATION";
    public static final String fsTimeSendId = "FS_TIME_SEND_ID";
    public static final String fsTimeSendTime = "FS_TIME_SEND_TIME";
    public static final String fsTimeSendType = "FS_TIME_SEND_TYPE";

    public static final String trClose = "TR_CLOSE";
    /**
     * The value is spelled TR_CANCLE, unlike the field name, so anything matching by text must use
     * that exact spelling.
     */
    public static final String trCancel = "TR_CANCLE";
    public static final String trFile = "TR_FILE";
    public static final String trFileType = "TR_FILE_TYPE";
    public static final String trFileNumber = "TR_FILE_NUMBER";
    public static final String trFileEventType = "TR_FILE_EVENT_TYPE";
    public static final String trSpeed = "TR_SPEED";
    public static final String trSpeedId = "TR_SPEED_ID";
    public static final String trSpeedEventType = "TR_SPEED_EVENT_TYPE";
    public static final String trError = "TR_ERROR";
    /**
     * userName and userNameKey are different values, userName and user_name.
     */
    public static final String userName = "userName";
    public static final String applicationTransferData = "APPLICATION_TRANSFER_DATA";
    /**
     * ENOSPC is the POSIX errno name for no space left on a device.
     */
    public static final String errnoNoSpace = "ENOSPC";
    public static final String trInstruction = "TR_INSTRUCTION";
    public static final String trResult = "TR_RESULT";

    /**
     * SCAN and CONNECT each have a TIME_ name with DURATION, USER_ID, TIME and EVENT_TYPE
     * variants.
     */
    public static final String dcQrSend = "DC_QR_SEND";
    public static final String dcTimeScan = "DC_TIME_SCAN";
    public static final String dcTimeScanDuration = "DC_TIME_SCAN_DURATION";
    public static final String dcTimeScanUserId = "DC_TIME_SCAN_USER_ID";
    public static final String dcTimeScanTime = "DC_TIME_SCAN_TIME";
    public static final String dcTimeScanEventType = "DC_TIME_SCAN_EVENT_TYPE";
    public static final String dcTimeConnect = "DC_TIME_CONNECT";
    public static final String dcTimeConnectDuration = "DC_TIME_CONNECT_DURATION";
    public static final String dcTimeConnectUserId = "DC_TIME_CONNECT_USER_ID";
    public static final String dcTimeConnectTime = "DC_TIME_CONNECT_TIME";
    public static final String dcTimeConnectEventType = "DC_TIME_CONNECT_EVENT_TYPE";

    /**
     * Unlike the groups above, these values are short codes: deviceInfoTag is dit, tokenParam is
     * tk, phoneNumberParam is pn and versionParam is v, while appName is a plain name among them.
     */
    public static final String deviceInfoTag = "dit";
    public static final String tokenParam = "tk";
    public static final String phoneNumberParam = "pn";
    public static final String appName = "AirShare";
    public static final String versionParam = "v";
    public static final String modelInfoParam = "mi";
    public static final String userParam = "u";
    public static final String countryCode = "cc";
    public static final String mobileCountryCode = "mcc";
    public static final String languageParam = "l";
    public static final String osParam = "o";
    public static final String resolutionParam = "r";

    public static final String subnetPrefix = "192.168";
    /**
     * From here on the values are lower-case snake case, except phoneMac, which keeps the
     * upper-case form PHONE_MAC.
     */
    public static final String userNameKey = "user_name";
    public static final String phoneMac = "PHONE_MAC";
    public static final String userHeadPosition = "user_head_position";
    public static final String isFirst = "is_first";
    public static final String guideToSetUserInfoFlag = "guide_to_set_user_info_flag";
    public static final String guide = "guide";

    public static final String smartShareAp = "smart_share_ap";
    public static final String wifiConnected = "wifi_connected";
    public static final String isFirstScanHotspotTip = "is_first_scanhotspot_tip";

    public static final String userId = "user_id";
    public static final String isFirstInstall = "is_first_install";
    public static final String isFirstInstallGdpr = "is_first_install_gdpr";

    /**
     * The MP_, RF_ and IV_ groups use the same repeated-name form.
     */
    public static final String mpLeftBar = "MP_LEFTBAR";
    public static final String mpReceivedFile = "MP_RECEIVED_FILE";
    public static final String mpInvite = "MP_INVITE";
    public static final String mpSend = "MP_SEND";
    public static final String mpReceive = "MP_RECEIVE";

    public static final String rfEdit = "RF_EDIT";
    public static final String rfDel = "RF_DEL";
    public static final String rfSend = "RF_SEND";

    public static final String ivBluetooth = "IV_BLUETOOTH";
    public static final String ivWifi = "IV_WIFI";
    public static final String ivShare = "IV_SHARE";

    /**
     * mnInvite and mnReceive share the MN_ form of the group at the top but are declared
     * separately.
     */
    public static final String mnInvite = "MN_INVITE";
    public static final String mnReceive = "MN_RECEIVE";

}
