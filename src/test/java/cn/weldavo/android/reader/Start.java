package cn.weldavo.android.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import cn.weldavo.stub.ReaderServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's start in its host, Robolectric, the way a phone starts it: with the server stand-in
 * up and external storage mounted, it builds the manifest's launcher activity (with the real
 * MbookReaderApplication), lets the main looper run while it draws the window's frames as a
 * display does, and writes a screenshot of what shows to target/screens/. README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Started before the activity is built, so anything the launcher requests while it starts
		// finds the server up.
		ReaderServer.start();
		// Set before setup(), so any storage check the app makes at launch sees mounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest's launch intent, so this follows whichever activity
		// the manifest names. A package with no launcher activity gives a null intent and fails
		// here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
		View root = activity.getWindow().getDecorView();
		// The decor view's size is only known after setup().visible() has laid it out. A zero
		// width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// the display's part: a frame every 16 ms for 20 s, while the app's threads run beside
		for (int frame = 0; frame < 20000 / 16; frame++) {
			// 20000 / 16 gives 1250 frames. Idling first runs what was posted for this frame
			// before it is drawn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
			// Animations read the frame time from mAttachInfo during draw. Without this they would
			// see an old time and never advance.
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			root.draw(canvas);
			// Runs after the draw, so animations that ended during this frame are finished before
			// the next one.
			finishEndedAnimations(root);
			// Every tenth frame sleeps 10 ms of real time, about 1.25 s over the run, so the app's
			// background threads get to run and post back.
			if (frame % 10 == 0) {
				Thread.sleep(10);
			}
		}
		// Resolved against the working directory and made absolute, so the printed path can be
		// opened as it is.
		File file = new File("target/screens/" + launcher.getSimpleName() + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start: " + launcher.getName() + " shows; screenshot: " + file);
	}

	/**
	 * Robolectric runs a view's animation by itself and clears it at its end, where a device
	 * would end it on the next frame; a removed view that was animating then stays drawn. This
	 * ends it as the device's frame does.
	 */
	private static void finishEndedAnimations(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// This may be null until some child has disappeared with an animation.
			List<View> disappearing = ReflectionHelpers.getField(group, "mDisappearingChildren");
			if (disappearing != null) {
				// Iterates over a copy because finishAnimatingView removes the child from this
				// list.
				for (View child : new ArrayList<View>(disappearing)) {
					// Only children whose animation is already cleared. Ones still animating are
					// left to later frames.
					if (child.getAnimation() == null) {
						ReflectionHelpers.callInstanceMethod(group, "finishAnimatingView",
								ClassParameter.from(View.class, child), ClassParameter.from(Animation.class, null));
					}
				}
			}
			// Recurses so disappearing children of nested groups are finished too.
			for (int i = 0; i < group.getChildCount(); i++) {
				finishEndedAnimations(group.getChildAt(i));
			}
		}
	}
}
