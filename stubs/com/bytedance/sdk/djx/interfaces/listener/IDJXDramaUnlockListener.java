// Stand-in for the drama SDK's unlock listener types: the callback a custom reward ad answers.
package com.bytedance.sdk.djx.interfaces.listener;

import com.bytedance.sdk.djx.DJXRewardAdResult;

public interface IDJXDramaUnlockListener {
    interface CustomAdCallback {
        void onShow(String ecpm);

        void onRewardVerify(DJXRewardAdResult result);

        void onError();
    }
}
