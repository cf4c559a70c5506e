/*
 * Tests the sprite-animation overlay by calling its static API as a Unity script does, then
 * reading back the views that Robolectric's window manager holds. setUp forgets the cached
 * activity and resets frames, gravity, size, padding and the 300 ms interval. tearDown stops any
 * animation still running. The helpers find the single LinearLayout overlay, its first child
 * ImageView and that view's bitmap. Frames are told apart by size: red 200x100, green 50x50 and
 * blue 100x200. Timer-driven frame changes are seen by sleeping and then idling the main looper,
 * which runs the updates posted to it.
 */
package com.torlenex.android.plugin.spriteanimation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Drives SpriteAnimation as a Unity script does, and looks at the windows the window manager holds. */
@RunWith(RobolectricTestRunner.class)
public class SpriteAnimationTest {

	@Before
	public void setUp () throws ReflectiveOperationException {
		// Robolectric gives each test a new application and window manager, as a new process would,
		// but the plugin keeps the activity it first read for the life of the process: forget it.
		Field cached = SpriteAnimation.class.getDeclaredField ("activity");
		// The field is static, so set takes null as its instance argument.
		cached.setAccessible (true);
		cached.set (null, null);
		// This must come after the cache is cleared, so that this test's new activity is the one
		// that gets used.
		UnityPlayer.currentActivity = Robolectric.buildActivity (Activity.class).setup ().get ();
		// All of SpriteAnimation's state is static: bring it back to a known state through its API.
		SpriteAnimation.ClearImage ();
		SpriteAnimation.ResetGravity ();
		// A side of 0 is taken from the first frame, as the sizing tests below show.
		SpriteAnimation.SetImageWidth (0);
		SpriteAnimation.SetImageHeight (0);
		SpriteAnimation.SetPaddingLeft (0);
		SpriteAnimation.SetPaddingTop (0);
		SpriteAnimation.SetPaddingRight (0);
		SpriteAnimation.SetPaddingBottom (0);
		// At 300 ms, awaitNextFrame's limit of about 5 s leaves a wide margin.
		SpriteAnimation.SetAnimeIntervalMiliSec (300);
	}

	@After
	public void tearDown () {
		// Without this, a running timer would keep posting frame changes after the test ends.
		SpriteAnimation.Stop ();
	}

	// Loading frames, and Start with no frames
	@Test
	public void setImageAddsFramesAndToastsAMissingAsset () {
		SpriteAnimation.SetImage ("missing.png");
		// The asset that cannot be opened produces a toast with the exception text instead of a
		// thrown exception.
		assertEquals ("java.io.FileNotFoundException: missing.png", ShadowToast.getTextOfLatestToast ());
		SpriteAnimation.Start ();
		// With no frames loaded, Start adds no window.
		assertEquals (0, overlays ().size ());
		SpriteAnimation.Stop ();

		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.Start ();
		// Width and height are 0, so red.png keeps its own 200x100.
		assertEquals ("200x100", size (shownFrame ()));
		SpriteAnimation.Stop ();

		SpriteAnimation.ClearImage ();
		SpriteAnimation.Start ();
		// ClearImage empties the frame list, so Start again adds nothing.
		assertEquals (0, overlays ().size ());
	}

	// Sizing frames: a zero side comes from the first frame, also while that frame is the one being added.
	@Test
	public void sizeSetBeforeSetImageScalesEachNewFrame () throws InterruptedException {
		SpriteAnimation.SetImageWidth (100);
		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.SetImage ("green.png");
		SpriteAnimation.Start ();
		assertEquals ("100x100", size (shownFrame ()));
		// Height 0 takes red's 100, giving 100x100. Green's 50x50 is then stretched to the same
		// 100x100 when it is added.
		assertEquals ("100x100", size (awaitNextFrame (shownFrame ())));
	}

