// Stand-in for the game-center app's service interface, which that app publishes.
package com.m4399.gamecenter.service.aidl;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;

interface ITaskBinder {
    void registerCallback(ISdkTaskCallback callback);
    void unregisterCallback(ISdkTaskCallback callback);
    void getGameBoxUdId();
}
