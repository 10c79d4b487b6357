// Stand-in for Meizu's pay service (billing is not rebuilt here): it charges nothing and answers
// every order unpaid, unless a test's own call to setPaidForTest(true) makes it pay.
package com.meizu.gamesdk.offline.core;

import android.app.Activity;

public class MzPayService {
    public interface PayListener {
        void onPayResult(boolean paid, String productId);
    }

    private static boolean paid;
    private static Activity activity;

    public static void setPaidForTest(boolean pay) {
        paid = pay;
    }

    public static void init(Activity a) {
        activity = a;
    }

    public static void release() {
        activity = null;
    }

    public static void pay(String productId, String name, String price, PayListener listener) {
        boolean ok = activity != null && paid;
        System.out.println("MzPayService.pay(" + productId + ", " + name + ", " + price + ") " + (ok ? "paid" : "unpaid"));
        listener.onPayResult(ok, productId);
    }
}
