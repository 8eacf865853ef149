/*
 * Stand-in for the Play Store's install-referrer service, a host that is not on this machine: the
 * binder that the real referrer client binds to. It answers the client's request with the referrer
 * details it was given, under the keys that ReferrerDetails reads, or with no bundle when it was
 * given none. A test or example registers it with the package manager under COMPONENT and ACTION.
 */
package playstore;

import android.content.ComponentName;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

public class InstallReferrerService extends IGetInstallReferrerService.Stub {

    public static final ComponentName COMPONENT = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    /** The lowest Play Store version code that the client binds to. */
    public static final long VERSION_CODE = 80837300L;

    private final Bundle details;

    /** A service that has no referrer details to give. */
    public InstallReferrerService() {
        details = null;
    }

    public InstallReferrerService(String referrer, long clickSeconds, long clickServerSeconds,
                                  long beginSeconds, long beginServerSeconds, String installVersion) {
        details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("referrer_click_timestamp_server_seconds", clickServerSeconds);
        details.putLong("install_begin_timestamp_seconds", beginSeconds);
        details.putLong("install_begin_timestamp_server_seconds", beginServerSeconds);
        details.putString("install_version", installVersion);
    }

    @Override
    public Bundle c(Bundle request) {
        return details;
    }
}
