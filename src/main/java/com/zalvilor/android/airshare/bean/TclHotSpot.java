/*
 * Describes a peer's Wi-Fi hotspot: SSID, BSSID, user name and id, peer port, signal level and
 * capabilities, plus a timestamp that gates when it may be dropped from a list. Equality and
 * hashing use only the SSID. toString writes BSSID, SSID, user name, user id and peer port as a
 * JSON object, and createFromJson reads that shape back. Level and capabilities are not written,
 * so a round-tripped hotspot has null capabilities and level 0.
 */
package com.zalvilor.android.airshare.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TclHotSpot implements Serializable {
    static final long serialVersionUID = 2l;

    private static final String KEY_SSID="SSID";
    private static final String KEY_BSSID="BSSID";
    private static final String KEY_USERNAME="USERNAME";
    private static final String KEY_USERID="USERID";
    private static final String KEY_PEER_PORT="PEER_PORT";

    private final String mSsid;
    private final int mUserId;
    private final String mUserName;
    private final String mBssid;
    private final int mPeerPort;
    private int mLevel;
    private final String mCapabilities;
    private long mCanDisapearTime;

    /**
     * Records the creation time, so canDisappear returns false for the first five seconds.
     */
    public TclHotSpot(String ssid, String bssid, String userName, int userId, int peerPort, String caps){
        mSsid = ssid;
        mUserId = userId;
        mUserName = userName;
        mBssid = bssid;
        mPeerPort = peerPort;
        mCapabilities = caps;
        mCanDisapearTime = System.currentTimeMillis();
    }

    /**
     * Leaves the creation time at 0, so canDisappear on an object built this way returns true at
     * once.
     */
    public TclHotSpot(String ssid, String bssid, String userName, int userId, int peerPort, String caps, int level){
        mSsid = ssid;
        mUserId = userId;
        mUserName = userName;
        mBssid = bssid;
        mPeerPort = peerPort;
        mCapabilities = caps;
        mLevel = level;
    }
    public int getLevel(){
        return mLevel;
    }
    public int getPeerPort() {
        return mPeerPort;
    }

    public String getBssid() {
        return mBssid;
    }

    public String getSsid(){
        return mSsid;
    }

    public int getUserId(){
        return mUserId;
    }

    /**
     * When the stored name contains "#1", its first two characters are cut off; for example
     * "#1Alice" becomes "Alice".
     */
    public String getUserName(){
        String userName = mUserName;
        if (userName.contains("#1")) {
            int suffixLen = "#1".length();
            userName = userName.substring(suffixLen);
        }
        return userName;
    }

    public String getCapabilities(){
        return mCapabilities;
    }

    /**
     * Integer division truncates: 4,999 ms gives 4 seconds and false, while 5,000 ms gives 5 and
     * true.
     */
    public boolean canDisappear() {
        long diff = System.currentTimeMillis() - mCanDisapearTime;
        long diffsec = diff / 1000;
        return diffsec >= 5;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof TclHotSpot) {
            TclHotSpot another = (TclHotSpot)o;
            // Two hotspots that both lack an SSID count as equal.
            result = mSsid == null ? another.getSsid() == null : mSsid.equals(another.getSsid());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // A hotspot read from JSON without an SSID has none.
        return mSsid == null ? 0 : mSsid.hashCode();
    }

    @Override
    public String toString() {
        // org.json's put drops a key whose value is null, so a null SSID or BSSID is simply absent
        // from the output.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(KEY_BSSID, mBssid);
            jsonObj.put(KEY_SSID, mSsid);
            jsonObj.put(KEY_USERNAME, mUserName);
            jsonObj.put(KEY_USERID, mUserId);
            jsonObj.put(KEY_PEER_PORT, mPeerPort);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

    /**
     * SSID and BSSID are optional and become null when absent. User name, user id and peer port
     * are required. A missing or mistyped required key, or malformed text, makes the method return
     * null.
     */
    public static TclHotSpot createFromJson(String jsonstr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonstr);
            String bssid = null, ssid = null;
            if (jsonObj.has(KEY_BSSID)) {
                bssid = jsonObj.getString(KEY_BSSID);
            }
            if (jsonObj.has(KEY_SSID)) {
                ssid = jsonObj.getString(KEY_SSID);
            }

            return new TclHotSpot(ssid, bssid, jsonObj.getString(KEY_USERNAME),
                    jsonObj.getInt(KEY_USERID), jsonObj.getInt(KEY_PEER_PORT), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
