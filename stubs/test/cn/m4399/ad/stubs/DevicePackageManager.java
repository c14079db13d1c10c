// Stand-in for the device's package manager where Robolectric 4.18.1 falls short: its
// queryContentProviders answers null, while a device answers the providers that the app's
// manifest declares for that process. Registered in robolectric.properties.
package cn.m4399.ad.stubs;

import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class DevicePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        List<ProviderInfo> providers = new ArrayList<>();
        PackageInfo info = getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        if (info != null && info.providers != null) {
            for (ProviderInfo provider : info.providers) {
                // uid and flags are ignored, and a null processName throws here, unlike Android,
                // where null returns the providers of every process.
                if (processName.equals(provider.processName)) {
                    providers.add(provider);
                }
            }
        }
        return providers;
    }
}