	@Test
	public void resizeImageScalesEveryFrameByTheFirstFramesScale () throws InterruptedException {
		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.SetImage ("green.png");
		SpriteAnimation.SetImageWidth (100);
		SpriteAnimation.ResizeImage ();
		SpriteAnimation.Start ();
		assertEquals ("100x100", size (shownFrame ()));
		// The scales come from the first frame: width 100/200 = 0.5 and height 100/100 = 1.
		// Green's 50x50 therefore becomes 25x50.
		assertEquals ("25x50", size (awaitNextFrame (shownFrame ())));
	}

	// Placing the overlay
	@Test
	public void gravityAndPaddingPlaceTheOverlay () {
		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.SetGravity ("RIGHT");
		// The two calls combine, giving RIGHT | BOTTOM.
		SpriteAnimation.SetGravity ("BOTTOM");
		SpriteAnimation.SetPaddingLeft (1);
		SpriteAnimation.SetPaddingTop (2);
		SpriteAnimation.SetPaddingRight (3);
		SpriteAnimation.SetPaddingBottom (4);
		SpriteAnimation.Start ();
		assertEquals (Gravity.RIGHT | Gravity.BOTTOM, overlay ().getGravity ());
		// Padding lands on the image view, in the order left, top, right, bottom.
		assertEquals ("1,2,3,4", padding (shownImage ()));
	}

	@Test
	public void gravityChangedAfterStopShowsOnNextStart () {
		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.Start ();
		SpriteAnimation.Stop ();
		SpriteAnimation.ResetGravity ();
		SpriteAnimation.SetGravity ("TOP");
		SpriteAnimation.Start ();
		// The overlay built by the second Start uses the gravity set while stopped.
		assertEquals (Gravity.TOP | Gravity.START, overlay ().getGravity ());
	}

	@Test
	public void paddingChangedAfterStopShowsOnNextStartAndFramesKeepChanging () throws InterruptedException {
		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.SetImage ("green.png");
		SpriteAnimation.SetPaddingLeft (3);
		SpriteAnimation.Start ();
		SpriteAnimation.Stop ();
		SpriteAnimation.SetPaddingRight (9);
		SpriteAnimation.Start ();
		// The left padding set before the first Start survives Stop, and the right padding set
		// after it is added.
		assertEquals ("3,0,9,0", padding (shownImage ()));
		// After the restart the timer still advances, showing green.
		assertEquals ("50x50", size (awaitNextFrame (shownFrame ())));
	}

	// Animating
	@Test
	public void startShowsOneUntouchableOverlayThatWrapsThroughTheFrames () throws InterruptedException {
		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.SetImage ("green.png");
		SpriteAnimation.SetImage ("blue.png");
		SpriteAnimation.Start ();
		// A second Start while running must not add a second window.
		SpriteAnimation.Start ();
		assertEquals (1, overlays ().size ());
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay ().getLayoutParams ();
		int flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// The masking ignores any other flags the overlay may carry.
		assertEquals (flags, params.flags & flags);
		assertEquals (PixelFormat.TRANSLUCENT, params.format);

		assertEquals ("200x100", size (shownFrame ()));
		assertEquals ("50x50", size (awaitNextFrame (shownFrame ())));
		assertEquals ("100x200", size (awaitNextFrame (shownFrame ())));
		// The order is red, green, blue, then back to red.
		assertEquals ("200x100", size (awaitNextFrame (shownFrame ())));
		assertEquals (1, overlays ().size ());
	}

	// Animating: frames added to a Start with none, or cleared, while the timer runs
	@Test
	public void framesAddedOrClearedWhileAnimatingDoNotBreakTheFrameChanges () throws InterruptedException {
		SpriteAnimation.Start ();
		SpriteAnimation.SetImage ("red.png");
		Thread.sleep (700);
		shadowOf (Looper.getMainLooper ()).idle ();
		// The frame added after an empty Start shows no overlay, even after two full intervals of
		// posted work have run.
		assertEquals (0, overlays ().size ());
		SpriteAnimation.Stop ();

		SpriteAnimation.SetImage ("green.png");
		SpriteAnimation.Start ();
		Thread.sleep (700);
		SpriteAnimation.ClearImage ();
		// The frame changes posted during the sleep now run against an empty frame list; the
		// overlay must stay and nothing may throw.
		shadowOf (Looper.getMainLooper ()).idle ();
		assertEquals (1, overlays ().size ());
	}

