// Stand-in for the Alipay SDK's PayTask: a payment service, not rebuilt here. It takes no payment and
// answers unpaid, with only the members AlipayPlugin calls; only a test's own call to answerWith changes
// its answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;
import java.util.function.Function;

public class PayTask {
    private static Function<String, Map<String, String>> answer =
            orderInfo -> Map.of("resultStatus", "4000", "result", "", "memo", "订单未支付");

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        return answer.apply(orderInfo);
    }

    public static void answerWith(Function<String, Map<String, String>> testAnswer) {
        answer = testAnswer;
    }
}
