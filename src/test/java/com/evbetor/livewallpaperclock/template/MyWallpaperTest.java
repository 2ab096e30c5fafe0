/*
 * Runs MyWallpaper's engine under Robolectric the way the wallpaper host would, then checks what
 * the engine draws by reading the recording canvas's frame as text. setUp launches MainScreen,
 * which stores a 320x470 screen size, and posts a sticky battery broadcast at level 40. It then
 * creates the service and attaches a fresh engine. Each test then sends surface, visibility,
 * touch, broadcast or destroy callbacks and advances the main looper itself, because redraws are
 * posted there. Art is recognised by drawable name in the canvas description.
 */
package com.evbetor.livewallpaperclock.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

/** The wallpaper as the host runs it: the service created, onCreateEngine(), then the engine's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MyWallpaperTest {

	/**
	 * Rebuilt by setUp before each test, and Robolectric gives each test a fresh application, so
	 * preferences written in one test never reach another.
	 */
	Application app;
	MyWallpaper service;
	MyWallpaper.MyWallpaperEngine engine;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// MainScreen runs inside start() before the service is created, so the engine finds the
		// 320x470 size already stored.
		service = WallpaperHost.start();
		engine = newEngine();
	}

	/**
	 * attach sets the flag that lets the engine draw, so an engine made here can produce frames as
	 * soon as it gets a surface callback.
	 */
	MyWallpaper.MyWallpaperEngine newEngine() throws Exception {
		WallpaperService.Engine e = service.onCreateEngine();
		WallpaperHost.attach(e);
		return (MyWallpaper.MyWallpaperEngine) e;
	}

	/**
	 * Each surface lock hands back the same recording canvas, so a shadow taken once also records
	 * every later frame. redrawsEachSecondOnlyWhileVisible relies on this.
	 */
	ShadowCanvas canvas() {
		return WallpaperHost.canvas(engine);
	}

	/** What the engine draws when the host changes its surface. */
	String surfaceChanged() {
		// Clearing the history first leaves the description holding only the frame drawn by this
		// onSurfaceChanged.
		canvas().resetCanvasHistory();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
		return canvas().getDescription();
	}

	void visible(boolean visible) throws Exception {
		WallpaperHost.setVisible(engine, visible);
	}

	/**
	 * The trailing space in the match keeps "bg1" from matching a line for "bg10". A drawable
	 * missing from the frame fails the test through the AssertionError.
	 */
	static String line(String frame, String drawable) {
		for (String l : frame.split("\n"))
			if (l.contains("drawable/" + drawable + " "))
				return l;
		throw new AssertionError(drawable + " not drawn in\n" + frame);
	}

	/**
	 * commit() writes synchronously, so the engine reads the new value on the very next callback.
	 */
	void pref(String file, String key, String value) {
		app.getSharedPreferences(file, 0).edit().putString(key, value).commit();
	}

	@Test
	public void drawsBackgroundDialAndHandsFromTheCurrentTime() {
		// The two calendars bracket the draw, so the seconds check passes even if a second ticks
		// during it; at second 59, for example, either 354 or 0 is accepted.
		Calendar before = Calendar.getInstance();
		String frame = surfaceChanged();
		Calendar after = Calendar.getInstance();

		// 720x1280 art on 320x470: ratio max(320 / 720, 470 / 1280) = 0.444, centred.
		assertTrue(line(frame, "bg1").contains("scaled to 320 x 568 with filter true transformed by Matrix[pre=[], set={translate=0.0 -49.0}"));
		// The centring offsets come from the dial's scaled size: (320 - 266) / 2 = 27 and (470 -
		// 266) / 2 = 102.
		assertTrue(line(frame, "ticks_c1").contains("scaled to 266 x 266 with filter true transformed by Matrix[pre=[], set={translate=27.0 102.0}"));
		// The background must come first in the frame so that the dial is painted over it.
		assertTrue(frame.indexOf("drawable/bg1 ") < frame.indexOf("drawable/ticks_c1 "));
		// Each hand turns about 133,133, half the 266 dial, before being moved to the dial's
		// corner, so all three hands share the dial's centre.
		for (String hand : new String[] { "hour_1", "min_1", "sec_1" })
			assertTrue(line(frame, hand).contains(" 133.0 133.0, translate 27.0 102.0]"));
		String seconds = line(frame, "sec_1");
		assertTrue(seconds.contains("rotate " + before.get(Calendar.SECOND) * 6 + ".0 ")
				|| seconds.contains("rotate " + after.get(Calendar.SECOND) * 6 + ".0 "));
		assertTrue(line(frame, "min_1").contains("rotate " + after.get(Calendar.MINUTE) * 6 + ".0 "));
	}

	@Test
	public void checkDimensionsScalesTheBackgroundToCoverTheScreen() {
		int[][] cases = {
				// screen width, height, scaled background width, height
				{ 1080, 2160, 1215, 2160 }, // art smaller on both sides: the larger ratio, 2160 / 1280
				{ 600, 1600, 900, 1600 }, // art wider only: 1600 / 1280
				{ 800, 1000, 800, 1422 }, // art taller only: 800 / 720
		};
		// The scaled size is the art size times the larger ratio. For 600x1600 that ratio is 1600
		// / 1280 = 1.25, giving 720 * 1.25 = 900 by 1280 * 1.25 = 1600.
		for (int[] c : cases) {
			app.getSharedPreferences("MY_PREF", 0).edit().putInt("SCREEN_WIDTH", c[0]).putInt("SCREEN_HEIGHT", c[1]).commit();
			assertTrue(line(surfaceChanged(), "bg1").contains("scaled to " + c[2] + " x " + c[3] + " "));
		}
		// The art's own size: ratio 1, nothing scaled.
		app.getSharedPreferences("MY_PREF", 0).edit().putInt("SCREEN_WIDTH", 720).putInt("SCREEN_HEIGHT", 1280).commit();
		// With ratio 1, no bitmap in the frame is drawn scaled, including the small battery and
		// day dials.
		assertFalse(surfaceChanged().contains("scaled"));
	}

	@Test
	public void redrawsEachSecondOnlyWhileVisible() throws Exception {
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
		ShadowCanvas c = canvas();
		c.resetCanvasHistory();
		visible(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Each frame draws two texts, the day and the month, so 2 here means exactly one frame
		// ran.
		assertEquals(2, c.getTextHistoryCount());
		// The next frame is due at the start of the next second.
		long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
		// The delay runs to the next second boundary, so it always falls between 1 and 1000 ms.
		assertTrue(due > 0 && due <= 1000);
		shadowOf(Looper.getMainLooper()).idleFor(due, TimeUnit.MILLISECONDS);
		assertEquals(4, c.getTextHistoryCount());

		visible(false);
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// Three seconds pass with no new text, so hiding the wallpaper left no redraw pending.
		assertEquals(4, c.getTextHistoryCount());

		visible(true);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// Once the surface is destroyed, nothing more is drawn, even though the engine was just
		// made visible.
		assertEquals(4, c.getTextHistoryCount());
	}

	@Test
	public void onlyTheFirstThreeVisibleChangesOfAnEngineReloadTheBitmaps() throws Exception {
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
		for (int i = 0; i < 3; i++) {
			// assertNotSame checks identity, so it proves a new Bitmap object was loaded and not
			// just redrawn.
			Bitmap b = engine.backgoundImage;
			visible(true);
			assertNotSame(b, engine.backgoundImage);
		}
		Bitmap b = engine.backgoundImage;
		visible(true);
		assertSame(b, engine.backgoundImage);
		// The count of visibility changes is stored as a string under key c in file cc; four
		// changes leave it at "4".
		assertEquals("4", app.getSharedPreferences("cc", 0).getString("c", null));

		// A new engine has a fresh budget.
		engine = newEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
		b = engine.backgoundImage;
		visible(true);
		assertNotSame(b, engine.backgoundImage);
	}

	@Test
	public void customAndPredefinedClocksPickTheirArtFontAndColour() throws Exception {
		// Each preview file picks one part of a custom clock by number: background, dial ticks,
		// hands, and the widgets that set the small hand's art and the text colour and font.
		pref("previewBG", "BG", "2");
		pref("previewTicks", "ticks", "3");
		pref("previewHands", "hands", "4");
		pref("previewWidgets", "widgets", "5");
		app.getSharedPreferences("MY_PREF", 0).edit().putInt("X", 10).putInt("Y", 20).commit();
		String frame = surfaceChanged();
		for (String art : new String[] { "bg2", "hour_4", "min_4", "sec_4", "small_hand_5" })
			line(frame, art);
		// A saved position places the dial.
		assertTrue(line(frame, "ticks_c3").contains("set={translate=10.0 20.0}"));
		assertText(R.string.color5, R.string.font5);

		// Type "1" switches to a predefined clock. Art, colour and font then all follow pClock 6,
		// and the custom previews and the saved X/Y set above are ignored.
		pref("activity", "type", "1");
		pref("predefinedClock", "pClock", "6");
		frame = surfaceChanged();
		for (String art : new String[] { "bg6", "hour_6", "min_6", "sec_6", "small_hand_6" })
			line(frame, art);
		// A predefined clock is always centred.
		assertTrue(line(frame, "ticks_c6").contains("set={translate=27.0 102.0}"));
		assertText(R.string.color6, R.string.font6);
	}

	/**
	 * Checks the first text drawn in the frame. The expected colour is the string resource parsed
	 * by Color.parseColor, and the font is compared by family name through the typeface's shadow.
	 */
	void assertText(int color, int font) {
		ShadowCanvas.TextHistoryEvent text = canvas().getDrawnTextEvent(0);
		assertEquals(Color.parseColor(app.getString(color)), text.paint.getColor());
		ShadowTypeface typeface = Shadow.extract(text.paint.getTypeface());
		assertEquals(app.getString(font), typeface.getFontDescription().getFamilyName());
	}

	@Test
	public void batteryLevelTurnsTheBatteryHandAboutItsDial() {
		// The sticky broadcast's level, 40, is read at once: -180 * 40 / 100 + 90 = 18.
		String frame = surfaceChanged();
		// The small hand is scaled with its dial (both 80 x 80), so it turns about the dial's centre.
		assertTrue(line(frame, "battery_bg").contains("scaled to 80 x 80 with filter true transformed by Matrix[pre=[], set={}, post=[translate 80.0 150.0]]"));
		// The hand turns about 40,40, the centre of its 80x80 dial, and is then moved to the
		// dial's spot at 80,150.
		assertTrue(frame.contains("small_hand_1 scaled to 80 x 80 with filter true transformed by Matrix[pre=[], set={}, post=[rotate 18.0 40.0 40.0, translate 80.0 150.0]]"));

		// level: angle; a missing level reads as 0. The math is in ints, so 33 gives 31.
		Object[][] cases = { { 100, "-90.0" }, { 0, "90.0" }, { 33, "31.0" }, { null, "90.0" } };
		for (Object[] c : cases) {
			Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
			if (c[0] != null)
				battery.putExtra("level", (Integer) c[0]);
			app.sendBroadcast(battery);
			// Idling the main looper delivers the non-sticky broadcast to the engine's receiver
			// before the next frame is drawn.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue((String) c[1], surfaceChanged().contains("rotate " + c[1] + " 40.0 40.0, translate 80.0 150.0]"));
		}
	}

	@Test
	public void dayOfWeekTurnsTheDayHandAndTheDateBoxShowsDayAndMonth() {
		String frame = surfaceChanged();
		Date now = new Date();
		Calendar c = Calendar.getInstance();
		// Monday is at 0°, 51° a day; Sunday is at -51°.
		int angle = (c.get(Calendar.DAY_OF_WEEK) - 2) * 51;
		assertTrue(frame.contains("rotate " + angle + ".0 40.0 40.0, translate 80.0 240.0]"));
		line(frame, "date_bg");
		ShadowCanvas canvas = canvas();
		assertEquals(2, canvas.getTextHistoryCount());
		assertEquals(new SimpleDateFormat("dd").format(now), canvas.getDrawnTextEvent(0).text);
		// The day of the month is drawn first and the English month abbreviation second.
		assertEquals(new SimpleDateFormat("MMM", Locale.ENGLISH).format(now), canvas.getDrawnTextEvent(1).text);
	}

	/**
	 * Every event uses down time 0 at 100,100; only the event time and action differ.
	 */
	MotionEvent touch(long time, int action) {
		return MotionEvent.obtain(0, time, action, 100, 100, 0);
	}

	/**
	 * Two quick taps on the uptime clock: 50 ms presses, with the second press starting 150 ms
	 * after the first.
	 */
	void doubleTap() {
		long t = SystemClock.uptimeMillis();
		engine.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN));
		engine.onTouchEvent(touch(t + 50, MotionEvent.ACTION_UP));
		engine.onTouchEvent(touch(t + 150, MotionEvent.ACTION_DOWN));
		engine.onTouchEvent(touch(t + 200, MotionEvent.ACTION_UP));
	}

	@Test
	public void doubleTapOpensTheMainScreenUnlessTurnedOff() throws Exception {
		// The host sends touches only to an engine that turned them on.
		Field flags = WallpaperService.Engine.class.getDeclaredField("mWindowFlags");
		flags.setAccessible(true);
		assertEquals(0, flags.getInt(engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		doubleTap();
		Intent started = shadowOf(service).getNextStartedActivity();
		assertEquals(MainScreen.class.getName(), started.getComponent().getClassName());
		// NEW_TASK is required because the activity is started from the service, not from another
		// activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The first double tap above ran with cbx never set, so only an explicit false turns the
		// shortcut off.
		app.getSharedPreferences("MY_PREF", 0).edit().putBoolean("cbx", false).commit();
		doubleTap();
		assertNull(shadowOf(service).getNextStartedActivity());
	}

	@Test
	public void mainScreenStoresTheScreenSizeTheClockIsScaledTo() {
		// Robolectric's default display is 320x470, and MainScreen stored that size during setUp.
		assertEquals(320, app.getSharedPreferences("MY_PREF", 0).getInt("SCREEN_WIDTH", 0));
		assertEquals(470, app.getSharedPreferences("MY_PREF", 0).getInt("SCREEN_HEIGHT", 0));
		assertTrue(line(surfaceChanged(), "bg1").contains("scaled to 320 x 568 "));
	}

	@Test
	public void artThatCannotBeLoadedShowsAToastAndTheEngineGoesOn() throws Exception {
		pref("previewBG", "BG", "9");
		surfaceChanged();
		// Background number 9 fails to load, and the failure is reported only by this toast.
		assertEquals("Error while loading wallpaper!", ShadowToast.getTextOfLatestToast());

		pref("previewBG", "BG", "1");
		// Restoring a loadable background and becoming visible draws bg1 again, showing the
		// earlier failure did not stop the engine.
		visible(true);
		shadowOf(Looper.getMainLooper()).idle();
		line(canvas().getDescription(), "bg1");
	}

	@Test
	public void destroyStopsRedrawsAndRecyclesTheBitmaps() throws Exception {
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
		visible(true);
		shadowOf(Looper.getMainLooper()).idle();
		// The bitmaps are captured before onDestroy so their recycled state can be checked
		// afterwards.
		Bitmap[] bitmaps = { engine.backgoundImage, engine.backgroundClock, engine.hourHand, engine.minuteHand, engine.secondsHand,
				engine.batery, engine.days, engine.date, engine.daysHand };
		canvas().resetCanvasHistory();
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		engine.onDestroy();
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals("", canvas().getDescription());
		for (Bitmap b : bitmaps)
			assertTrue(b.isRecycled());
		// onDestroy unregisters exactly one receiver.
		assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
	}
}
