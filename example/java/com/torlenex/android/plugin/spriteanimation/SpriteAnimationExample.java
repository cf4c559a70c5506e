package com.torlenex.android.plugin.spriteanimation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Example: does Unity's part and no more, under Robolectric. An Activity stands in for Unity's
 * activity, and the calls are the ones a Unity script makes. After each step it prints what the
 * overlay window shows. Run it with: mvn -q test -Dtest=SpriteAnimationExample
 */
@RunWith(RobolectricTestRunner.class)
public class SpriteAnimationExample {

	private static final long INTERVAL = 300;

	@Test
	public void run () throws InterruptedException {
		UnityPlayer.currentActivity = Robolectric.buildActivity (Activity.class).setup ().get ();

		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.SetImage ("green.png");
		SpriteAnimation.SetImage ("blue.png");
		show ("SetImage red.png, green.png, blue.png");
		SpriteAnimation.SetAnimeIntervalMiliSec (INTERVAL);
		SpriteAnimation.SetGravity ("CENTER");
		SpriteAnimation.Start ();
		show ("Start");

		// Look half way between two frame changes.
		Thread.sleep (INTERVAL / 2);
		for (int i = 1; i <= 4; i++) {
			Thread.sleep (INTERVAL);
			shadowOf (Looper.getMainLooper ()).idle ();
			show ("after " + i + " interval" + (i > 1 ? "s" : ""));
		}

		SpriteAnimation.Stop ();
		shadowOf (Looper.getMainLooper ()).idle ();
		show ("Stop");
	}

	private static void show (String step) {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication ().getSystemService (Context.WINDOW_SERVICE);
		String shown = "no window";
		for (View view : ((ShadowWindowManagerImpl) shadowOf (windowManager)).getViews ()) {
			if (!(view instanceof LinearLayout)) continue;
			LinearLayout layout = (LinearLayout) view;
			ImageView image = (ImageView) layout.getChildAt (0);
			int width = ((BitmapDrawable) image.getDrawable ()).getBitmap ().getWidth ();
			shown = "window with gravity " + Gravity.toString (layout.getGravity ())
					+ ", frame " + (width == 200 ? "red.png" : width == 50 ? "green.png" : "blue.png");
		}
		System.out.println (step + ": " + shown);
	}
}
