// Stand-in for the game-center app's callback interface, which that app publishes.
package com.m4399.gamecenter.service.aidl;

interface ISdkTaskCallback {
    void onGetUdId(String udid);
}
