package com.torbevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README), not a test: starts the backend stand-in and the app's launcher,
 * runs the main looper until the home is up, prints what is on screen and writes a PNG of it.
 * -Dbackend.app=app-1001-lowpanel.json picks the definition to serve.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HomesTest.RealTabHost.class, HomesTest.RealTabSpec.class })
public class StartApp extends AppTestBase {

	@Override
	protected String appFile() {
		// Null when -Dbackend.app is not given.
		return System.getProperty("backend.app");
	}

	@Test
	public void start() throws Exception {
		Activity home = startHome();
		// Advances the clock 3 seconds, so tasks posted with delays up to that also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View decor = home.getWindow().getDecorView();
		// Done after the first idle so the web views created by then are found; the next second
		// runs what onPageFinished posts.
		finishWebViews(decor);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		TextView title = (TextView) home.findViewById(R.id.title_action_bar);
		System.out.println("Activity: " + home.getClass().getName());
		System.out.println("Title: " + (title != null ? title.getText() : ""));
		System.out.println("On screen: " + TestViews.texts(decor, null));

		// createBitmap throws on a width or height of 0, so the decor must have been laid out by
		// now.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws.
		File png = new File("target", "start-" + home.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getPath());
	}

	/**
	 * Robolectric's WebView never finishes loading: reports it as the browser would, to the web views
	 * that have a client.
	 */
	private static void finishWebViews(View view) {
		// WebView is itself a ViewGroup; testing it first keeps its inner children from being
		// walked.
		if (view instanceof WebView) {
			if (((WebView) view).getWebViewClient() != null)
				((WebView) view).getWebViewClient().onPageFinished((WebView) view, ((WebView) view).getUrl());
		} else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				finishWebViews(((ViewGroup) view).getChildAt(i));
	}
}
