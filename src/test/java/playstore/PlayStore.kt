/*
 * Test side of the Play Store stand-in: under Robolectric, installs the Play Store package and
 * registers the install-referrer service so that the real referrer client finds and binds it. As on a
 * device, unbinding does not call onServiceDisconnected.
 */
package playstore

import android.app.Application
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.IBinder
import org.robolectric.Shadows.shadowOf

fun registerPlayStore(app: Application, service: IBinder) {
	val component = InstallReferrerService.COMPONENT
	val packageManager = shadowOf(app.packageManager)
	packageManager.installPackage(PackageInfo().apply {
		packageName = component.packageName
		longVersionCode = InstallReferrerService.VERSION_CODE
		applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
	})
	packageManager.addServiceIfNotPresent(component)
	packageManager.addIntentFilterForService(component, IntentFilter(InstallReferrerService.ACTION))
	shadowOf(app).setComponentNameAndServiceForBindService(component, service)
	shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
}
