/*
 * Launches the app, runs hostServices, then shows the activity the app asked to start next, if
 * there is one, and makes it the screen to capture. After a fixed three-second wait it prints the
 * activity's class name and title. It then walks the decor view with print and draws the same view
 * into an ARGB bitmap that is written as a PNG.
 */
package com.kw.chat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (mvn -q test -Dtest=Start): the stand-in network, then the app as the launcher starts it. Prints the texts
 * on the screen and saves target/start.png. The host's part only: no login, no clicks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Activity top = launch();
		hostServices();
		Intent next = Shadows.shadowOf(app).getNextStartedActivity();
		// Only one queued start is followed, and its class is loaded from the class name in the
		// intent's component.
		if (next != null) top = show(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		long settled = System.currentTimeMillis() + 3000;
		waitFor("the screen to settle", () -> System.currentTimeMillis() > settled);
		View root = top.getWindow().getDecorView();
		System.out.println("== " + top.getClass().getSimpleName() + ": " + top.getTitle());
		print(root);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot: " + png.getAbsolutePath());
	}

	private static void print(View v) {
		// A view that is not VISIBLE is skipped together with its whole subtree, because its
		// children are reached only after this check.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString().trim();
			// An empty field prints its hint in brackets instead.
			if (s.isEmpty() && t.getHint() != null) s = "[" + t.getHint() + "]";
			if (!s.isEmpty()) System.out.println(s);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
