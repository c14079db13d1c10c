/*
 * Verifies at SDK start-up that the host app declares the expected file provider and the
 * install-packages permission, then warns by Toast when debug mode is on; a failed check throws
 * ExceptionInInitializerError. It reads the context from SdkManager, so it only works after
 * SdkManager has stored the application context. isNetworkAvailable is a separate helper usable
 * after that.
 */
package cn.m4399.ad.control;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.util.List;

public class SdkChecks {
    /**
     * The order matters: a failing provider check throws before the permission check or the
     * warning runs.
     */
    static void checkEnvironment() {
        checkFileProvider();
        checkInstallPermission();
        showDebugWarning();
    }

    // Check that a FileProvider with authority '<package>.FileProvider' is declared.
    private static void checkFileProvider() {
        String expectedAuthority = getContext().getPackageName() + ".FileProvider";

        // Validate provider authority.
        List<ProviderInfo> providers = getContext().getPackageManager().queryContentProviders(
            getContext().getPackageName(), android.os.Process.myUid(), 0);
        if (providers != null) {
            for (ProviderInfo provider : providers) {
                if ("android.support.v4.content.FileProvider".equals(provider.name)
                    && expectedAuthority.equals(provider.authority)) {
                    return;
                }
            }
        }

        // It looks like don't configured a FileProvider properly
        throw new ExceptionInInitializerError(
            "Unexpected android.support.v4.content.FileProvider, check its existence and its " + "authority " +
                "matched with 'your.app.pkg.name.FileProvider'");
    }

    // Check that android.permission.REQUEST_INSTALL_PACKAGES is requested.
    private static void checkInstallPermission() {
        try {
            // Using flag GET_PERMISSIONS to represent that we are interested in the permissions.
            String[] permissions = getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (permissions != null) {
                for (String permission : permissions) {
                    if ("android.permission.REQUEST_INSTALL_PACKAGES".equals(permission)) {
                        return;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is wrapped so callers see the same error type as the other
            // failed checks.
            throw new ExceptionInInitializerError(e);
        }

        throw new ExceptionInInitializerError(
            "Permission 'android.permission.REQUEST_INSTALL_PACKAGES' " +
                "not registered in AndroidManifest.xml may cause compatibility " +
                "issue on Android 8.0+");
    }

    private static void showDebugWarning() {
        if (SdkManager.getInstance().isDebuggable()) {
            Toast.makeText(getContext(),
                "WARNING: Disable debug flag before released, call method: \n " +
                    "MobileAds.Setting.setDebuggable(false)", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isNetworkAvailable() {
        boolean available = false;
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(
            Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // False when the service is absent, there is no active network, or it is not
            // available.
            available = info != null && info.isAvailable();
        }
        return available;
    }

    private static Context getContext() {
        return SdkManager.getInstance().getContext();
    }
}
