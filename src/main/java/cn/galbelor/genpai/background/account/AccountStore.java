/*
 * Holds the account fields in memory. They are loaded once from a private preferences file in the
 * constructor, and setters change only memory until save (apply) or commit writes every field
 * together. Member info and the own profile are stored as fastjson text and parsed back on load.
 * clear forgets only the session and clearAccount wipes the file; both write to disk at once.
 * Callers share the mutable MemberInfo object this store holds.
 */
package cn.galbelor.genpai.background.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.util.CryptoUtils;

import com.alibaba.fastjson.JSON;

import org.json.JSONObject;

/**
 * 帐号存储：the account of this device, kept in SharedPreferences ("account").
 * Setters change the fields in memory; save() writes them in the background, commit() at once.
 */
public class AccountStore {

    private static final String PREFS_NAME = "account";
    private static final String KEY_MID = "key_mid";
    private static final String KEY_USER_ID = "key_user_id";
    private static final String KEY_TOKEN = "key_token";
    private static final String KEY_PASSWORD = "key_password";
    private static final String KEY_LOGGED_IN = "key_logged_in";
    private static final String KEY_GUEST = "key_guest";
    private static final String KEY_MEMBER_INFO = "key_member_info";
    private static final String KEY_USER_PROFILE = "key_user_profile";

    private final SharedPreferences preferences;

    private long mid;
    private long userId;
    private String token;
    private String password;
    private boolean loggedIn;
    /**
     * True until a phone or third-party account is signed in (a device with no account, or a guest).
     */
    private boolean guest;
    private MemberInfo memberInfo;
    private com.alibaba.fastjson.JSONObject userProfile;

    public AccountStore() {
        // AppController.getInstance() must already be available when an AccountStore is
        // constructed.
        preferences = AppController.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        mid = preferences.getLong(KEY_MID, 0);
        userId = preferences.getLong(KEY_USER_ID, 0);
        token = preferences.getString(KEY_TOKEN, "");
        password = preferences.getString(KEY_PASSWORD, "");
        loggedIn = preferences.getBoolean(KEY_LOGGED_IN, false);
        // guest defaults to true and loggedIn to false, so a fresh install reads as a guest that
        // is not logged in.
        guest = preferences.getBoolean(KEY_GUEST, true);
        String member = preferences.getString(KEY_MEMBER_INFO, null);
        // A missing or empty entry gives a blank MemberInfo, so memberInfo is not null after load.
        memberInfo = TextUtils.isEmpty(member) ? new MemberInfo() : JSON.parseObject(member, MemberInfo.class);
        String profile = preferences.getString(KEY_USER_PROFILE, null);
        // Stays null until a profile has been set and saved.
        userProfile = TextUtils.isEmpty(profile) ? null : JSON.parseObject(profile);
    }

    public long getMid() {
        return mid;
    }

    /**
     * Returns the same value as getMid.
     */
    public long getMemberId() {
        return mid;
    }

    public void setMid(long mid) {
        this.mid = mid;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    /**
     * A non-guest account is a logged-in one; registered marks a newly created account
     * (MemberInfo.isRegister).
     */
    public void setLoginState(boolean guest, boolean registered) {
        this.guest = guest;
        // After this call loggedIn is always the opposite of guest.
        this.loggedIn = !guest;
        // Written into the current object. A later setUserInfo or setUserProfile replaces that
        // object, and the flag then holds whatever the new data carries.
        memberInfo.isRegister = registered;
    }

    /**
     * Takes the member fields of a server reply (login, avatar, profile update) as the member info.
     * A reply without an "id" belongs to the stored mid.
     */
    public void setUserInfo(JSONObject json) {
        // The org.json object is turned into text and parsed by fastjson into a new MemberInfo,
        // which replaces the old one whole, isRegister included.
        memberInfo = JSON.parseObject(json.toString(), MemberInfo.class);
        // Example: with mid 1024, a reply without "id" leaves id at 0, so memberInfo.id becomes
        // 1024.
        if (memberInfo.id <= 0) {
            memberInfo.id = mid;
        }
    }

    public void saveProfile(JSONObject json) {
        setUserInfo(json);
    }

    /**
     * Keeps the own profile (atted, member_info, gotlikes); its member_info becomes the member info.
     */
    public void setUserProfile(com.alibaba.fastjson.JSONObject profile) {
        userProfile = profile;
        // When the profile has no member_info, the current member info is kept.
        MemberInfo member = profile.getObject("member_info", MemberInfo.class);
        if (member != null) {
            memberInfo = member;
        }
    }

    public com.alibaba.fastjson.JSONObject getUserProfile() {
        return userProfile;
    }

    /**
     * The stored member info itself: changes to it are kept by the next save().
     */
    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    /**
     * Checks a typed SMS code against the server's hash_code: md5hex(phone + ":" + code).
     */
    public boolean matchCredentials(String hashCode, String phone, String code) {
        // Example: phone "555" and code "1234" hash the text "555:1234". The result is compared
        // with equals, so letter case must match hashCode exactly.
        return CryptoUtils.hash(phone + ":" + code).equals(hashCode);
    }

    private SharedPreferences.Editor write() {
        // Every field goes into one editor, so apply or commit stores them together. putString
        // with null removes the key, so a null profile deletes its stored text.
        return preferences.edit()
                .putLong(KEY_MID, mid)
                .putLong(KEY_USER_ID, userId)
                .putString(KEY_TOKEN, token)
                .putString(KEY_PASSWORD, password)
                .putBoolean(KEY_LOGGED_IN, loggedIn)
                .putBoolean(KEY_GUEST, guest)
                .putString(KEY_MEMBER_INFO, JSON.toJSONString(memberInfo))
                .putString(KEY_USER_PROFILE, userProfile == null ? null : userProfile.toJSONString());
    }

    public void save() {
        // apply updates the in-memory preferences at once and writes the file in the background;
        // commit in the next method blocks until the file is written.
        write().apply();
    }

    public void commit() {
        write().commit();
    }

    /**
     * Writes the fields after a change made outside AccountManager (third-party login).
     */
    public void notifyChanged() {
        save();
    }

    /**
     * Drops the session: the token and the login state. The account stays (mid, password, guest flag,
     * member info), so AccountManager.restoreSession can sign in again with the stored password.
     */
    public void clear() {
        token = "";
        loggedIn = false;
        // Only the token and the flag are written. Other in-memory changes not yet saved stay
        // unsaved.
        preferences.edit().remove(KEY_TOKEN).putBoolean(KEY_LOGGED_IN, false).commit();
    }

    /**
     * Logout: drops the whole account.
     */
    public void clearAccount() {
        mid = 0;
        userId = 0;
        token = "";
        password = "";
        loggedIn = false;
        guest = true;
        memberInfo = new MemberInfo();
        userProfile = null;
        // Removes every key, so the next load gets the defaults, which match the fields set above.
        preferences.edit().clear().commit();
    }
}
