// Stand-in for the game-center app's UDID service, which another app provides on a device: it
// answers every registered callback with a udid that it generated once and keeps.
package cn.m4399.ad.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class GameCenterService extends ITaskBinder.Stub {
    public final String udid;
    private final List<ISdkTaskCallback> callbacks = new CopyOnWriteArrayList<>();

    public GameCenterService() {
        this(UUID.randomUUID().toString().replace("-", ""));
    }

    public GameCenterService(String udid) {
        this.udid = udid;
    }

    /** Lets the app bind this service by the game-center intent, as the other app would. */
    public GameCenterService install(Application application) {
        Intent intent = new Intent("com.m4399.gamecenter.aidl.channel.service").setPackage("com.m4399.gamecenter");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.m4399.gamecenter", "com.m4399.gamecenter.service.TaskService"), this);
        return this;
    }

    @Override
    public void registerCallback(ISdkTaskCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(ISdkTaskCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public void getGameBoxUdId() throws RemoteException {
        for (ISdkTaskCallback callback : callbacks) {
            callback.onGetUdId(udid);
        }
    }
}
