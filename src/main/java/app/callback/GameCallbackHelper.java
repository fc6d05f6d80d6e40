/*
 * Turns SDK and platform events into keyed parameter maps and hands each one, under a numeric
 * string id, to a dispatcher that a subclass supplies. getInstance builds the single subclass
 * instance on first use, picking it from the app type that UserApp reports. It also stores that
 * type in a shared static field, which log and onLoginCallback read. Nearly every event method
 * follows the same steps: build a log line, build a HashMap, then call dispatchCallback.
 * Order-style lists go through dispatchListCallback instead. Subclasses supply both dispatch
 * methods and the state and query hooks declared abstract here.
 */
package app.callback;

import com.common.common.AppLifecycleListener;
import com.common.common.AppType;
import com.common.common.UserApp;
import com.common.common.utils.AppLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 回调状态码对应SDK接口名称和序号
 */
public abstract class GameCallbackHelper implements AppLifecycleListener {
    /**
     * Fixed tag passed to AppLogger, so every line this class logs is grouped under one tag.
     */
    private static String logTag = "COM-GameCallbackHelper";
    /**
     * Shared by all instances and rewritten on every getInstance call. log prefixes each message
     * with it, and onLoginCallback branches on it, so both show "Undefined" behaviour until
     * getInstance has run once.
     */
    private static String appType = "Undefined";

    /**
     * Volatile so that a thread reading instance outside the lock sees a fully constructed object,
     * which the double-checked locking in getInstance depends on.
     */
    protected static volatile GameCallbackHelper instance;

    /**
     * Protected so that getInstance, and subclasses calling super, are the only ways an instance
     * comes into being.
     */
    protected GameCallbackHelper() {
    }

