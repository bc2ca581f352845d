package com.dev.app.meryam.fariss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the Android launcher with Robolectric as the host. It asks the package manager
 * for the manifest's MAIN/LAUNCHER activities, starts the one named by -Dscreen (the first by
 * default), prints what the screen shows and saves a PNG of its window under target/. Run it with
 * the README's start command; its name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			System.out.println("No screen compiles yet: there is nothing to start.");
			return;
		}
		String wanted = System.getProperty("screen", "");
		ActivityInfo screen = found.get(0).activityInfo;
		for (ResolveInfo each : found) {
			System.out.println("launcher entry: " + each.activityInfo.name);
			if (!wanted.isEmpty() && each.activityInfo.name.endsWith(wanted)) {
				screen = each.activityInfo;
			}
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.name);
		// The host's part: the services run, radio.example serves the screen's show list, and the
		// device plays any track for 30 seconds.
		ScreenHost host = new ScreenHost();
		host.pages.put("/" + type.getSimpleName() + "/shows.m3u", "#EXTM3U\n#EXTINF:60,Show One\nshow1.mp3\n");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		Activity activity = Robolectric.buildActivity(type, new Intent(main).setClassName(app, screen.name)).setup().get();
		host.waitFor(() -> ScreenHost.rows(activity) > 0);

		System.out.println("started: " + screen.name);
		System.out.println("title: " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target", type.getSimpleName() + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved: " + png.getPath());
		host.close();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), view instanceof RecyclerView ? indent + "row " + i + ": " : indent);
			}
		}
	}
}
