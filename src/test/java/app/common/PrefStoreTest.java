package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.quavalio.powerapp.softener.IntroActivity;
import com.quavalio.powerapp.softener.MainActivity;
import com.quavalio.powerapp.softener.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Preferences kept across PrefStore instances: IntroActivity (whose own PrefStore is made before
 * the activity has its Context) keeps the answer to the notification permission, and the next
 * launch reads it through a new PrefStore and goes on to MainActivity without asking again.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefStoreTest {

	@Test
	public void notificationPermissionAnswerKeptForTheNextLaunch() {
		Application app = RuntimeEnvironment.getApplication();
		// Everything but POST_NOTIFICATIONS is granted, so only the notification answer decides
		// whether the screen shows.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_MEDIA_VIDEO,
				Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);

		// First launch: notifications not yet allowed, so the permission screen asks.
		IntroActivity first = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertEquals(View.VISIBLE, first.findViewById(R.id.permission_linear).getVisibility());
		// A denial still counts as an answer and is kept.
		first.onRequestPermissionsResult(128, new String[] {Manifest.permission.POST_NOTIFICATIONS},
				new int[] {PackageManager.PERMISSION_DENIED});

		// Next launch: the kept answer lets it go on without the permission screen.
		IntroActivity next = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertNotEquals(View.VISIBLE, next.findViewById(R.id.permission_linear).getVisibility());
		// Starting MainActivity shows the intro went on.
		Intent started = shadowOf(next).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
	}
}
