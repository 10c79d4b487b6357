package com.galrovel.helper;

import com.tendcloud.tenddata.TCAgent;

import java.util.Map;

/**
 * 统计: 启动统计服务, 并把每个事件及其参数交给它
 */
public class GalrovelTD {

    public static void onCreate() {
        // gameApplication.gameID and channelID must already be set when this runs.
        TCAgent.init(U3dPlugin.getActivity(), gameApplication.gameID, gameApplication.channelID);
    }

    public static void TDEvent(String eventId, Map<String, String> params) {
        Logger.LogError("----------------GalrovelTD.TDEvent():" + eventId + " " + params);
        // Each event is logged with its parameters before it is handed on.
        TCAgent.onEvent(U3dPlugin.getActivity(), eventId, "", params);
    }
}
