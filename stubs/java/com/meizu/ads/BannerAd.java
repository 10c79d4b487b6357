// Stand-in for the ad network's banner (ad services are not rebuilt here): a plain bar with the
// word "AD" that fetches nothing; it reports loaded once it has been laid into a layout.
package com.meizu.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class BannerAd extends TextView {
    public interface BannerAdListener {
        void onAdLoaded();

        void onAdFailed(String msg);
    }

    public BannerAd(Context context) {
        super(context);
        setText("AD");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.rgb(0, 90, 160));
    }

    public void loadAd(BannerAdListener listener) {
        if (getParent() == null) {
            listener.onAdFailed("banner is not in a layout");
        } else {
            listener.onAdLoaded();
        }
    }
}
