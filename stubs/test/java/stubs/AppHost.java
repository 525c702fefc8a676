/*
 * Stand-in for the device that hosts the app: Robolectric launches AppActivity through the
 * manifest's launch intent, with the engine stand-in, and this prints what the app shows and
 * what it answers the engine's first questions. Start: mvn -q test -Dtest=AppHost
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.util.GameUtilJni;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("started " + activity.getComponentName().flattenToShortString()
				+ " \"" + activity.getTitle() + "\"");
		System.out.println("package " + GameUtilJni.getPackageName() + ", version "
				+ GameUtilJni.getVersionName() + " (" + GameUtilJni.getVersionCode() + "), model "
				+ GameUtilJni.getmodel() + ", network type " + GameUtilJni.getAPNType());
	}
}
