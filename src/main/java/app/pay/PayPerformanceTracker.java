/*
 * Measures how long each payment stage takes and, when the online switch is on, sends one
 * statistics event per finished stage. Each begin method records the current time under its stage
 * name in a shared map. The matching finish or report method builds a result map and calls
 * reportDuration, which computes the elapsed milliseconds, sends the event and removes the stored
 * time. Several stages also save an id and report only when the finish call passes the same id,
 * then reset it. All state is static and shared by every caller.
 */
package app.pay;

import android.text.TextUtils;

import com.common.common.LauncherUtil;
import com.common.common.utils.ValueUtils;
import com.common.pay.PayStatisticUtil;
import codec.ConfigKeyProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 支付性能跟踪器
 */
public class PayPerformanceTracker {

    /**
     * Keyed by stage name, so beginning a stage again before it is reported overwrites its earlier
     * start time.
     */
    private static ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();

    private static String performanceSwitchKey = "enable_pay_performance";
    /**
     * Read once when the class loads; the value 1 is passed to toInt as the fallback.
     */
    private static boolean performanceEnabled = ValueUtils.toInt(LauncherUtil.getOnlineConfigParams(performanceSwitchKey), 1) == 1;

    /**
     * pendingOrderId is set by a successful finishCreateOrder and checked by finishAllScene;
     * pendingPayId pairs beginPayResult with finishPayResult.
     */
    private static String pendingOrderId = "";
    private static String pendingPayId = "";

    // 支付流程各阶段
    public static String allScene = "all_scene";
    public static String createOrder = "create_order";
    public static String payResult = "pay_result";
    public static String sendProperty = "send_property";
    public static String orderVerify = "order_verify";
    public static String beforePay = "before_pay";
    public static String afterPay = "after_pay";
    public static String createOrderPre = "create_order_pre";
    public static String callPaySdkApi = "call_pay_sdk_api";

    // 各阶段当前跟踪的ID
    private static String pendingVerifyId = "";
    private static String pendingSendId = "";
    /**
     * pendingCallId is the id saved by beginAfterPay and checked by finishAfterPay.
     */
    private static String pendingCallId = "";

    /**
     * 记录开始时间
     */
    private static void recordStartTime(String action) {
        // When the switch is off no time is stored, so reportDuration never finds one either.
        if (!performanceEnabled) {
            return;
        }
        startTimes.put(action , System.currentTimeMillis());
    }

    /**
     * 上报创建订单前阶段耗时
     */
    public static void reportCreateOrderPre() {
        // No begin method belongs to this stage; it uses the start time recorded by
        // beginPaymentFlow.
        reportDuration(createOrderPre , new HashMap<String, Object>());
    }

    public static void beginOrderVerify(String id) {
        pendingVerifyId = id;
        recordStartTime(orderVerify);
    }

