package com.brineria.channel_googleplay.social;

import android.content.Intent;
import android.net.Uri;

import com.brineria.gameworks_payment_java.BaseGameCenterChannel2;

/**
 * 打开社交链接.
 */
public class SocialLinker {
    private BaseGameCenterChannel2 mChannel;

    public void initialize(BaseGameCenterChannel2 channel) {
        mChannel = channel;
    }

    /** Opens the link with an ACTION_VIEW intent from the channel's current activity. */
    public void showHttpUrl(String url) {
        mChannel.getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
