package com.galrovel.helper;

import com.meizu.gamesdk.offline.core.MzPayService;

import java.util.HashMap;
import java.util.Map;

/**
 * 魅族支付: 计费点对应 Android_BillingPrice 的价格表
 */
public class GalrovelPay {

    /**
     * Null until initProducts runs. GalrovelPayBilling needs it to have been called first.
     */
    private static Map<String, String[]> products;

    public static void initProducts() {
        // 计费点 -> {商品名, 价格}, 顺序同 "¥6.00|¥1.00|¥6.00"
        products = new HashMap<String, String[]>();
        // The keys are the pay codes passed to GalrovelPayBilling. Index 0 is the product name and
        // index 1 is the price.
        products.put("1", new String[]{"礼包", "6.00"});
        products.put("2", new String[]{"金币", "1.00"});
        products.put("3", new String[]{"复活", "6.00"});
    }

    public static void onCreate() {
        MzPayService.init(U3dPlugin.getActivity());
    }

    public static void onDestroy() {
        MzPayService.release();
    }

    public static void onAttachedToWindow() {
        Logger.LogError("----------------GalrovelPay.onAttachedToWindow()");
    }

    public static void GalrovelPayBilling(final String payCode) {
        String[] product = products.get(payCode);
        // An unknown code fails at once with "false" and the same code, and the pay service is
        // never called.
        if (product == null) {
            Logger.LogError("----------------GalrovelPayBilling() unknown payCode:" + payCode);
            U3dPlugin.Android_BillingCallBack("false", payCode);
            return;
        }
        MzPayService.pay(payCode, product[0], product[1], new MzPayService.PayListener() {
            @Override
            public void onPayResult(boolean paid, String productId) {
                // The result is keyed by the requested payCode, not by the productId the service
                // returns.
                U3dPlugin.Android_BillingCallBack(String.valueOf(paid), payCode);
            }
        });
    }
}
