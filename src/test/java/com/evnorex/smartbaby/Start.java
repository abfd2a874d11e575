/*
 * Launches SplashActivity and advances two seconds of looper time so that its delayed start of
 * LoginActivity fires. It then opens that screen, draws it into a PNG and prints its visible
 * texts. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.evnorex.smartbaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnorex.smartbaby.activity.LoginActivity;
import com.evnorex.smartbaby.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do: the launcher, under Robolectric, with the stand-in server as
 * the network. Leaves a picture of the screen it reaches in target/screenshots/ and prints its
 * texts. Run with the README's start command; the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTestCase {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Activity login = startedNext(LoginActivity.class);

		File png = screenshot(login, "login");
		System.out.println("Screen: " + login.getClass().getSimpleName() + " (picture: " + png + ")");
		printTexts(login.getWindow().getDecorView());
	}

	/** Draws the activity's window at a phone's size into target/screenshots/NAME.png. */
	static File screenshot(Activity activity, String name) throws Exception {
		// The decor is measured and laid out by hand at a fixed 480x800, so every run gives a
		// picture of the same size.
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshots/" + name + ".png");
		// The path is relative to the working directory, and the folder is created if needed.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().toString();
			// An empty field prints its hint in brackets, so the output still shows what the field
			// asks for.
			if (shown.isEmpty() && view instanceof EditText && text.getHint() != null)
				shown = "(" + text.getHint() + ")";
			if (!shown.isEmpty())
				System.out.println("  " + shown);
		}
		// Children are visited depth-first in child order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
