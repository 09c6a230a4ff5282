package com.be.android.tritower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric's host part: starts the launcher Activity as a phone does, on an 800x480 landscape
 * screen, lets the first second pass and prints what the user then sees.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class Start {

	@Test
	public void start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		tritower game = Robolectric.buildActivity(tritower.class, launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		int backs = 0;
		for (int i = 0; i < 28; i++) {
			backs += game.btn[i].isShown() && game.btnEnable[i] == 0 ? 1 : 0;
		}
		System.out.println("== Screen: board of " + backs + " card backs, current card and pile; HUD:");
		System.out.print(TestBase.texts(game.getWindow().getDecorView()));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== Dialog:");
				System.out.print(TestBase.texts(dialog.getWindow().getDecorView()));
			}
		}
	}
}