	// Stopping
	@Test
	public void stopRemovesTheOverlayAndPutsTheFirstFrameBack () throws InterruptedException {
		SpriteAnimation.SetImage ("red.png");
		SpriteAnimation.SetImage ("green.png");
		SpriteAnimation.Start ();
		// The view is kept because after Stop it is no longer reachable through the window
		// manager.
		ImageView image = shownImage ();
		awaitNextFrame (shownFrame ());
		SpriteAnimation.Stop ();
		assertEquals (0, overlays ().size ());
		// Stop puts red back on the removed view, even though green was showing.
		assertEquals ("200x100", size (frameOf (image)));

		// The timer is gone: the first frame stays.
		Thread.sleep (700);
		shadowOf (Looper.getMainLooper ()).idle ();
		// No frame change runs after Stop.
		assertEquals ("200x100", size (frameOf (image)));

		SpriteAnimation.Start ();
		assertEquals (1, overlays ().size ());
	}

	// Activity end
	@Test
	public void destroyingTheActivityRemovesTheOverlayAndStopStillStops () {
		SpriteAnimation.SetImage ("red.png");
		// The activity is only created, so that its destruction can be driven below.
		ActivityController<SpriteAnimation> controller = Robolectric.buildActivity (SpriteAnimation.class).create ();
		SpriteAnimation.Start ();
		assertEquals (1, overlays ().size ());
		controller.destroy ();
		shadowOf (Looper.getMainLooper ()).idle ();
		// Idling runs the work posted during destroy, after which the overlay is gone.
		assertEquals (0, overlays ().size ());
		SpriteAnimation.Stop ();
		SpriteAnimation.Start ();
		// Stop after the destroy does not throw, and a later Start shows a new overlay.
		assertEquals (1, overlays ().size ());
	}

	private static List<LinearLayout> overlays () {
		WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication ().getSystemService (Context.WINDOW_SERVICE);
		List<LinearLayout> overlays = new ArrayList<> ();
		for (View view : ((ShadowWindowManagerImpl) shadowOf (windowManager)).getViews ()) {
			// Other root views, such as toasts, are skipped.
			if (view instanceof LinearLayout) overlays.add ((LinearLayout) view);
		}
		return overlays;
	}

	private static LinearLayout overlay () {
		List<LinearLayout> overlays = overlays ();
		// Any test that reads the overlay also asserts that there is exactly one.
		assertEquals (1, overlays.size ());
		return overlays.get (0);
	}

	private static ImageView shownImage () {
		return (ImageView) overlay ().getChildAt (0);
	}

	private static Bitmap shownFrame () {
		return frameOf (shownImage ());
	}

	private static Bitmap frameOf (ImageView image) {
		return ((BitmapDrawable) image.getDrawable ()).getBitmap ();
	}

	/** Runs the frame changes that the timer posts until the overlay shows another frame. */
	private static Bitmap awaitNextFrame (Bitmap shown) throws InterruptedException {
		// The loop polls 500 times every 10 ms, about 5 s in all.
		for (int i = 0; i < 500; i++) {
			Thread.sleep (10);
			shadowOf (Looper.getMainLooper ()).idle ();
			// The comparison is by identity, so a different Bitmap object counts as a change even
			// if it has the same size.
			if (shownFrame () != shown) return shownFrame ();
		}
		throw new AssertionError ("the frame shown did not change");
	}

	private static String size (Bitmap frame) {
		return frame.getWidth () + "x" + frame.getHeight ();
	}

	private static String padding (View view) {
		return view.getPaddingLeft () + "," + view.getPaddingTop () + "," + view.getPaddingRight () + "," + view.getPaddingBottom ();
	}
}
