/*
 * Carries out the action attached to an ad. Codes 2, 3 and 4 open the bundle's URL as a view
 * intent, a geo: URI or a dial intent. Code 6 downloads an APK, first loading a non-APK URL in a
 * WebView to learn the address it ends on. Downloads report progress to the AdEventListener and
 * are tracked in a static map shared by all instances. When a package name can be read from the
 * finished APK, it is handed to the system installer.
 */
package cn.m4399.ad.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.m4399.ad.control.SdkManager;
import cn.m4399.ad.support.ResourceIds;
import cn.m4399.ad.support.SdkLog;
import cn.m4399.ad.support.download.DownloadListener;
import cn.m4399.ad.support.download.FileUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Start by an intent, or download an ad apk.
 */
public class AdActionHandler {
    // 维护下载中的任务列表
    protected static final HashMap<String, String> downloadingTasks = new HashMap<>();

    /**
     * Every handled action reads its target from KEY_BUNDLE_NORMAL_URL. For codes 3 and 4 the
     * value is prefixed, so 12345 becomes tel:12345 for the dial intent. Unlisted codes do
     * nothing.
     */
    public void onAction(int action, Bundle data, AdEventListener listener) {
        switch (action) {
            case 2: {
                String url = data.getString("KEY_BUNDLE_NORMAL_URL");
                Uri uri = Uri.parse(url);
                startIntent(Intent.ACTION_VIEW, uri);
                break;
            }
            case 3: {
                String url = data.getString("KEY_BUNDLE_NORMAL_URL");
                String geo = "geo:" + url;
                Uri uri = Uri.parse(geo);
                startIntent(Intent.ACTION_VIEW, uri);
                break;
            }
            case 4: {
                String url = data.getString("KEY_BUNDLE_NORMAL_URL");
                String tel = "tel:" + url;
                Uri uri = Uri.parse(tel);
                startIntent(Intent.ACTION_DIAL, uri);
                break;
            }
            case 6:
                handleUrl(data, listener);
                break;
            default:
                break;
        }
    }

    private void startIntent(String action, Uri uri) {
        try {
            Intent intent = new Intent(action, uri);
            // The flag lets the activity start from the SDK's context even when that context is
            // not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } catch (Exception e) {
            SdkLog.logError("Execute intent action failed: %s", e.getMessage());
            showToast("m4399ad_message_exe_action_failed");
        }
    }

    private void handleUrl(final Bundle normalBundle, final AdEventListener listener) {
        final String url = normalBundle.getString("KEY_BUNDLE_NORMAL_URL");
        // A URL containing .apk anywhere, even in its query, is downloaded directly. Any other URL
        // is loaded in an unattached WebView, and the URL onPageFinished reports is treated as the
        // APK address.
        if (url != null && !url.contains(".apk")) {//如果当前获取的url不是apk路径,先拿到rediUrl的apk在下载
            final WebView webView = new WebView(SdkManager.getInstance().getContext());
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String redirectUrl) {
                    super.onPageFinished(view, redirectUrl);
                    startDownload(redirectUrl, normalBundle, listener);
                }
            });
        } else {
            //否则直接开始下载
            startDownload(url, normalBundle, listener);
        }
    }

    private void startDownload(final String url, final Bundle normalBundle, final AdEventListener listener) {
        // The key is added only in onStart and removed in onFinished. A repeat request for the
        // same URL between the two is turned away with a toast.
        if (downloadingTasks.containsKey(url)) {
            showToast("m4399ad_message_downloading");
            return;
        }

        final String apkPath = buildApkPath(url);

        FileUtils.startDownload(url, apkPath, new DownloadListener() {
            @Override
            public void onStart() {
                downloadingTasks.put(url, "downloading");
                showToast("m4399ad_message_start_download");
                listener.onAdEvent(3, normalBundle);
            }

            @Override
            public void onFinished(int reason) {
                // 下载结束，从下载中列表移除
                downloadingTasks.remove(url);
                // Any reason other than 0 or 1 ends as a failure with event 5. Reason 0 also
                // reports event 4, while reason 1 goes straight to the install step.
                if (reason != 0 && reason != 1) {
                    showToast("m4399ad_message_download_failed");
                    listener.onAdEvent(5, normalBundle);
                    return;
                }
                // 下载成功也在onFinished中处理
                if (reason == 0) {
                    listener.onAdEvent(4, normalBundle);
                }

                // If no package name can be read, the file is deleted instead of installed.
                // Otherwise the installer is launched and event 7 carries the package name in a
                // fresh bundle.
                String packageName = FileUtils.getPackageNameFromApk(getContext(), apkPath);
                if (!TextUtils.isEmpty(packageName)) {
                    installApk(apkPath);
                    Bundle bundle = new Bundle();
                    bundle.putString("KEY_BUNDLE_PACKAGE_NAME", packageName);
                    listener.onAdEvent(7, bundle);
                } else {
                    FileUtils.deleteFile(apkPath);
                }
            }
        });
    }

    private void installApk(String apkPath) {
        File viewFile = new File(apkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android N, file: URIs may not be passed to other apps. The APK is therefore shared
        // through a FileProvider whose authority is the host package name plus .FileProvider, with
        // read permission granted to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(
                    getContext(), getContext().getPackageName() + ".FileProvider", viewFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(viewFile),
                    "application/vnd.android.package-archive");
        }

        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            SdkLog.logError("Install apk failed: %s", e.getMessage());
        }
    }

    // 以url的散列值作为apk文件名
    private String buildApkPath(String url) {
        // The file name comes from a polynomial hash of the URL: key times 17 plus each char. For
        // "ab" that is 97, then 97*17+98 = 1747, so the name ends in _1747.apk. Long overflow
        // wraps silently, so long URLs may give negative numbers. The same URL always maps to the
        // same file.
        long key = 0;
        for (int i = 0; i < url.length(); i++) {
            key = key * 17 + url.charAt(i);
        }
        return SdkManager.getInstance().getDownloadDir() + File.separator
                + "m4399ad_" + key + ".apk";
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), ResourceIds.stringId(message), Toast.LENGTH_SHORT).show();
    }

    private Context getContext() {
        return SdkManager.getInstance().getContext();
    }

}