    /**
     * Refreshes appType on every call but picks the subclass only when instance is still null. If
     * the first call sees C_GAME_APP, a CGameCallbackHelper is kept for the life of the class,
     * even if later calls report another type; only the log prefix and the login code mapping
     * follow the newer value.
     */
    public static GameCallbackHelper getInstance() {
        appType = UserApp.getAppType();
        // The first null check skips the lock once the instance exists. The second check inside
        // the lock stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (GameCallbackHelper.class) {
                if (instance == null) {
                    // Only C_GAME_APP gets CGameCallbackHelper; every other type, including
                    // "Undefined", falls through to DefaultCallbackHelper.
                    if (AppType.C_GAME_APP.equals(appType)) {
                        instance = new CGameCallbackHelper();
                    } else {
                        instance = new DefaultCallbackHelper();
                    }
                }
            }
        }
        return instance;
    }


    /**
     * 上报平台支付结果
     *
     * @param ordrID     CP订单
     * @param ordrStatus 平台订单状态
     * @param resMsg     平台SDK返回消息
     * @param platOrdrID 平台订单ID
     * @param finishDate 完成时间
     * @param receipt    平台SDK返回凭证
     */
    public void trackPlatPayResult(String ordrID, String ordrStatus, String resMsg, String platOrdrID, long finishDate, String receipt) {
        // The log line includes the receipt and every other field in full, so anything the
        // platform puts in the receipt reaches the debug log.
        String msg = "trackPlatPayResultToServer(33)---ordrID:" + ordrID + ",orderStatus:" + ordrStatus + ",resMsg:" + resMsg + ",platOrderID:" + platOrdrID +
                ",finishDate:" + finishDate + ",receipt:" + receipt;
        log(msg);
        // Capacity 8 holds the six entries without a resize, because HashMap's threshold is 8 ×
        // 0.75 = 6.
        HashMap<String, Object> map = new HashMap<String, Object>(8);
        map.put("ordrID", ordrID);
        map.put("ordrStatus", ordrStatus);
        map.put("resMsg", resMsg);
        // The key is spelled platOrderID although the parameter is platOrdrID; listeners must read
        // "platOrderID".
        map.put("platOrderID", platOrdrID);
        // The long is autoboxed, so listeners get a Long value rather than an Integer.
        map.put("finishDate", finishDate);
        map.put("receipt", receipt);
        // Sent under id "33", the same number quoted in the log message above, as with the other
        // methods here.
        dispatchCallback("33", map);
    }

    /**
     * 在线国家码结果回调
     *
     * @param isoCountryCode 在线国家码
     */
    public void onOnlineIsoCountryCode(String isoCountryCode) {
        String msg = "OnlineIsoCountryCodeCallback(61)---result:" + isoCountryCode;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The country code is stored under the generic key "result", not under a key named after
        // the code.
        map.put("result", isoCountryCode);
        dispatchCallback("61", map);
    }

    /**
     * 兑换码获取结果回调
     *
     * @param code   兑换码
     * @param result 结果
     */
    public void onRedeemGetCode(String code, String result) {
        String msg = "redeemGetCodeCallback(56)---code:" + code + ",msg:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        // The result string goes under "msg", the same key shape that the other redeem and
        // exchange callbacks (53 to 58) use.
        map.put("msg", result);
        dispatchCallback("56", map);
    }

    public void onGameServiceGetUserInfo(int code, String userInfo) {
        String msg = "gameServiceGetUserInfoCallback(38)---code:" + code + ",userInfo:" + userInfo;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        // The int code is boxed to Integer; userInfo is passed on as the raw string without
        // parsing.
        map.put("code", code);
        map.put("userInfo", userInfo);
        dispatchCallback("38", map);
    }

    /**
     * 查询账号注销状态回调
     *
     * @param status 账号注销状态
     */
    public void onCancelAccountStatus(int code, int status, String expireDate) {
        String msg = "getCancelAccountStatusCallback(15)---code:" + code + ",status:" + status + ",result:" + expireDate;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("status", status);
        // expireDate is sent under "result", while code and status keep their own names.
        map.put("result", expireDate);
        dispatchCallback("15", map);
    }

    /**
     * 广告ECPM回调
     *
     * @param adzType 广告类型
     * @param ecpm    ECPM值
     */
    public void onAdEcpm(int adzType, double ecpm){
        String msg = "adECPMCallBack(69), adzType:" + adzType + " ecpm:" + ecpm;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("adzType", adzType);
        // ecpm is boxed as a Double in the map.
        map.put("ecpm", ecpm);
        dispatchCallback("69", map);
    }

    public void onQuerySendFileToWatchProgress(long progress) {
        // Only the callback name is logged; the progress value reaches the listener but not the
        // log.
        String msg = "querySendFileToWatchProgress(113)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("progress", progress);
        dispatchCallback("113", map);
    }

    public void onClosedOfferWallAds(String adsCode) {
        String msg = "closedOfferWallAdsPageCallback(97)---adsCode:" + adsCode;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("adsCode", adsCode);
        dispatchCallback("97", map);
    }

    /**
     * JSON字符串转Map
     */
    protected Map<String, Object> parseJsonToMap(String pMsg) {

        // A new map is built on each call and returned even on failure, so callers never get null
        // back.
        Map<String, Object> map = new HashMap<>();

        // A null or empty string skips parsing and yields an empty map.
        if (pMsg != null && !pMsg.isEmpty()) {

            try {
                // Malformed JSON makes this constructor throw. The exception is caught below, so
                // the caller gets an empty map instead of an error.
                JSONObject object = new JSONObject(pMsg);

                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // opt returns the raw org.json value. A nested object or array stays a
                    // JSONObject or JSONArray rather than becoming a Map or List, and a JSON null
                    // becomes JSONObject.NULL, not Java null.
                    Object value = object.opt(key);

                    // Keys come from a JSON object and so are unique; iteration order follows
                    // org.json, not the source text.
                    map.put(key, value);
                }
            } catch (Exception e) {
                // The failure is only printed, and the keys read so far (none, if parsing failed)
                // are returned.
                e.printStackTrace();
            }

        }

        return map;
    }

    /**
     * 当前实名认证结果回调
     *
     * @param type 认证结果
     */
    public void onCheckCertificationed(int type) {
        String msg = "checkCertificationedCallback(22)---result:" + type;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The int argument is sent under "result", matching onNeedCertification (20) and
        // onCertification (21).
        map.put("result", type);
        dispatchCallback("22", map);
    }

    /**
     * 平台返回订阅信息回调
     */
    public void onGetSubscriptionResult(String pProductID, int iStatue, String expiresDate) {
        String msg = "getSubscriptionResultCallBack(29), pProductID:" + pProductID + ",iStatue:" + iStatue + ",expiresDate:" + expiresDate;
        log(msg);

        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("pProductID", pProductID);
        // The key keeps the spelling iStatue, so listeners must read it under that exact name.
        map.put("iStatue", iStatue);
        map.put("expiresDate", expiresDate);
        dispatchCallback("29", map);
    }

    /**
     * 视频播放回调
     */
    public void onVideoPlay(int videoFlag, int iResult) {
        // Shares id "67" with onVideoPlayFull, but this map has no "actionTime" entry, so a
        // listener on 67 must handle it missing.
        String msg = "视频播放回调(67), videoFlag:" + videoFlag + ",result:" + iResult;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("videoFlag", videoFlag);
        map.put("result", iResult);
        dispatchCallback("67", map);
    }

    /**
     * 登录后获取平台保存的用户数据的回调
     */
    public void onLoginGetUserData(int code, String key, String info) {
        String msg = "loginGetUserDataCallback(14), code:" + code + ",key:" + key + ",info:" + info;
        log(msg);
        // code, key and info are sent under their parameter names; compare
        // onLoginGetUserDataWithUserId, which sends the same fields plus userId under id "52".
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("code", code);
        map.put("key", key);
        map.put("info", info);
        dispatchCallback("14", map);
    }

    /**
     * 广告点击回调
     */
    public void onAdsClick(int i) {
        String msg = "onAdsClick(71)---adzType: " + i;
        log(msg);
        HashMap<String, Object> map = new HashMap<>(2);
        // The single int is labelled adzType, the same key that onAdEcpm uses for the ad type.
        map.put("adzType", i);
        dispatchCallback("71", map);
    }

    /**
     * 设置激励视频按钮状态的回调
     */
    public void onRewardVideoButtonStatus(int i) {
        String msg = "设置激励视频按钮状态(66), status:" + i;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // Capacity 2 holds one entry without resizing (threshold 2 × 0.75 = 1.5).
        map.put("status", i);
        dispatchCallback("66", map);
    }

    public void onAppEnterForeground() {
        String msg = "onAppEnterForeground(87)";
        log(msg);
        // Passes null instead of a map. Any dispatchCallback implementation must accept a null
        // param for ids 87, 88, 93 and 102.
        dispatchCallback("87", null);
    }

    /**
     * 第三方敏感信息查询回调
     *
     * @param result 结果
     */
    public void onCheckThirdSensitiveInfo(String result) {
        String msg = "checkThirdSensitiveInfoCallback(60)---result:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("result", result);
        dispatchCallback("60", map);
    }

    /**
     * 注销账号回调
     */
    public void onCancelAccount(int type,int i,String s) {

        // The log labels the arguments code, status and result, and the map uses the same names
        // for type, i and s.
        String msg = "cancelAccountCallback(16)---code:" + type + ",status:" + i + ",result:"+s;
        log(msg);
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("code", type);
        map.put("status", i);
        map.put("result", s);
        dispatchCallback("16", map);
    }

    public void onLoginGetUserInfo(String userInfo) {
        String msg = "loginGetUserInfoCallback(17)---userInfo:" + userInfo;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("userInfo", userInfo);
        dispatchCallback("17", map);
    }

    public void onReceiveFileFromWatch(String s) {
        // The file path is sent under "filePath" but left out of the log line.
        String msg = "receiveFileFromWatchCallBack(109)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("filePath", s);
        dispatchCallback("109", map);
    }

    /**
     * 从第三方收到的失败订单列表
     *
     * @param list 失败订单列表
     */
    public void onGetFailedOrdersByPlat(List<Map<String, String>> list) {
        String msg = "getFailedOrdersByPlatCallback(27)";
        log(msg);
        // Lists skip HashMap building and are forwarded as given, so the subclass receives the
        // caller's own list object.
        dispatchListCallback("27", list);
    }

    /**
     * 上报排行榜的回调
     */
    public void onRanklistAddRankData(int code, String s) {
        String msg = "ranklistAddRankDataCallback(35), code:" + code + ",result:" + s;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        // code and result form the shared shape of the four ranklist callbacks, ids 34 to 37.
        map.put("code", code);
        map.put("result", s);
        dispatchCallback("35", map);
    }

    public void onInitWatchConnect(int state) {
        String msg = "initWatchConnect(107)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("state", state);
        dispatchCallback("107", map);
    }


    public void onVideoPlayTime(int videoFlag, long actionTime) {
        // Reports a timed video event as a full video callback with result fixed at 0. Example:
        // onVideoPlayTime(3, 1200) dispatches id "67" with videoFlag 3, result 0 and actionTime
        // 1200.
        onVideoPlayFull(videoFlag, 0, actionTime);
    }

    public void onSendMessageToWatchSendResult(int code) {
        String msg = "sendMessageToWatchSendResultCallBack(111)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("code", code);
        dispatchCallback("111", map);
    }

    /**
     * Abstract hooks the selected subclass must implement; nothing in this class calls them, so
     * their meaning lives entirely in the subclasses.
     */
    public abstract int getInitState();

    public abstract int getCodeStatus(int status);

    public abstract int getLoginState();

    public abstract int handleRequestResult(int cpCode, String result);

    public abstract void notifyPayStatus(String productID, String key);

    public abstract boolean isSupported();

    public abstract void setUserId(String buzId);

    public abstract void setState(int state);

    /**
     * 日志打印
     *
     * @param msg 日志内容
     */
    protected void log(String msg) {
        // Reads appType at call time, so the prefix is whatever the most recent getInstance call
        // stored.
        AppLogger.debug(logTag, appType + " " + msg);
    }

    public void onFeedbackOver(String tag) {
        String msg = "feedbackOverCallback(92) tag:" + tag;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The caller's tag is echoed back under "tag", so the listener can tell which feedback
        // session ended.
        map.put("tag", tag);
        dispatchCallback("92", map);
    }

    public void onScreenSizeChanged(int width, int height) {
        String msg = "notifyScreenSizeChanged(86)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        // Width and height are sent, but the log line names only the callback.
        map.put("width", width);
        map.put("height", height);
        dispatchCallback("86", map);
    }

    public void onSendFileToWatchSendResult(int code) {
        String msg = "sendFileToWatchSendResultCallBack(112)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("code", code);
        dispatchCallback("112", map);
    }

    public void onServerLoginResult(int code, String serverCode) {
        String msg = "serverLoginResultCallBack(1)---type:" + code + " serverCode:" + serverCode;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        // The code is stored under "type", not "code", matching the word used in the log line.
        map.put("type", code);
        map.put("serverCode", serverCode);
        dispatchCallback("1", map);
    }

    public void onPhotoPath(String path) {
        String msg = "图片相册和拍照获取成功的回调(43), path:" + path;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // Capacity 2 is enough for the single path entry.
        map.put("path", path);
        dispatchCallback("43", map);
    }

    public void onPhotoResult(int type, int result) {
        String msg = "图片相册和拍照获取成功的回调(39), type:" + type + "result:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        // Same photo feature as ids 43 and 44, but under id "39", with type and result as ints.
        map.put("type", type);
        map.put("result", result);
        dispatchCallback("39", map);
    }

    /**
     * state is a String here, unlike the int states of the other callbacks.
     */
    public void onServerNoUiLogin(String state, String serverCode) {
        String msg = "serverNoUiLoginCallBack(2) -- state:" + state + " serverCode:" + serverCode;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("state", state);
        map.put("serverCode", serverCode);
        dispatchCallback("2", map);
    }

    public void onPhotoPermission(boolean b) {
        String msg = "图片相册和拍照获取成功的回调(44), permission:" + b;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The boolean is boxed to Boolean under "permission".
        map.put("permission", b);
        dispatchCallback("44", map);
    }

    public void onLoginCallback(int code, String userInfo) {
        String msg = "loginCallback(11) 游戏登入回调, code:" + code + ",userInfo:" + userInfo;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);

        // Unity and Godot apps get the code unchanged. Every other type, including "Undefined"
        // before getInstance has run, has -1 rewritten to 0. Example: code -1 arrives as -1 for a
        // U3D app but as 0 for any other, while code 2 arrives as 2 in both cases.
        if (AppType.U3D_GAME_APP.equals(appType)
                || AppType.GO_DOT_GAME_APP.equals(appType)) {
            map.put("code", code);
        } else {
            // 其他类型的应用把 -1 当作 0 回传
            map.put("code", code == -1 ? 0 : code);
        }

        map.put("userInfo", userInfo);
        dispatchCallback("11", map);
    }

    public void onUattCallBack(String value) {
        String msg = "uattCallBack(106)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        // The code is always 1 whatever value arrives, so listeners cannot learn of a failure from
        // this field.
        map.put("code", 1);
        map.put("value", value);
        dispatchCallback("106", map);
    }

    /**
     * 升级版本状态回调
     *
     * @param status       升级状态
     * @param showCloseBtn 是否显示关闭按钮
     */
    public void onUpgradeState(int status, int showCloseBtn) {
        // The map key is "state" although the parameter is status.
        String msg = "upgradeStateCallback(126), state:" + status + " showCloseBtn:" + showCloseBtn;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("state", status);
        map.put("showCloseBtn", showCloseBtn);
        dispatchCallback("126", map);
    }

    /**
     * 查询玩家自己的排行榜的回调
     */
    public void onRanklistQueryRank(int code, String s) {
        String msg = "ranklistQueryRankCallback(34), code:" + code + ",result:" + s;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("result", s);
        dispatchCallback("34", map);
    }

    /**
     * 上传存档到云端
     */
    public void onUploadCloudArchive(int code, String msg, String strKey) {
        // The local is named mgs because msg is already the parameter that goes into the map under
        // "msg".
        String mgs = "uploadCloudArchiveCallback(49)";
        log(mgs);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("msg", msg);
        // Upload and pull use the singular key "key", but onDeleteCloudArchive uses "keys" for the
        // same kind of argument.
        map.put("key", strKey);
        dispatchCallback("49", map);
    }

    /**
     * Google 资源下载失败
     */
    public void onDownloadGoogleAssetFail(String strModuleName, int iErrorCode) {
        String msg = "downloadGoogleAssetFailCallBack(78)";
        log(msg);
        // Default capacity; the two entries fit either way.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("moduleName", strModuleName);
        map.put("errorCode", iErrorCode);
        dispatchCallback("78", map);
    }

    /**
     * 兑换码结果回调
     *
     * @param code   兑换码
     * @param result 结果
     */
    public void onRedeemOffCode(String code, String result) {
        String msg = "redeemOffCodeCallback(58)---code:" + code + ",msg:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("msg", result);
        dispatchCallback("58", map);
    }

    /**
     * 返回从第三方恢复静态属性的结果
     *
     * @param ordlist 静态属性列表
     */
    public void onStartRestoreStatic(List<Map<String, String>> ordlist) {
        String msg = "startRestoreStaticCallback(26)";
        log(msg);
        // Forwarded unchanged to dispatchListCallback under "26"; a null list is passed straight
        // through to the subclass.
        dispatchListCallback("26", ordlist);
    }

    /**
     * 获取退款商品的回调
     *
     * @param productslist 商品列表
     */
    public void onGetRefundProduct(List<Map<String, String>> productslist) {
        String msg = "getRefundProductCallback(30)";
        log(msg);
        dispatchListCallback("30", productslist);
    }

    /**
     * 删除云端存档
     */
    public void onDeleteCloudArchive(int code, String msg, String strKey) {
        String mgs = "deleteCloudArchiveCallback(51)";
        log(mgs);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("msg", msg);
        // The key is plural "keys" here, unlike "key" in the upload and pull callbacks.
        map.put("keys", strKey);
        dispatchCallback("51", map);
    }

    /**
     * app切换到后台的通知
     */
    public void onAppEnterBackground() {
        String msg = "onAppEnterBackground(88)";
        log(msg);
        // Like the foreground notice, sends null rather than an empty map.
        dispatchCallback("88", null);
    }

    /**
     * 查询排行榜上排名列表的回调
     */
    public void onRanklistQueryRankList(int code, String s) {
        String msg = "ranklistQueryRankListCallback(37), code:" + code + ",result:" + s;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("result", s);
        dispatchCallback("37", map);
    }

    /**
     * 兑换码查询结果回调
     *
     * @param code   兑换码
     * @param result 结果
     */
    public void onRedeemGetAllInfo(String code, String result) {
        String msg = "redeemGetAllInfoCallback(55)---code:" + code + ",msg:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("msg", result);
        dispatchCallback("55", map);
    }

    /**
     * 手表消息连接状态回调
     *
     * @param state 连接状态
     */
    public void onReceiveMessageConnectState(int state) {
        String msg = "receiveMessageConnectStateCallBack(110)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The connection state int is passed through as is; its meaning is not interpreted here.
        map.put("state", state);
        dispatchCallback("110", map);
    }

    public void onReceiveMessageFromWatch(String message) {
        String msg = "receiveMessageFromWatchCallBack(108)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The watch message goes under "msg" and is left out of the log line.
        map.put("msg", message);
        dispatchCallback("108", map);
    }

    public void onCancelFileToWatchCancelResult(int code) {
        String msg = "cancelFileToWatchCancelResultCallBack(114)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("code", code);
        dispatchCallback("114", map);
    }

    public void onExternalPurchaseSuccess(String orderID, String errorMsg) {
        String msg = "onExternalPurchaseSuccessCallBack(117)";
        log(msg);

        // The error text travels alongside the order id even on this success callback, so
        // listeners can inspect both fields.
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("orderID", orderID);
        map.put("errorMsg", errorMsg);
        dispatchCallback("117", map);
    }

    /**
     * 修复订单完成后查询在第三方的结果
     *
     * @param ordlist 订单的列表
     */
    public void onGetFixOrdersByPlat(List<Map<String, String>> ordlist) {
        String msg = "getFixOrdersByPlatCallback(28)";
        log(msg);
        // Like the other list callbacks, this skips the map and hands the list over unchanged.
        dispatchListCallback("28", ordlist);
    }

    public void onShowGDPRInApp(int requestType, int code, String msg) {
        // The local is named message because msg is the parameter that is sent.
        String message = "showGDPRInAppCallback(96)---requestType:" + requestType + ",code:" + code + ",msg:" + msg;
        log(message);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("requestType", requestType);
        map.put("code", code);
        map.put("msg", msg);
        dispatchCallback("96", map);
    }

    public void onSetGameAdsConfig(HashMap<String, Object> config) {
        String msg = " setGameAdsConfig(72) gameAdsConfig " + config;
        log(msg);
        // The caller's map is dispatched as is, not copied, so the caller and the subclass share
        // the same object.
        dispatchCallback("72", config);
    }

    /**
     * 查询排行榜上用户自己排名信息列表的回调
     */
    public void onRanklistQueryUserRankList(int code, String s) {
        String msg = "ranklistQueryUserRankListCallback(36), code:" + code + ",result:" + s;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("result", s);
        dispatchCallback("36", map);
    }

    public void onBackKeyBoard() {
        String msg = "backKeyBoard(102)";
        log(msg);
        // Null param, like the other payload-free notices.
        dispatchCallback("102", null);
    }

    /**
     * Google 资源下载成功
     */
    public void onDownloadGoogleAssetSuccess(String strModuleName, String strAssetPath) {
        String msg = "downloadGoogleAssetSuccessCallBack(77)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("moduleName", strModuleName);
        // Success sends assetPath, while the fail callback (78) sends errorCode for the same
        // moduleName.
        map.put("assetPath", strAssetPath);
        dispatchCallback("77", map);
    }

    /**
     * 兑换码校验结果回调
     *
     * @param code   兑换码
     * @param result 结果
     */
    public void onRedeemVerifyCode(String code, String result) {
        String msg = "redeemVerifyCodeCallback(57)---code:" + code + ",msg:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("msg", result);
        dispatchCallback("57", map);
    }

    /**
     * 兑换码校验结果回调
     */
    public void onExchangeCodeVerify(String code, String result) {
        String msg = "exchangeCodeVerifyCallback(53)---code:" + code + ",msg:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("msg", result);
        dispatchCallback("53", map);
    }

    /**
     * 兑换码确认结果回调
     */
    public void onExchangeCodeConfirm(String code, String result) {
        String msg = "exchangeCodeConfirmCallback(54)---code:" + code + ",msg:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("msg", result);
        dispatchCallback("54", map);
    }

    /**
     * 拉取云端存档回调
     *
     * @param code  错误码
     * @param msg   错误信息
     * @param key   Key值
     * @param value 存档内容
     */
    public void onPullCloudArchive(int code, String msg, String key, String value) {
        String mgs = "pullCloudArchiveCallback(50)";
        log(mgs);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("msg", msg);
        map.put("key", key);
        // Four entries exceed the capacity-4 threshold of 3, so this map resizes once, which costs
        // time but changes no content.
        map.put("value", value);
        dispatchCallback("50", map);
    }

    /**
     * 视频播放回调
     */
    public void onVideoPlayFull(int videoFlag, int iResult, long actionTime) {
        String msg = "视频播放回调(67), videoFlag:" + videoFlag + ",result:" + iResult;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("videoFlag", videoFlag);
        map.put("result", iResult);
        // Unlike onVideoPlay, this always includes actionTime, so listeners on "67" get three keys
        // from this path.
        map.put("actionTime", actionTime);
        dispatchCallback("67", map);
    }

    /**
     * 获取二维码的回调
     */
    public void onQrCodePath(String path) {
        String msg = "获取二维码的回调(42), path:" + path;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("path", path);
        dispatchCallback("42", map);
    }

    /**
     * 获取地理位置的回调
     */
    public void onLocation(int code, String country, String state, String city, String subLocality,
                           double latitude, double longitude) {
        String msg = "locationCallback(63), code:" + code + ",country:" + country + ",state:" + state
                + ",city:" + city + ",subLocality:" + subLocality + ",lat:" + latitude + ",lng:" + longitude;
        log(msg);
        // Capacity 16 leaves room for the seven location fields without resizing (threshold 12).
        HashMap<String, Object> map = new HashMap<String, Object>(16);
        map.put("code", code);
        map.put("country", country);
        map.put("state", state);
        map.put("city", city);
        map.put("subLocality", subLocality);
        // Latitude and longitude go out under the short keys "lat" and "lng" as Double values.
        map.put("lat", latitude);
        map.put("lng", longitude);
        dispatchCallback("63", map);
    }

    /**
     * 是否需要实名认证的回调
     */
    @Deprecated
    public void onNeedCertification(int type) {
        String msg = "needCertificationCallback(20)---result:" + type;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("result", type);
        dispatchCallback("20", map);
    }

    /**
     * 查询是否位于EEA或未知地区的回调
     *
     * @param state 查询结果
     */
    public void onRequestLocationInEeaOrUnknown(boolean state) {
        String msg = "isRequestLocationInEeaOrUnknownCallback(91)，result：" + state;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The boolean result is sent as Boolean under "result".
        map.put("result", state);
        dispatchCallback("91", map);
    }

    /**
     * 使用推广渠道分享成功的回调
     *
     * @param type 分享平台类型
     */
    public void onAfterShareApp(int type) {
        String msg = "afterShareApp(84)，platType：" + type;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The share platform type goes out under "platType".
        map.put("platType", type);
        dispatchCallback("84", map);
    }

    /**
     * sid is the numeric id also quoted in each log message. Implementations must accept a null
     * param, and some ids carry two map shapes: "67" comes from onVideoPlay and onVideoPlayFull,
     * "50" from onPullCloudArchive and onPullCloudArchiveBatch.
     */
    protected abstract void dispatchCallback(String sid, HashMap<String, Object> param);

    /**
     * Receives the lists handed to the list callbacks (26, 27, 28, 30, 31) without any copying or
     * wrapping.
     */
    protected abstract void dispatchListCallback(String sid, List<Map<String, String>> param);

    /**
     * 在线参数加载状态回调
     *
     * @param msg 加载状态
     */
    public void onOnlineParamLoadState(int msg) {
        String mes = "onlineParamLoadStateCallBack(83)，code：" + msg;
        log(mes);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The int parameter named msg is sent under the key "code".
        map.put("code", msg);
        dispatchCallback("83", map);


    }

    /**
     * gameAdsConfig is only written to the log; the dispatched map carries just adzCode and
     * revenue.
     */
    public void onAdValue(String adzCode, double revenue, HashMap<String, Object> gameAdsConfig){
        String msg = "adValueCallBack(68), adzCode:" + adzCode + " revenue:" + revenue + " gameParam:" + gameAdsConfig;
        log(msg);
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("adzCode", adzCode);
        map.put("revenue", revenue);
        dispatchCallback("68", map);
    }

    public void onShowInterstitialResult(int result) {
        String msg = "插屏广告展示回调 showInterstitialResultCallback(64)---result:" + result;
        log(msg);

        HashMap<String, Object> map = new HashMap<>(4);
        map.put("result", result);
        // The time is taken here at dispatch, in epoch milliseconds, unlike onVideoPlayFull, where
        // the caller supplies actionTime.
        map.put("actionTime", System.currentTimeMillis());
        dispatchCallback("64", map);
    }

    public void onShowInterstitialClose() {
        String msg = "插屏广告关闭回调 showInterstitialCloseCallback(65)";
        log(msg);
        // Sends an empty map instead of null, so a listener on "65" always gets a non-null param.
        dispatchCallback("65", new HashMap<String, Object>(2));
    }

    public void onRequestGameOverBigAds(int result) {
        String msg = "requestGameOverBigAdsCallback(70),result:" + result;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        map.put("result", result);
        dispatchCallback("70", map);
    }

    public void onOfferWallAdsReward(String adsCode, int reward) {
        String msg = "offerWallAdsRewardCallback(98)---adsCode:" + adsCode + ",reward:" + reward;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("adsCode", adsCode);
        // reward is an int, boxed to Integer.
        map.put("reward", reward);
        dispatchCallback("98", map);
    }

    public void onGameServiceSignIn(int code, String message) {
        String msg = "gameServiceSignInCallback(118)---code:" + code + "-" + "--message:" + message;
        log(msg);
        // Default capacity; code and message are the only two entries.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        map.put("message", message);
        dispatchCallback("118", map);
    }

    public void onRequestRecordAudioPermission(boolean success) {
        String msg = "requestRecordAudioPermissionCallback(119), success:" + success;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The boolean is labelled "result", not "success".
        map.put("result", success);
        dispatchCallback("119", map);
    }

    public void onCopy2SystemDCIM(int code) {
        String msg = "copy2SystemDCIMCallback(40)---status:" + code;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The code is sent under "status", matching the log label.
        map.put("status", code);
        dispatchCallback("40", map);
    }

    public void onCertification(int code) {
        String msg = "certificationCallback(21)---result:" + code;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // Sent under "result", the same key as the other certification callbacks, 20 and 22.
        map.put("result", code);
        dispatchCallback("21", map);
    }

    public void onDownloadGoogleAssetSchedule(String strModuleName, long lTotalSize, long lPackSize) {
        String msg = "downloadGoogleAssetScheduleCallBack(76)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("moduleName", strModuleName);
        map.put("totalSize", lTotalSize);
        // lPackSize is sent as "downloadSize", so listeners can compute progress as downloadSize /
        // totalSize; both are boxed Long values.
        map.put("downloadSize", lPackSize);
        dispatchCallback("76", map);
    }

    public void onSetWallpaperForResult(boolean flag) {
        String msg = "setWallpaperForResult(95)---result:" + flag;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The wallpaper outcome is a Boolean under "result".
        map.put("result", flag);
        dispatchCallback("95", map);
    }

    /**
     * 解压回调
     *
     * @param code 结果码
     * @param info 解压信息
     * @param mark 标记
     */
    public void onUnZipPathToPath(int code, String info, String mark) {
        // Only the mark is logged; code and info reach the listener only through the map.
        String msg = "unZipPathToPathCallback(90), mark: " + mark;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("code", code);
        map.put("info", info);
        map.put("mark", mark);
        dispatchCallback("90", map);
    }

    /**
     * 位置归因信息回调
     *
     * @param type     状态
     * @param mapValue 信息，为空时回传空字符串
     */
    public void onLocAttInfo(int type, String mapValue) {
        String msg = "locAttInfoCallBack(130)";
        log(msg);
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("state", type);
        // A null mapValue becomes "", so listeners never see null under "info".
        map.put("info", mapValue == null ? "" : mapValue);
        dispatchCallback("130", map);
    }

    /**
     * 邀请短链回调
     *
     * @param strActID 活动id
     * @param shortURL 短链
     */
    public void onAfInviteShortLink(String strActID, String shortURL) {
        String msg = "afInviteShortLinkCallback(129), activityId:" + strActID + " url:" + shortURL;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        // Both fields are defaulted to "" when null, so the map always holds two non-null strings.
        map.put("activityId", strActID == null ? "" : strActID);
        map.put("url", shortURL == null ? "" : shortURL);
        dispatchCallback("129", map);
    }

    // IP定位查询回调
    public void onLocationByIp(String code, String value) {
        String msg = "locationByIpCallback(62)---code:" + code + ",msg:" + value;
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        // The code is a String here, unlike the int codes of most other callbacks.
        map.put("code", code);
        map.put("msg", value);
        dispatchCallback("62", map);
    }

    public void onServerFileSelector(String path) {
        String msg = "serverFileSelectorCallBack(81)";
        log(msg);
        HashMap<String, Object> map = new HashMap<String, Object>(2);
        // The selected path goes out under "path" and is left out of the log line.
        map.put("path", path);
        dispatchCallback("81", map);
    }

    public void onLoginUploadUserData(int code, String msg) {
        String mgs = "loginUploadUserDataCallback(13), code:" + code + ",key:" + msg;
        log(mgs);
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("code", code);
        // The msg argument is sent under "key", matching the log label.
        map.put("key", msg);
        dispatchCallback("13", map);
    }

    public void onLoginAppServer(int code, String result) {
        String mgs = "loginAppServerCallback(12), code:" + code + ",userInfo:" + result;
        log(mgs);
        HashMap<String, Object> map = new HashMap<>(4);
        map.put("code", code);
        // The server result goes under "userInfo", the same key onLoginCallback uses.
        map.put("userInfo", result);
        dispatchCallback("12", map);
    }

    public void onLoginGetUserDataWithUserId(int code, String userId, String key, String info) {
        String mgs = "loginGetUserDataCallback(52), code:" + code + ",userId:" + userId + ",key:" + key + ",info:" + info;
        log(mgs);
        // Capacity 8 holds the four entries without a resize.
        HashMap<String, Object> map = new HashMap<>(8);
        map.put("code", code);
        map.put("userId", userId);
        map.put("key", key);
        map.put("info", info);
        dispatchCallback("52", map);
    }

    public void onPullCloudArchiveBatch(int code, String msg, String keys, String valueJson, String mark) {
        // Uses id "50", the same as the single-key pull, so listeners tell the two apart by the
        // "keys" and "mark" entries.
        String mgs = "pullCloudArchiveBatchCallback(50)";
        log(mgs);
        HashMap<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("msg", msg);
        map.put("keys", keys);
        // "value" holds the parsed map, and "valueJson" below keeps the raw text. Invalid or empty
        // JSON gives an empty map while the raw string still goes through.
        map.put("value", parseJsonToMap(valueJson));
        map.put("valueJson", valueJson);
        map.put("mark", mark);
        dispatchCallback("50", map);
    }

    public abstract void release();

    /**
     * Left to the subclass; nothing in this class calls it.
     */
    public abstract void reportAdEvent(String adId, int code, String info);

    public void onGameLogUploadSus() {
        String msg = "gameLogUploadSusCallback(93)";
        log(msg);
        // Null param, like the other notices that have no payload.
        dispatchCallback("93", null);
    }

    /**
     * 获取用户付费信息
     *
     * @param ordlist 订单列表
     */
    public void onGetQryGivenGift(List<Map<String, String>> ordlist) {
        String msg = "getQryGivenGiftCallback(31)";
        log(msg);
        // Forwards the list under "31" without any logging of its contents.
        dispatchListCallback("31", ordlist);
    }
}