    public static void finishOrderVerify(boolean isSuccess, String id) {
        // A null or different id is ignored and the start time stays, so a later matching finish
        // still measures from the original begin.
        if (id != null && TextUtils.equals(id, pendingVerifyId)) {
            Map<String, Object> map = new HashMap<>();
            if (isSuccess) {
                map.put("result", "success");
            } else {
                map.put("result", "failed");
            }
            map.put(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), id);
            reportDuration(orderVerify , map);
            // Clearing the id turns a repeated finish for the same id into a no-op.
            pendingVerifyId = "";
        }
    }

    public static void beginSendProperty(String id) {
        pendingSendId = id;
        recordStartTime(sendProperty);
    }

    public static void finishSendProperty(boolean isSuccess, String id) {
        if (id != null && TextUtils.equals(id, pendingSendId)) {
            Map<String, Object> map = new HashMap<>();
            if (isSuccess) {
                map.put("result", "success");
            } else {
                map.put("result", "failed");
            }
            map.put(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), id);
            reportDuration(sendProperty , map);
            pendingSendId = "";
        }
    }

    public static void beginAfterPay(String id) {
        pendingCallId = id;
        recordStartTime(afterPay);
    }

    public static void finishAfterPay(boolean isSuccess, String id) {
        if (id != null && TextUtils.equals(id, pendingCallId)) {
            Map<String, Object> map = new HashMap<>();
            if (isSuccess) {
                map.put("result", "success");
            } else {
                map.put("result", "failed");
            }
            map.put(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), id);
            reportDuration(afterPay , map);
            pendingCallId = "";
        }
    }

    public static void beginCallPaySdk() {
        recordStartTime(callPaySdkApi);
    }

    public static void reportCallPaySdk(boolean isSuccess, String reason) {
        Map<String, Object> map = new HashMap<>();
        if (isSuccess) {
            map.put("result", "success");
        } else {
            map.put("result", "failed");
        }
        // Unlike the other stages, this extra field holds the reason instead of an id, and no id
        // is checked.
        map.put(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), reason);
        reportDuration(callPaySdkApi , map);
    }

    public static void beginCreateOrder() {
        recordStartTime(createOrder);
    }

    public static void finishCreateOrder(boolean isSuccess, String fullOrderNo) {
        Map<String, Object> map = new HashMap<>();
        if (isSuccess) {
            map.put("result", "success");
            map.put(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), fullOrderNo);
            // Only a success stores the order number; finishAllScene reports only when its orderId
            // equals it.
            pendingOrderId = fullOrderNo;
        } else {
            map.put("result", "failed");
        }
        reportDuration(createOrder , map);
    }

    public static void beginPayResult(String orderId) {
        pendingPayId = orderId;
        recordStartTime(payResult);
    }

    public static void finishPayResult(boolean isSuccess, String orderId) {
        if (orderId != null && TextUtils.equals(orderId, pendingPayId)) {
            Map<String, Object> map = new HashMap<>();
            if (isSuccess) {
                map.put("result", "success");
            } else {
                map.put("result", "failed");
            }
            map.put(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), orderId);
            reportDuration(payResult , map);
            pendingPayId = "";
        }
    }

    /**
     * 开始跟踪整个支付流程、支付前及创建订单前阶段
     */
    public static void beginPaymentFlow() {
        recordStartTime(allScene);
        recordStartTime(beforePay);
        recordStartTime(createOrderPre);
    }

    public static void finishAllScene(boolean isSuccess, String orderId, String failReason) {
        // The order number comes from finishCreateOrder, not from a begin method, and there is no
        // separate null check here as the other finish methods have.
        if (TextUtils.equals(orderId, pendingOrderId)) {
            Map<String, Object> map = new HashMap<>();
            if (isSuccess) {
                map.put("result", "success");
            } else {
                map.put("result", "failed");
                map.put("fail_scene", failReason);
            }
            // The id field is left out when orderId is null or empty.
            if (!TextUtils.isEmpty(orderId)) {
                map.put(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), orderId);
            }
            reportDuration(allScene , map);
            pendingOrderId = "";
        }
    }

    /**
     * No id is matched, so any call reports as long as beginPaymentFlow has left a start time.
     */
    public static void finishBeforePay(boolean isSuccess, String orderId, String failReason) {
        Map<String, Object> map = new HashMap<>();
        if (isSuccess) {
            map.put("result", "success");
        } else {
            map.put("result", "failed");
            map.put("fail_scene", failReason);
        }
        if (!TextUtils.isEmpty(orderId)) {
            map.put(ConfigKeyProvider.decode(new byte[]{}, new byte[]{}), orderId);
        }
        reportDuration(beforePay , map);
    }

    /**
     * 上报耗时
     */
    private static void reportDuration(String action,  Map<String, Object> map) {
        if (!performanceEnabled) {
            return;
        }
        // Without a start time nothing is sent, so finishing a stage that never began, or
        // finishing it twice, is silent.
        if (startTimes.containsKey(action)) {
            long startTime = startTimes.get(action);
            long duration = System.currentTimeMillis() - startTime;

            // A zero or negative elapsed time, for example a begin and finish in the same
            // millisecond, drops the event but still removes the start time below.
            if (duration > 0) {
                HashMap<String, Object> data = new HashMap<>();
                data.put("action", action);
                data.put("_duration_ms", duration);
                // Stage fields are added last, so a key named action or _duration_ms in the map
                // would replace those values.
                data.putAll(map);
                PayStatisticUtil.payPerformanceEvent(data);
            }
            // Removing the start time means each begin produces at most one event.
            startTimes.remove(action);
        }
    }
}
