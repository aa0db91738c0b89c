/*
 * Checks under Robolectric that MainActivity's bridge loads a WebView and registers the Alipay and
 * MemorialExport plugins, and that the Alipay pay call resolves with the map PayTask returns or
 * rejects with a fixed Chinese message. All calls go through Page, which posts bridge messages and
 * waits for the matching reply.
 */
package com.zenrilix.yunjisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.JSObject;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startBuildsTheBridgeWithBothPlugins() {
        MainActivity activity = Page.open();
        assertNotNull(activity.getBridge().getWebView());
        assertEquals(AlipayPlugin.class, activity.getBridge().getPlugin("Alipay").getInstance().getClass());
        assertEquals(MemorialExportPlugin.class, activity.getBridge().getPlugin("MemorialExport").getInstance().getClass());
    }

    @Test
    public void payResolvesWithWhatPayTaskGave() throws Exception {
        // The answer echoes orderInfo into result, so the second assertion proves the order string
        // reached payV2 unchanged.
        PayTask.answerWith(orderInfo -> Map.of("resultStatus", "9000", "result", "paid:" + orderInfo, "memo", "ok"));
        JSObject paid = Page.call(Page.open(), "Alipay", "pay", new JSObject().put("orderInfo", "app_id=1&biz=2"));
        assertEquals("9000", paid.getString("resultStatus"));
        assertEquals("paid:app_id=1&biz=2", paid.getString("result"));
        assertEquals("ok", paid.getString("memo"));
    }

    @Test
    public void payRejectsABlankOrderAndAFailedPayTask() throws Exception {
        MainActivity activity = Page.open();
        // An orderInfo of only spaces and a tab is refused like a missing one, before PayTask is
        // reached.
        assertEquals("缺少支付宝订单参数", Page.call(activity, "Alipay", "pay", new JSObject().put("orderInfo", "  \t")).getString("message"));
        assertEquals("缺少支付宝订单参数", Page.call(activity, "Alipay", "pay", new JSObject()).getString("message"));
        // A throwing payV2 must become a rejected call with a fixed message, not an uncaught
        // exception.
        PayTask.answerWith(orderInfo -> {
            throw new IllegalStateException("sdk failed");
        });
        assertEquals("支付宝支付调用失败", Page.call(activity, "Alipay", "pay", new JSObject().put("orderInfo", "a=1")).getString("message"));
    }
}
