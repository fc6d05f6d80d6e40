/*
 * Resolves, persists and caches the app's distribution channel, channel ids and region, using
 * manifest metadata, build constants and SharedPreferencesUtil. A lazily created singleton must
 * receive a Context through init before use, because most readers pass that context to storage,
 * and init also loads debug overrides. getChannel picks a channel from the manifest value in one
 * of three ways: uniformly, as a single entry, or by weight. saveChannel then stores the name,
 * list index and ads-test flag, so later calls return that stored choice. The id getters derive
 * adjusted and raw ids from those stored values, and getRegion matches the device region code
 * against a configured table.
 */
package com.common.common.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import appinfo.AppInfoHelper;
import codec.ConfigKeyProvider;

import com.common.common.AppRuntimeConfig;
import com.common.common.AppType;
import com.common.common.Channel;
import com.common.common.ConstantReader;
import com.common.common.LauncherUtil;
import com.common.common.UserAppHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ChannelUtil {
    /**
     * Volatile so the double-checked creation in getInstance hands a fully built object to other
     * threads.
     */
    private volatile static ChannelUtil instance = null;
    private static final String reservedKeyA = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    private static final String reservedKeyB = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    private static final String reservedKeyC = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    private static final String reservedKeyD = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    //渠道组
    private static   String channelGroupKey = "CHANNEL_GROUP";
    //渠道标识
    private static   String channelKey = "UMENG_CHANNEL";
    /**
     * Key for the secondary channel, used both for the manifest lookup and for the stored copy in
     * getSecondaryChannel; the constructor may replace it.
     */
    private static   String channel2Key = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
    //渠道id
    private static   String channelIdKey = "UMENG_CHANNEL_ID";
    //投放渠道id
    private static   String adChannelIdKey = "UMENG_CHANNEL_AD_ID";
    /**
     * 渠道名
     */
    private String channel;

    /**
     * 缓存的首个渠道名
     */
    private String cachedChannelName;

    /**
     * 缓存的渠道组
     */
    private String cachedGroup;
    /**
     * Debug override set by loadTestChannel; when non-empty, getChannel returns it ahead of any
     * stored or in-memory value.
     */
    private String testChannel;
    private Context context;
    /**
     * String forms of the ids computed by saveChannelIds or read back from storage; they stay null
     * until first requested.
     */
    private String adjustedChannelId;
    private String rawChannelId;
    /**
     * List position of the debug test channel, or -1 when there is none; getChannelId returns it
     * ahead of the stored id.
     */
    private int testChannelIndex = -1;
    /**
     * Debug region override found through a marker file; getRegion returns it first.
     */
    private String testRegion;
    private String cachedRegion;
    private String groupMeta;
    /**
     * Memo for getFriendlyChannel; while it is empty the value is recomputed on each call.
     */
    private String friendlyChannel = "";
    /**
     * Cache for the channel metadata; it is re-read whenever it is empty.
     */
    @Nullable
    private String channelMetaCache = "";
    private String channelMeta2Cache = "";
    private static final Pattern PATTERN = Pattern.compile("");

    /**
     * The four key fields are static, so in SDK mode this swap changes the metadata and storage
     * keys for every later lookup; it runs once because only getInstance creates the object.
     */
    private ChannelUtil() {
        if (AppType.SDK.equals(UserAppHelper.getAppTypeName())) {
            channelKey = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
            channel2Key = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
            channelIdKey = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
            adChannelIdKey = ConfigKeyProvider.decode(new byte[]{}, new byte[]{});
        }

    }

    /**
     * The unsynchronized first check keeps later calls lock-free, and the second check inside the
     * lock stops two threads that both saw null from creating two instances.
     */
    public static ChannelUtil getInstance() {
        if (instance == null) {
            synchronized (ChannelUtil.class) {
                if (instance == null) {
                    instance = new ChannelUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 加载测试渠道相关信息
     */
    private void loadTestChannel(Context context) {
        // Overrides are only looked for when debug logging is on, so other runs never probe the
        // file system.
        if (AppLogger.isDebugEnabled() == false) return;
        String channelTest = getChannelMeta();
        String filePath = AppLogger.logDir;
        // Without a log directory, the marker path falls back to a folder under external storage
        // named from the app name resource.
        if (TextUtils.isEmpty(filePath)) {
            String path = DensityUtils.getResString(AppRuntimeConfig.appConfig.name, context);
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "APP_TOOLS" + File.separator + path + "_" + "CommonTestModel";
        }
        // Only a list containing '|' is scanned; for 'a:30|b:70' the files checked are the base
        // path plus '_a' and '_b', and the first one that exists becomes the test channel, with
        // its list position as the test index.
        if (!TextUtils.isEmpty(channelTest) && channelTest.contains("|")) {
            String[] channelDataArray = channelTest.split("\\|");
            for (int i = 0; i < channelDataArray.length; i++) {
                String[] chanelInfo = channelDataArray[i].split(":");
                String testChannel = chanelInfo[0];
                File file = new File(filePath + "_" + testChannel);
                if (file.exists()) {
                    this.testChannel = testChannel;
                    this.testChannelIndex = i;
                    break;
                }
            }
        }

        // The same marker-file probe runs on the PUBLISH_LOCAL value, which must contain ','; each
        // entry's part after ':' is the region tried, and the first existing file sets testRegion.
        String publishLocal = getPublishLocal();
        if (!TextUtils.isEmpty(publishLocal) && publishLocal.contains(",")) {
            String[] publishLocalArray = publishLocal.split(",");
            for (int i = 0; i < publishLocalArray.length; i++) {
                String[] localInfo = publishLocalArray[i].split(":");
                String testPublishLocal = localInfo[1];
                Log.e("COM-ChannelUtil", "init: " + testPublishLocal);
                File file = new File(filePath + "_" + testPublishLocal);
                if (file.exists()) {
                    this.testRegion = testPublishLocal;
                    return;
                }
            }
        }
    }

    /**
     * 做ads实验时，渠道名末尾的1换成9，否则在末尾加9
     *
     * @param channel 原始渠道名
     * @return 加9的渠道名
     */
    private String markAdsTestChannel(String channel) {
        // With the ads test on, 'ch1' becomes 'ch9' and 'ch2' becomes 'ch29'; with it off, the
        // name is returned unchanged.
        if (LauncherUtil.isAdsABTest()) {
            if (channel.endsWith("1")) {
                channel = channel.substring(0, channel.length() - 1) + "9";
            } else {
                channel = channel + "9";
            }
        }
        return channel;
    }

    /**
     * 计算并保存调整后的渠道ID和原始渠道ID，
     * 渠道ID为0或-1时，广告渠道ID为1则取9，否则取0
     */
    private void saveChannelIds() {
        int channelId = getInstance().getChannelId();
        int adChannelId = getInstance().getAdChannelId();

        // An ad id of -1 means no choice is stored yet, so getChannel runs the selection, which
        // stores fresh ids through saveChannel, and both ids are read again.
        if (adChannelId == -1) {
            getInstance().getChannel();
            channelId = getInstance().getChannelId();
            adChannelId = getInstance().getAdChannelId();
        }

        // Worked values: channel id 0 or -1 with ad id 1 gives 9, and with any other ad id gives
        // 0; channel id 2 gives 2 whatever the ad id is.
        int adjustedId = channelId;
        if (channelId == 0 || channelId == -1) {
            if (adChannelId == 1) {
                adjustedId = 9;
            } else {
                adjustedId = 0;
            }
        }

        //这是做实验用的
        this.adjustedChannelId = "" + adjustedId;
        this.rawChannelId = "" + channelId;
        // Both ints are persisted so that getAdjustedChannelId and getRawChannelId can skip this
        // computation on later launches.
        SharedPreferencesUtil.getInstance().setInt(UserAppHelper.getApplication(), "", adjustedId);
        SharedPreferencesUtil.getInstance().setInt(UserAppHelper.getApplication(), "", channelId);
    }

    /**
     * 获取广告渠道ID
     *
     * @return int
     */
    public int getAdChannelId() {
        // Returns -1 without reading storage unless LauncherUtil reports an install version.
        int channelId = -1;
        if (LauncherUtil.isInstallVersion(context) == false)
            return channelId;

        try {
            channelId = SharedPreferencesUtil.getInstance().getInt(context, adChannelIdKey, -1);
        } catch (Exception e) {
            AppLogger.error("获取渠道ID出错:" + e.getMessage());
            // If reading the stored value as an int throws, it is read again as a string and
            // converted, still defaulting to -1.
            try {
                channelId = ValueUtils.toInt(SharedPreferencesUtil.getInstance().getString(context, adChannelIdKey, "-1"), -1);
            } catch (Exception ee) {
                AppLogger.error("获取渠道ID出错2:" + ee.getMessage());
            }
        }
        return channelId;
    }

    /**
     * 获取渠道标识
     */
    public String getChannel() {

        // Lookup order is the debug test channel, then the in-memory value, then the stored value,
        // and only then a new pick from manifest metadata.
        if (!TextUtils.isEmpty(testChannel)) {
            return testChannel;
        }

        if (channel != null) {
            return channel;
        }

        // A name stored in an earlier run is reused, so a user keeps the same channel across
        // launches.
        channel = SharedPreferencesUtil.getInstance().getString(context, channelKey, "");
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }

        try {
            String channelMeta = getChannelMeta();
            if (TextUtils.isEmpty(channelMeta)) {//manifest中未配置
                AppLogger.warn("COM-ChannelUtil", "");
                // Caching an empty name here makes later calls return it from memory without
                // reading the metadata again.
                channel = "";
                return "";
            } else {
                // Format 'a|b|c' with no weights: one entry is drawn with DensityUtils.randomInt.
                // Only a pick of the first entry gets a coin flip that may mark it as an ads-test
                // channel; any other entry is stored with ad flag -1.
                if (channelMeta.contains("|") && channelMeta.contains(":") == false) {//多渠道，没有比例
                    AppLogger.debug("COM-ChannelUtil", "多渠道。没有比例" + channelMeta);
                    String[] channelArray = channelMeta.split("\\|");
                    int position = DensityUtils.randomInt(0, channelArray.length - 1);
                    String channelName = channelArray[position];
                    int isAdsABTest = 0; //正常
                    if (position == 0) {
                        isAdsABTest = DensityUtils.randomInt(0, 1);
                        if (isAdsABTest == 0) {
                            return saveChannel(channelName, position, isAdsABTest);
                        } else {
                            channelName = markAdsTestChannel(channelName);
                            return saveChannel(channelName, position, isAdsABTest);
                        }
                    } else {
                        return saveChannel(channelName, position, -1);
                    }
                } else if (!channelMeta.contains("|") || !channelMeta.contains(":")) {//单一渠道
                    AppLogger.debug("COM-ChannelUtil", "只有单一渠道：" + channelMeta);
                    String channelName = channelMeta.split(":")[0];
                    int isAdsABTest = DensityUtils.randomInt(0, 1);
                    if (isAdsABTest == 0) {
                        return saveChannel(channelName, -1, isAdsABTest);
                    } else {
                        return saveChannel(markAdsTestChannel(channelName), -1, isAdsABTest);
                    }
                } else {//多渠道且有比例
                    AppLogger.debug("COM-ChannelUtil", "多渠道。有比例：" + channelMeta);
                    // Format 'a:30|b:70': each entry keeps its list index, weight and name, and
                    // the weights are summed; a missing or non-numeric weight throws and ends in
                    // the catch below.
                    List<ChannelRange> chanelWeightList = new ArrayList<ChannelRange>();
                    int sumA = 0;
                    int index = 0;
                    for (String name : channelMeta.split("\\|")) {
                        String channelName = name.split(":")[0];
                        int cWeight = Integer.parseInt(name.split(":")[1]);
                        sumA = sumA + cWeight;
                        ChannelRange channeRange = new ChannelRange(index, cWeight, channelName);
                        chanelWeightList.add(channeRange);
                        index++;
                    }

                    // An all-zero total would leave no usable ranges, so it is rejected and ends
                    // in the empty-channel fallback.
                    if (sumA == 0) {
                        throw new IllegalArgumentException("当前渠道配置有误，请检查渠道比例配置是否都为0");
                    }
                    double randomA = Math.random();
                    AppLogger.debug("COM-ChannelUtil", "渠道随机数：" + randomA);
                    double currentSum = 0;
                    // Each entry covers [previous cumulative/total, cumulative/total], so for
                    // 'a:30|b:70' a gets [0, 0.3] and b gets [0.3, 1.0]. A draw of 0.45 picks b at
                    // index 1, stored with ad flag -1; a draw of 0.2 picks a at index 0, which
                    // then gets the ads-test coin flip.
                    for (int o = 0; o < chanelWeightList.size(); o++) {
                        ChannelRange channeRange = chanelWeightList.get(o);
                        channeRange.setLowerBound(currentSum / (sumA * 1.0));
                        currentSum += channeRange.getWeight();
                        channeRange.setUpperBound(currentSum / (sumA * 1.0));

                        // The currentSum check skips zero-weight entries at the start, whose range
                        // is the single point 0; bounds are inclusive, so a draw exactly on a
                        // boundary goes to the earlier entry.
                        if (currentSum > 0 && randomA >= channeRange.getLowerBound() && randomA <= channeRange.getUpperBound()) {
                            AppLogger.debug("COM-ChannelUtil", "渠道随机数匹配到的区间：" + channeRange.getLowerBound() + "" + channeRange.getUpperBound());
                            int channelIndex = channeRange.getIndex();
                            AppLogger.debug("COM-ChannelUtil", channelIndex + "");
                            String channelName = channeRange.getName();
                            AppLogger.debug("COM-ChannelUtil", "渠道随机数匹配到的渠道：" + channelName);
                            int isAdsABTest = 0; //正常
                            if (channelIndex == 0) {
                                isAdsABTest = DensityUtils.randomInt(0, 1);
                                if (isAdsABTest == 0) {
                                    return saveChannel(channelName, channelIndex, isAdsABTest);//正常
                                } else {
                                    channelName = markAdsTestChannel(channelName);
                                    return saveChannel(channelName, channelIndex, isAdsABTest);
                                }
                            } else {
                                return saveChannel(channelName, channelIndex, -1);
                            }

                        }

                    }
                }
            }
        } catch (Exception e) {
            // Any parse or configuration failure is logged and reported through ErrorReporter,
            // then the method falls through to cache and return an empty channel.
            AppLogger.debug("COM-ChannelUtil", "渠道读取异常：" + e.getMessage());
            ErrorReporter.getInstance().report(this.context, "渠道读取异常:" + e.getMessage(), true);
        }
        channel = "";
        return "";
    }

    /**
     * Must run before the channel and id getters, because they read storage through the context
     * set here; it also loads debug overrides from the channel metadata.
     */
    public void init(Context appContext) {
        context = appContext;
        loadTestChannel(appContext);
    }

    /**
     * 获取当前用户首个渠道名
     */
    public String getCachedChannelName() {
        // Uses a stored first channel name, or computes one with getFirstChannelId and stores it,
        // so the value seen on first use is kept on later launches; the null default marks an
        // absent entry.
        if (cachedChannelName == null) {
            String channelName = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(), "", null);
            if (channelName == null) {
                Context appContext = UserAppHelper.getApplication();
                channelName = getInstance().getFirstChannelId();
                SharedPreferencesUtil.getInstance().setString(appContext, "", channelName);
            }
            cachedChannelName = channelName;
        }
        return cachedChannelName;
    }

    /**
     * 根据metadata获取渠道号
     */
    public String getChannelMeta() {
        // The metadata is re-read while the cache is empty, so an absent entry is looked up again
        // on each call; a failed lookup is only printed and leaves the cache unchanged.
        if (TextUtils.isEmpty(channelMetaCache)) {
            try {
                Object value = AppInfoHelper.getApplicationInfo(UserAppHelper.getApplication()).metaData.get(channelKey);
                channelMetaCache = ValueUtils.toStringValue(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return channelMetaCache;
    }

    public String getRegion() {
        // Order is the debug test region, then the stored region, then a fresh match that is
        // stored afterwards.
        if (!TextUtils.isEmpty(testRegion)) {
            return testRegion;
        }

        String region = SharedPreferencesUtil.getInstance().getString(context, "APPLocal", "");
        if (!TextUtils.isEmpty(region)) {
            AppLogger.debug("COM-ChannelUtil", "" + region);
            return region;
        }


        // Locale and country info are only logged; the match below uses the region code alone.
        String regionCode = DevicesUtils.getRegionCode(context);
        String locale = LocaleUtils.getInstance().getLocale(context);
        String countryInfo = DevicesUtils.getCountryInfo(context);

        String localKey = "PublishLocal";

        // PublishLocal is used only when it contains ':', as in 'US:na,DE:eu'; otherwise the table
        // is empty and the region resolves to empty.
        String publishLocal = ConstantReader.getStringConstant(localKey, "");
        String localConfig = "";
        if (publishLocal != null && publishLocal.length() != 0 && publishLocal.contains(":"))
            localConfig = publishLocal;

        AppLogger.debug("COM-ChannelUtil", "" + locale + "" + countryInfo + "" + regionCode + "" + localConfig);

        String targetRegion = "";
        String regionArray[] = localConfig.split(",");
        if (regionArray != null && regionArray.length > 0) {
            // Each 'key:value' pair whose key ends the region code sets the target, with no break,
            // so the last match wins; with the table above, a code ending in 'DE' yields 'eu'.
            // Pairs without exactly one ':' are ignored.
            for (int i = 0; i < regionArray.length; i++) {
                String regionName = regionArray[i];
                String[] array = regionName.split(":");
                if (array.length == 2) {
                    String key = array[0];
                    String value = array[1];
                    if (regionCode.endsWith(key)) {
                        targetRegion = value;
                    }
                }
            }
        }
        AppLogger.debug("COM-ChannelUtil", "首次获取地区:" + targetRegion);
        // An empty result is stored too, but the empty check above treats it as absent, so the
        // match is retried on the next call.
        SharedPreferencesUtil.getInstance().setString(context, "APPLocal", targetRegion);
        return targetRegion;
    }

    /**
     * 保存渠道号 和渠道id,以及广告渠道id
     */
    public String saveChannel(String channel, int position, int isAdsABTest) {
        // Names containing the checked substring, or every name when channelEndWithLocal is true,
        // get the region appended: 'store1' with region 'eu' becomes 'store1-eu'.
        boolean appEndRegionSign = ConstantReader.getBooleanConstant("channelEndWithLocal", false);
        if (channel.contains("google") || appEndRegionSign) {
            channel = channel + "-" + getRegion();
        }

        // Name, list position (-1 for a single channel) and ads-test flag (0 normal, 1 marked, -1
        // not the first entry) are stored together; saveChannelIds treats a stored flag of -1 as
        // not yet chosen.
        SharedPreferencesUtil.getInstance().setString(context, channelKey, channel);
        SharedPreferencesUtil.getInstance().setInt(context, channelIdKey, position);
        SharedPreferencesUtil.getInstance().setInt(context, adChannelIdKey, isAdsABTest);
        AppLogger.debug("COM-ChannelUtil", "渠道,channel=" + channel + ", channel id = " + position + "" + isAdsABTest);
        // Updating the in-memory value lets getChannel return this name without another storage
        // read.
        this.channel = channel;
        return channel;
    }


    /**
     * 获取当前用户渠道ID
     */
    public String getRawChannelId() {
        // -9999 marks an absent stored int; when nothing is stored, saveChannelIds computes and
        // stores both ids and fills this field.
        if (this.rawChannelId == null) {
            int channelIdMixed = SharedPreferencesUtil.getInstance().getInt(UserAppHelper.getApplication(), "", -9999);
            if (-9999 == channelIdMixed) {
                saveChannelIds();
            } else {
                this.rawChannelId = "" + channelIdMixed;
            }
        }
        return rawChannelId;
    }

    public String getChannelMeta2() {
        // Same cache-while-empty metadata lookup as getChannelMeta, using the secondary channel
        // key.
        if (TextUtils.isEmpty(channelMeta2Cache)) {
            try {
                Object value = AppInfoHelper.getApplicationInfo(UserAppHelper.getApplication()).metaData.get(channel2Key);
                channelMeta2Cache =  ValueUtils.toStringValue(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return channelMeta2Cache;
    }

    /**
     * 获取渠道ID
     *
     * @return int
     */
    public int getChannelId() {
        // A debug test channel's list position takes precedence over the stored id.
        if (testChannelIndex != -1) {
            return testChannelIndex;
        }

        int channelId = -1;
        try {
            // Falls back to reading the value as a string; -1 means no id is stored or both reads
            // failed.
            channelId = SharedPreferencesUtil.getInstance().getInt(context, channelIdKey, -1);
        } catch (Exception e) {
            AppLogger.error("获取渠道ID出错:" + e.getMessage());

            try {
                channelId = ValueUtils.toInt(SharedPreferencesUtil.getInstance().getString(context, channelIdKey, "-1"), -1);
            } catch (Exception ee) {
                AppLogger.error("获取渠道ID出错2:" + ee.getMessage());
            }
        }
        return channelId;
    }

    /**
     * 获取第二渠道号
     */
    public String getSecondaryChannel() {
        // The stored value comes first; otherwise the manifest value is copied into storage so
        // later calls skip the metadata lookup, and an empty string is returned when neither
        // exists.
        String channel2 = SharedPreferencesUtil.getInstance().getString(context, channel2Key, "");
        if (!TextUtils.isEmpty(channel2)) {
            return channel2;
        }

        try {
            channel2 = getChannelMeta2();
            AppLogger.debug("COM-ChannelUtil", "getAppChannel2---channel2:" + channel2);
            if (!TextUtils.isEmpty(channel2)) {
                SharedPreferencesUtil.getInstance().setString(context, channel2Key, channel2);
                return channel2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.debug("COM-ChannelUtil", ConfigKeyProvider.decode(new byte[]{}, new byte[]{}));
        return "";
    }

    public boolean isStoreChannel() {
        // Compares the friendly channel for exact equality with three store constants from
        // Channel.
        String friendlyChannel = getFriendlyChannel();
        return Channel.GOOGLE.equals(friendlyChannel) || Channel.SAMSUNG.equals(friendlyChannel)
                || Channel.AMAZON.equals(friendlyChannel);
    }

    /**
     * 根据metadata获取渠道组
     */
    public String getGroupMeta() {
        // Unlike the channel metadata caches, this uses null as the unread marker and turns a
        // missing or failed value into empty, so the manifest is read at most once.
        if (groupMeta == null) {
            try {
                Object value = AppInfoHelper.getApplicationInfo(UserAppHelper.getApplication()).metaData.get(channelGroupKey);
                groupMeta = ValueUtils.toStringValue(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (groupMeta == null) groupMeta = "";
        }
        return groupMeta;
    }

    /**
     * 获取当前用户渠道商组
     */
    public String getCachedGroup() {
        // Same read-or-store pattern as getCachedChannelName, seeding storage with the manifest
        // group on first use.
        if (cachedGroup == null) {
            String groupName = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(), "", null);
            if (groupName == null) {
                Context appContext = UserAppHelper.getApplication();
                groupName = getInstance().getGroupMeta();
                SharedPreferencesUtil.getInstance().setString(appContext, "", groupName);
            }
            cachedGroup = groupName;
        }
        return cachedGroup;
    }


    /**
     * 获取经过调整后的当前用户渠道ID
     */
    public String getAdjustedChannelId() {
        // Same stored-value-or-compute path as getRawChannelId, returning the adjusted id instead.
        if (this.adjustedChannelId == null) {
            int channelIdMixed = SharedPreferencesUtil.getInstance().getInt(UserAppHelper.getApplication(), "", -9999);
            if (-9999 == channelIdMixed) {
                saveChannelIds();
            } else {
                this.adjustedChannelId = "" + channelIdMixed;
            }
        }
        return adjustedChannelId;
    }

    /**
     * 获取推广渠道，google渠道或配置要求时带地区后缀
     */

    public String getFriendlyChannel() {
        // Kept once it is non-empty; while it is empty, each call retries the metadata read.
        if (!TextUtils.isEmpty(this.friendlyChannel)) {
            return this.friendlyChannel;
        }

        try {
            String channelApp = getChannelMeta();
            if (channelApp != null && !channelApp.isEmpty()) {

                // Takes the first listed entry with no random pick or ads-test marking, so
                // 'a:30|b:70' gives 'a' whatever getChannel chose.
                String channel = channelApp.split("\\|")[0];


                if (channel.contains(":")) {
                    channel = channel.substring(0, channel.indexOf(":"));
                }

                // Applies the same region-suffix rule as saveChannel.
                boolean appEndRegionSign = ConstantReader.getBooleanConstant("channelEndWithLocal", false);
                if (channel.contains("google") || appEndRegionSign) {
                    channel = channel + "-" + getRegion();
                }


                this.friendlyChannel = channel;
            } else {
                AppLogger.debug("COM-ChannelUtil", "友盟渠道为空");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.friendlyChannel;
    }

    /**
     * 获取缓存的地区
     */
    public String getCachedRegion() {
        // Tries the memo, then the stored value, then getRegion, whose result is stored under this
        // method's own key so the first region seen is kept.
        if (cachedRegion == null) {
            String region_country = SharedPreferencesUtil.getInstance().getString(UserAppHelper.getApplication(), "", null);
            if (region_country == null) {
                region_country = getInstance().getRegion();
                SharedPreferencesUtil.getInstance().setString(UserAppHelper.getApplication(), "", region_country);
            }
            cachedRegion = region_country;
        }
        return cachedRegion;
    }

    /**
     * 外部设置渠道ID
     */
    public void setExternalChannelId(int i) {
               // Ignored until init has set a context. Only the stored id changes: a debug test
               // index still wins in getChannelId, and rawChannelId and adjustedChannelId are not
               // recomputed.
               if (context != null) {
                SharedPreferencesUtil.getInstance().setInt(context, channelIdKey, i);
                   AppLogger.info("外部设置渠道ID为:" + i);
                           }
    }
    /**
     * Returns the first manifest entry stripped of its weight and without a region suffix;
     * 'a:30|b:70' gives 'a', and empty metadata or a failure gives an empty string.
     */
    public String getFirstChannelId() {

        String channelName = "";

        try {
            String channelApp = getInstance().getChannelMeta();

            if (channelApp != null && !channelApp.isEmpty()) {
                channelName = channelApp.split("\\|")[0];
                if (channelName.contains(":")) {
                    channelName = channelName.substring(0, channelName.indexOf(":"));
                }
                AppLogger.info(channelName + "");
            } else {
                AppLogger.info("渠道标识为空");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelName;
    }

    /**
     * 构建类型: debug 或 release
     */
    public String getBuildType() {
        // Follows AppRuntimeConfig.debug, not AppLogger's debug switch.
        return AppRuntimeConfig.debug ? "debug" : "release";
    }

    public boolean hasMultipleChannels() {
        // Any '|' in the channel metadata counts as several channels, whether or not weights are
        // given.
        String channelMeta = getChannelMeta();
        if (channelMeta != null) {
            return channelMeta.contains("|");
        }
        return false;
    }

    public String getPublishLocal() {
        // Read from PUBLISH_LOCAL metadata and cached while non-empty; loadTestChannel uses it to
        // probe region marker files.
        if (TextUtils.isEmpty(publishLocalCache)) {
            try {
                Object value = AppInfoHelper.getApplicationInfo(UserAppHelper.getApplication()).metaData.get("PUBLISH_LOCAL");
                publishLocalCache = ValueUtils.toStringValue(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return publishLocalCache;
    }

    /**
     * Declared after its getter, but instance initializers run before the constructor body, so
     * getPublishLocal never sees it unset.
     */
    private String publishLocalCache = "";

    /**
     * One weighted entry in getChannel's draw: the list index, weight and name from the metadata,
     * plus inclusive bounds as fractions of the total weight, set while walking the list.
     */
    static class ChannelRange {
        private int index;
        private int weight;
        private String name;
        private double lowerBound;
        private double upperBound;

        public ChannelRange(int index, int weight, String name) {
            this.index = index;
            this.weight = weight;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getIndex() {
            return index;
        }

        public void setUpperBound(double upperBound) {
            this.upperBound = upperBound;
        }

        public int getWeight() {
            return weight;
        }

        public double getUpperBound() {
            return upperBound;
        }

        public double getLowerBound() {
            return lowerBound;
        }

        public void setLowerBound(double lowerBound) {
            this.lowerBound = lowerBound;
        }

    }
}
