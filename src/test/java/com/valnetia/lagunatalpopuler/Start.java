/*
 * Finds every launcher activity declared for this package and opens each one in Robolectric, with
 * its audio and cache services created first. It waits until the list has rows, prints each
 * visible, non-empty text of its window and saves a PNG of the window under target/screens. Each
 * screen gets its own StartedServices, destroyed together with the activity before the next screen
 * opens, so no screen reuses another's services.
 */
package com.valnetia.lagunatalpopuler;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start command (see README): opens, in Robolectric, each screen that the manifest declares
 * as a launcher, prints the texts it shows and writes its screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void openLauncherScreens() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The package filter limits the query to this application's own launcher activities.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		File folder = new File("target/screens");
		folder.mkdirs();
		for(ResolveInfo screen : application.getPackageManager().queryIntentActivities(launcher, 0)) {
			StartedServices services = new StartedServices();
			services.bindable(AudioService.class, "com.valnetia.lagunatalpopuler.audio.action.START");
			services.bindable(AudioCacheService.class, null);
			Class<? extends Activity> screenClass = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
			// The launch intent keeps the launcher action and category, as a tap on a home screen
			// icon would send it.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass,
					new Intent(launcher).setClassName(application, screen.activityInfo.name)).setup();
			Activity activity = controller.get();
			RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
			// Any row count is enough here; the rows only need to be present before the window is
			// printed and drawn.
			services.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

			System.out.println("== " + screen.activityInfo.name);
			View window = activity.getWindow().getDecorView();
			printTexts(window);
			// The bitmap takes the size the setup layout gave the decor view; native graphics mode
			// draws real pixels into it.
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File file = new File(folder, screenClass.getSimpleName() + ".png");
			try(OutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file.getPath());
			controller.pause().stop().destroy();
			services.destroy();
		}
	}

	private static void printTexts(View view) {
		// A hidden view is skipped with all its children, since isShown is false for anything
		// below a hidden parent.
		if(!view.isShown()) {
			return;
		}
		if(view instanceof TextView && ((TextView)view).getText().length() > 0) {
			System.out.println(((TextView)view).getText());
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
				printTexts(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
