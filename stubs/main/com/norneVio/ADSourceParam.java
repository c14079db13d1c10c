// Stand-in for the ad-mediation framework's ad source parameter: the app id of the ad source.
package com.norneVio;

public class ADSourceParam {
    private final String appId;

    public ADSourceParam(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
