/*
 * Exposes a Capacitor method that takes an order string from JavaScript, runs it through the
 * Alipay SDK's PayTask on a worker thread, and resolves the call with the resultStatus, result and
 * memo fields of the returned map.
 */
package com.zenrilix.yunjisi;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

@CapacitorPlugin(name = "Alipay")
public class AlipayPlugin extends Plugin {
    @PluginMethod
    public void pay(PluginCall call) {
        String orderInfo = call.getString("orderInfo");
        // Null, empty or whitespace-only order strings are rejected before any activity lookup or
        // SDK work.
        if (orderInfo == null || orderInfo.trim().isEmpty()) {
            call.reject("缺少支付宝订单参数");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("当前页面无法发起支付宝支付");
            return;
        }
        // The SDK call runs off the UI thread, and the plugin method returns at once; the pending
        // call is resolved or rejected later from this worker thread.
        new Thread(() -> {
            try {
                Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                JSObject data = new JSObject();
                data.put("resultStatus", result.get("resultStatus"));
                data.put("result", result.get("result"));
                data.put("memo", result.get("memo"));
                call.resolve(data);
            } catch (RuntimeException exception) {
                call.reject("支付宝支付调用失败", exception);
            }
        }, "yiyuan-alipay").start();
    }
}
