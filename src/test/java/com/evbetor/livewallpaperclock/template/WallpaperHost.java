package com.evbetor.livewallpaperclock.template;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Android's wallpaper host, played by Robolectric. run() starts the app as a user does: MainScreen
 * from the launcher, then the MyWallpaper service, its engine attached and shown for three seconds,
 * printing each frame it draws. Start it with: mvn -q test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	/** Lets the engine draw, as the host does once it has attached it. */
	static void attach(WallpaperService.Engine engine) throws Exception {
		Field f = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		f.setAccessible(true);
		f.setBoolean(engine, true);
	}

	/** Reports visibility as the host does: isVisible() answers it, then the engine is told. */
	static void setVisible(WallpaperService.Engine engine, boolean visible) throws Exception {
		Field f = WallpaperService.Engine.class.getDeclaredField("mReportedVisible");
		f.setAccessible(true);
		f.setBoolean(engine, visible);
		engine.onVisibilityChanged(visible);
	}

	/** The recording canvas that each lock of the engine's surface gives. */
	static ShadowCanvas canvas(WallpaperService.Engine engine) {
		Canvas c = engine.getSurfaceHolder().lockCanvas();
		engine.getSurfaceHolder().unlockCanvasAndPost(c);
		return shadowOf(c);
	}

	/**
	 * The launcher starts MainScreen, which stores the screen size (320x470 here); then, with the
	 * device's battery at 40%, the host creates the wallpaper service.
	 */
	static MyWallpaper start() {
		Robolectric.buildActivity(MainScreen.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40));
		return Robolectric.setupService(MyWallpaper.class);
	}

	@Test
	public void run() throws Exception {
		WallpaperService.Engine engine = start().onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		attach(engine);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
		setVisible(engine, true);
		ShadowCanvas canvas = canvas(engine);
		for (int i = 0; i < 3; i++) {
			canvas.resetCanvasHistory();
			shadowOf(Looper.getMainLooper()).runOneTask();
			System.out.println("Frame " + (i + 1) + ", text \"" + canvas.getDrawnTextEvent(0).text + "\" \"" + canvas.getDrawnTextEvent(1).text
					+ "\":\n" + canvas.getDescription());
			Thread.sleep(1000);
		}
		setVisible(engine, false);
		engine.onSurfaceDestroyed(holder);
		engine.onDestroy();
	}
}
