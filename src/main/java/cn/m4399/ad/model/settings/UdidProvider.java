/*
 * Supplies a device udid, preferring a copy cached in the default SharedPreferences and otherwise
 * asking an external service over AIDL. init must run first: it keeps the context and either loads
 * the cache or binds the service. On connection the binder registers a callback and requests the
 * udid. The callback unregisters itself and hands the value to saveUdid, which stores it, caches
 * usable values and unbinds. Until one of these paths completes, getUdid returns null.
 */
package cn.m4399.ad.model.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m4399.ad.support.SdkLog;

import com.m4399.gamecenter.service.aidl.ISdkTaskCallback;
import com.m4399.gamecenter.service.aidl.ITaskBinder;

public class UdidProvider {

    /**
     * Kept so that saveUdid can unbind the same connection it was bound with.
     */
    private UdidServiceConnection connection;
    private Context context;
    private String udid;
    /**
     * Shared with the callback, which needs it to unregister itself once the udid arrives.
     */
    private ITaskBinder taskBinder;

    public void init(Context context) {
        this.context = context;
        if (!loadCachedUdid()) {
            bindUdidService();
        }
    }

    /**
     * The result can be null, "" after a failed bind or read, "1000", or a cached or received id.
     */
    public String getUdid() {
        return udid;
    }

    private boolean loadCachedUdid() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing or empty stored value counts as no cache, so a stored "" leads to a fresh
        // bind.
        String udid = prefs.getString("com.m4399.game.center.UDID", "");
        if (!TextUtils.isEmpty(udid)) {
            // 返回缓存
            this.udid = udid;
            return true;
        }
        return false;
    }

    private void bindUdidService() {
        connection = new UdidServiceConnection();
        Intent intent = new Intent("com.m4399.gamecenter.aidl.channel.service");
        // The package is set on the intent so that it resolves only to a service in that package.
        intent.setPackage("com.m4399.gamecenter");
        try {
            // Whether bindService returns false or throws, udid becomes "". getUdid then stops
            // returning null, and this instance makes no further attempt.
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                SdkLog.logWtf("Setup udid service failed: %s", "bind service failed");
                this.udid = "";
            }
        } catch (Exception e) {
            SdkLog.logWtf("Setup udid service failed: %s", e.getMessage());
            this.udid = "";
        }
    }

    /**
     * Only the last branch writes the cache. After an empty value or one starting with "1000" (for
     * example "1000abc" is reduced to "1000"), the next init binds the service again.
     */
    private void saveUdid(String udid) {
        SdkLog.logObjectIfDebug(udid);
        if (TextUtils.isEmpty(udid)) {
            this.udid = "";
        } else if (udid.startsWith("1000")) {
            this.udid = "1000";
        }  else {
            this.udid = udid;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putString("com.m4399.game.center.UDID", udid).apply();
        }

        // The unbind runs whichever branch was taken. Errors from it are logged only in debug, so
        // the stored udid is kept.
        try {
            if (connection != null) {
                context.unbindService(connection);
            }
        } catch (Exception e) {
            SdkLog.logIfDebug("Unbind udid service failed: %s", e.getMessage());
        }
    }

    private class UdidServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                taskBinder = ITaskBinder.Stub.asInterface(service);
                // The callback is registered before the request is made, so the service has a
                // receiver when it answers.
                taskBinder.registerCallback(callback);

                // start get udid
                taskBinder.getGameBoxUdId();
            } catch (Exception e) {
                // Any failure while connecting or requesting is routed through saveUdid(""), which
                // also unbinds the connection.
                SdkLog.logWtf("Read remote udid failed: %s", e.getMessage());
                saveUdid("");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        private final ISdkTaskCallback callback = new ISdkTaskCallback.Stub() {
            @Override
            public void onGetUdId(String s) throws RemoteException {
                // Unregistered while still bound; the udid is kept even if that fails.
                try {
                    taskBinder.unregisterCallback(callback);
                } finally {
                    saveUdid(s);
                }
            }
        };
    }
}
