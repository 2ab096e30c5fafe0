/*
 * Draws an analog clock live wallpaper made of a background image, a tick face, hour, minute and
 * second hands, a battery dial, a day-of-week dial and a date and month box. SetBitmaps picks the
 * images from shared preferences, scales them to the stored screen size and fixes the clock's
 * position. Draw then paints every layer in order, driven by a Handler loop that reschedules
 * itself each second while the wallpaper is visible. A battery broadcast receiver feeds the level
 * shown by the battery dial, and a double tap can open MainScreen. Draw depends on fields filled
 * by SetBitmaps, which runs from onSurfaceChanged and onVisibilityChanged.
 */
package com.evbetor.livewallpaperclock.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.wamslib.WAMS;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MyWallpaper extends WallpaperService {

	public MyWallpaper() {

	}

	@Override
	public Engine onCreateEngine() {

		// The host calls this for each wallpaper instance it shows, such as a preview and the home
		// screen, so each engine has its own bitmaps, handler and receiver.
		return new MyWallpaperEngine();
	}

	public class MyWallpaperEngine extends Engine {

		/**
		 * The only message code the update handler reacts to; one pending message of this kind is
		 * the whole redraw loop.
		 */
		static final int MSG_UPDATE_TIME = 0;
		/**
		 * x and y are the top-left of the clock face; centerX and centerY are derived from them
		 * and clockWidth in SetBitmaps, and every dial and hand is placed relative to that center.
		 */
		int width, height, clockWidth, x, y, centerX, centerY;
		Bitmap backgoundImage, backgroundClock, hourHand, minuteHand, secondsHand, batery, days, date, daysHand;
		Handler update = null;
		Paint handsPaint;
		Paint textPaint;
		String dayOfMonth, currentMonth;

		int dayOfWeek = 0;

		/**
		 * Starts at 100 so the battery hand has a value before the first broadcast arrives; the
		 * drawing code treats it as a percentage.
		 */
		int bateryLevel = 100;
		private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
				// current level at once; a missing extra gives 0.
				bateryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				Log.e("TAG", String.valueOf(bateryLevel));

			}
		};
		GestureDetector mGestureDetector;

		MyWallpaperEngine() {

			// Resets the counter that onVisibilityChanged reads, so each new engine reloads its
			// bitmaps on its first three visible events.
			Editor e = getSharedPreferences("cc", MODE_PRIVATE).edit();
			e.putString("c", "1").apply();
			
			// Registered on the application context, and onDestroy unregisters it on the same
			// context, as a receiver must be removed through the context it was registered on.
			getApplicationContext().registerReceiver(this.mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			mGestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());
			// The host sends an engine no touches until it asks for them.
			setTouchEventsEnabled(true);
			// The handler is tied to the looper of the thread that builds the engine, so Draw runs
			// on that thread.
			update = new Handler() {
				@Override
				public void handleMessage(Message message) {

					switch (message.what) {

					case MSG_UPDATE_TIME:
						Draw();
						// The loop stops itself when hidden, and onVisibilityChanged restarts it
						// with an immediate message.
						if (isVisible()) {
							// schedule the next redraw at the start of the next second
							long rate = TimeUnit.SECONDS.toMillis(1);
							long time = System.currentTimeMillis();
							// Aligns ticks to whole seconds: at a time ending in 250 ms the delay
							// is 1000 - 250 = 750 ms; exactly on a second it is a full 1000 ms,
							// never 0.
							long delay = rate - time % rate;
							update.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delay);
						}

					}
				}
			};

		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			// Every touch goes to the detector, which calls GestureListener back when it
			// recognises a double tap.
			mGestureDetector.onTouchEvent(event);

		}

		private class GestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			// double tap
			@Override
			public boolean onDoubleTap(MotionEvent e) {

				float x = e.getX();
				float y = e.getY();

				Log.d("Double Tap", "Tapped at: (" + x + "," + y + ")");

				// The preference defaults to true, so the double tap acts unless it was explicitly
				// stored as false.
				boolean b = getSharedPreferences("MY_PREF", MODE_PRIVATE).getBoolean("cbx", true);
				if (b) {
					WAMS.getInstance().finish();
					// The context here is a service with no activity task of its own, so
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from it.
					startActivity(new Intent(MyWallpaper.this, MainScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}

				return true;
			}

		}

		private void Draw() {

			try {

				// Date fields are refreshed on every frame, so the text and day dial change at
				// midnight without a reload.
				Calendar calendar = Calendar.getInstance();
				dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
				dayOfMonth = getDate();
				currentMonth = getMonth();

				SurfaceHolder holder = getSurfaceHolder();
				Canvas c = null;
				try {

					c = holder.lockCanvas();
					if (c != null) {

						// Clearing the whole surface first stops the previous frame's hands from
						// showing through.
						c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						Matrix m = new Matrix();
						// Centers the background on the stored screen size; after SetBitmaps
						// scaling it is at least screen-sized, so the offsets are zero or negative
						// and the overflow is cut evenly on both sides.
						m.setTranslate((width - backgoundImage.getWidth()) / 2, (height - backgoundImage.getHeight()) / 2);
						c.drawBitmap(backgoundImage, m, handsPaint);
						Log.e("DRAW", String.valueOf((width - backgoundImage.getWidth()) / 2) + "   "
								+ String.valueOf((height - backgoundImage.getHeight()) / 2));
						// Order sets the stacking: face, then the small dials and date box, then
						// the main hands last so they lie over everything else.
						DrawClockBackground(c);
						DrawBatteryClock(c);
						DrawDayOfWeekClock(c);
						DrawDateAndMonth(c);
						DrawMainClockHands(c);
					}
				} finally {
					// The finally posts the canvas even if a draw step threw partway, so the
					// surface is never left locked.
					if (c != null) {
						holder.unlockCanvasAndPost(c);
					}
				}

			} catch (Throwable t) {
				// Catching Throwable keeps a frame drawn before SetBitmaps has filled the bitmaps,
				// where a bitmap may be null, from ending the handler; the next tick simply tries
				// again.
				t.printStackTrace();
			}
		}

		private void DrawClockBackground(Canvas canvas) {

			Matrix m = new Matrix();
			// SetBitmaps writes x and y from stored or centered values, so the centering branch
			// runs only if both are stored as -1.
			if (x == -1 && y == -1)
				m.setTranslate((width - backgroundClock.getWidth()) / 2, (height - backgroundClock.getHeight()) / 2);
			else
				m.setTranslate(x, y);

			canvas.drawBitmap(backgroundClock, m, handsPaint);

		}

		private void DrawDateAndMonth(Canvas canvas) {
			Matrix m = new Matrix();
			// The date plate's left edge sits a quarter of its width right of the clock center,
			// and its vertical middle is on centerY.
			m.postTranslate(centerX + date.getWidth() / 4, centerY - date.getHeight() / 2);
			canvas.drawBitmap(date, m, handsPaint);

			// Text box for the day number, placed as fractions of the plate so it follows the
			// plate whatever the scaling.
			RectF r = new RectF((float) (centerX + date.getWidth() / 3.5), (float) (centerY - date.getHeight() / 7.5),
					(float) (centerX + date.getWidth() / 1.4), centerY + date.getHeight() / 7);
			Rect bounds = new Rect();
			textPaint.getTextBounds(dayOfMonth, 0, dayOfMonth.length(), bounds);

			// Horizontal centering subtracts half the measured width; the baseline is pushed down
			// by half the glyph height, e.g. bounds 22 px tall puts it 11 px below the box center
			// so the digits look vertically centered.
			canvas.drawText(dayOfMonth, r.centerX() - textPaint.measureText(dayOfMonth) / 2, r.centerY() + (bounds.bottom - bounds.top) / 2,
					textPaint);

			Rect mon = new Rect();
			textPaint.getTextBounds(currentMonth, 0, currentMonth.length(), mon);
			// Second text box, further right on the same plate, for the month abbreviation, laid
			// out the same way.
			RectF rm = new RectF((float) (centerX + date.getWidth() / 1.3), (float) (centerY - date.getHeight() / 7.5),
					(float) (centerX + date.getWidth() * 1.22), (float) (centerY + date.getHeight() / 7.5));
			canvas.drawText(currentMonth, rm.centerX() - textPaint.measureText(currentMonth) / 2,
					rm.centerY() + (mon.bottom - mon.top) / 2, textPaint);

		}

		private void DrawBatteryClock(Canvas canvas) {

			Matrix m = new Matrix();
			// The battery dial sits left of center and above it; its top is days.getWidth() plus
			// one fifteenth of it above centerY, mirroring the day dial's gap below centerY.
			m.postTranslate((centerX - batery.getWidth()), centerY - days.getWidth() - days.getWidth() / 15);
			canvas.drawBitmap(batery, m, handsPaint);

			Matrix hand = new Matrix();
			// Integer math maps the level onto a half turn: 100 gives -90 degrees, 50 gives 0, 0
			// gives 90; 33 gives -5940 / 100 = -59, so 31 degrees.
			hand.postRotate(-180 * bateryLevel / 100 + 90, daysHand.getWidth() / 2, daysHand.getHeight() / 2);
			// Rotation is about the bitmap's own center and happens before the translate, so the
			// hand turns in place and is then moved onto the dial's top-left.
			hand.postTranslate((centerX - batery.getWidth()), centerY - days.getWidth() - days.getWidth() / 15);
			canvas.drawBitmap(daysHand, hand, handsPaint);
		}

		private void DrawDayOfWeekClock(Canvas canvas) {
			Matrix m = new Matrix();
			m.postTranslate(centerX - days.getWidth(), centerY + days.getWidth() / 15);
			canvas.drawBitmap(days, m, handsPaint);

			Matrix hand = new Matrix();
			// Calendar counts Sunday as 1 to Saturday as 7 and 360 / 7 is the integer 51, so
			// Monday gives 0 degrees and Saturday 255; Sunday gives -51, since Java's % keeps the
			// sign.
			hand.postRotate((((dayOfWeek - 2) * (360 / 7)) % (360)), daysHand.getWidth() / 2, daysHand.getHeight() / 2);
			hand.postTranslate(centerX - days.getWidth(), centerY + days.getWidth() / 15);
			canvas.drawBitmap(daysHand, hand, handsPaint);
		}

		private void DrawMainClockHands(Canvas canvas) {
			Calendar c = Calendar.getInstance();

			Matrix matrixHour = new Matrix();
			// Calendar.HOUR runs 0 to 11; each hour is 30 degrees and each minute adds half a
			// degree, so 3:30 gives 90 + 15 = 105 degrees.
			matrixHour.postRotate((float)(c.get(Calendar.HOUR) * 30 + c.get(Calendar.MINUTE) * 0.5) % 360, hourHand.getWidth() / 2, hourHand.getHeight() / 2);
			matrixHour.postTranslate(centerX - hourHand.getWidth() / 2, centerY - hourHand.getHeight() / 2);
			canvas.drawBitmap(hourHand, matrixHour, handsPaint);

			Matrix matrixMin = new Matrix();
			// Six degrees per whole minute, so this hand jumps once a minute rather than creeping
			// with the seconds.
			matrixMin.postRotate((c.get(Calendar.MINUTE) * 6) % 360, minuteHand.getWidth() / 2, minuteHand.getHeight() / 2);
			matrixMin.postTranslate(centerX - minuteHand.getWidth() / 2, centerY - minuteHand.getHeight() / 2);
			canvas.drawBitmap(minuteHand, matrixMin, handsPaint);

			Matrix matrixSec = new Matrix();
			matrixSec.postRotate((c.get(Calendar.SECOND) * 6) % 360, secondsHand.getWidth() / 2, secondsHand.getHeight() / 2);
			matrixSec.postTranslate(centerX - secondsHand.getWidth() / 2, centerY - secondsHand.getHeight() / 2);
			canvas.drawBitmap(secondsHand, matrixSec, handsPaint);

		}

		@Override
		public void onVisibilityChanged(boolean visible) {

			// Reads the counter the constructor reset to "1"; if it is not a number, parseInt
			// throws here.
			int count = Integer.parseInt(getSharedPreferences("cc", MODE_PRIVATE).getString("c", "1"));
			Log.e("COUNT",String.valueOf(count));
			if (visible) {

				// reload the bitmaps only for the first few visibility changes
				if (count < 4) {
					try {
						SetBitmaps();
					} catch (Throwable e) {
						Toast.makeText(getApplicationContext(), "Error while loading wallpaper!", Toast.LENGTH_SHORT).show();
					}
					// Incremented even when loading failed, so a failing load is only retried
					// until the counter reaches 4.
					count++;
					Editor e=getSharedPreferences("cc", MODE_PRIVATE).edit();
						e.putString("c", String.valueOf(count)).apply();
					
				}
				// Starts the loop with one immediate frame; after that the handler reschedules
				// itself.
				update.sendEmptyMessage(MSG_UPDATE_TIME);
			} else {
				// Removing pending messages is what stops the loop while hidden, which avoids
				// drawing to an unseen surface.
				update.removeMessages(MSG_UPDATE_TIME);
			}

		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.e("TAG", "SURFACE CHANGE");
			// Size comes from values stored in preferences, not from the width and height passed
			// to this callback; the default of 1 is used when nothing is stored.
			this.width = getSharedPreferences("MY_PREF", MODE_PRIVATE).getInt("SCREEN_WIDTH", 1);
			this.height = getSharedPreferences("MY_PREF", MODE_PRIVATE).getInt("SCREEN_HEIGHT", 1);

			// The shared paint for all bitmaps is created here, and bitmap filtering smooths the
			// rotated and scaled hands.
			handsPaint = new Paint();
			handsPaint.setFilterBitmap(true);
			handsPaint.setAntiAlias(true);

			Calendar calendar = Calendar.getInstance();
			dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
			dayOfMonth = getDate();
			currentMonth = getMonth();

			// Loading and a first frame happen together, so the new size shows at once without
			// waiting for the next tick.
			try {
				SetBitmaps();
				Draw();
			} catch (Throwable e) {
				Toast.makeText(getApplicationContext(), "Error while loading wallpaper!", Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			Log.e("TAG", "SURFACE CREATE");
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Stops the redraw chain so no frame tries to lock a surface that no longer exists.
			update.removeMessages(MSG_UPDATE_TIME);
			Log.e("TAG", "SURFACE DESTROY");

		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Messages are removed before bitmaps are recycled, so no queued frame can draw a
			// recycled bitmap.
			update.removeMessages(MSG_UPDATE_TIME);
			getApplicationContext().unregisterReceiver(mBatInfoReceiver);
			DestroyBitmaps();
			Log.e("TAG", "DESTROY");

		}

		void SetBitmaps() {
			Log.e("SET", "BITMAPS");
			int clockType = 0;
			// A stored type of 1 selects one numbered set for every part; any other value builds
			// the clock from separate background, ticks, hands and widget numbers.
			if (Integer.parseInt(getSharedPreferences("activity", MODE_PRIVATE).getString("type", "0")) == 1) {
				clockType = Integer.parseInt(getSharedPreferences("predefinedClock", MODE_PRIVATE).getString("pClock", "0"));
				// Resource names are built by appending the number, e.g. set 3 loads bg3,
				// ticks_c3, hour_3, min_3, sec_3 and small_hand_3, each looked up by name in this
				// package.
				backgoundImage = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("bg" + clockType, "drawable", getPackageName()));
				backgroundClock = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("ticks_c" + clockType, "drawable", getPackageName()));
				hourHand = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("hour_" + clockType, "drawable", getPackageName()));
				minuteHand = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("min_" + clockType, "drawable", getPackageName()));
				secondsHand = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("sec_" + clockType, "drawable", getPackageName()));
				daysHand = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("small_hand_" + clockType, "drawable", getPackageName()));

				// The same number chooses the font and text color for the date box.
				InitPaint(clockType);
			} else {
				// Each part has its own preference, each defaulting to "1".
				int bgKey = Integer.parseInt(getSharedPreferences("previewBG", MODE_PRIVATE).getString("BG", "1"));
				int ticksKey = Integer.parseInt(getSharedPreferences("previewTicks", MODE_PRIVATE).getString("ticks", "1"));
				int handsKey = Integer.parseInt(getSharedPreferences("previewHands", MODE_PRIVATE).getString("hands", "1"));
				int widgetsKey = Integer.parseInt(getSharedPreferences("previewWidgets", MODE_PRIVATE).getString("widgets", "1"));
	
				backgoundImage = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("bg" + bgKey, "drawable", getPackageName()));
				backgroundClock = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("ticks_c" + ticksKey, "drawable", getPackageName()));
				hourHand = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("hour_" + handsKey, "drawable", getPackageName()));
				minuteHand = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("min_" + handsKey, "drawable", getPackageName()));
				secondsHand = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("sec_" + handsKey, "drawable", getPackageName()));
				daysHand = BitmapFactory.decodeResource(getResources(),
						getResources().getIdentifier("small_hand_" + widgetsKey, "drawable", getPackageName()));
	
				InitPaint(widgetsKey);
			}

			// The battery, day and date plates are fixed images shared by every clock set.
			batery = BitmapFactory.decodeResource(getResources(), R.drawable.battery_bg);
			days = BitmapFactory.decodeResource(getResources(), R.drawable.days_bg);
			date = BitmapFactory.decodeResource(getResources(), R.drawable.date_bg);

			// One factor, taken from the background alone, scales every bitmap, so the clock parts
			// keep their size relative to each other; e.g. a 1440x2560 background on 1080x1920
			// gives 0.75 and a 400 px face becomes 300 px.
			float ratio = CheckDimensions(backgoundImage.getWidth(), backgoundImage.getHeight(), width, height);

			if (ratio != 1) {
				backgoundImage = Bitmap.createScaledBitmap(backgoundImage, (int) (backgoundImage.getWidth() * ratio),
						(int) (backgoundImage.getHeight() * ratio), true);
				backgroundClock = Bitmap.createScaledBitmap(backgroundClock, (int) (backgroundClock.getWidth() * ratio),
						(int) (backgroundClock.getHeight() * ratio), true);
				hourHand = Bitmap.createScaledBitmap(hourHand, (int) (hourHand.getWidth() * ratio), (int) (hourHand.getHeight() * ratio), true);
				minuteHand = Bitmap.createScaledBitmap(minuteHand, (int) (minuteHand.getWidth() * ratio),
						(int) (minuteHand.getHeight() * ratio), true);
				secondsHand = Bitmap.createScaledBitmap(secondsHand, (int) (secondsHand.getWidth() * ratio),
						(int) (secondsHand.getHeight() * ratio), true);
				batery = Bitmap.createScaledBitmap(batery, (int) (batery.getWidth() * ratio), (int) (batery.getHeight() * ratio), true);
				days = Bitmap.createScaledBitmap(days, (int) (days.getWidth() * ratio), (int) (days.getHeight() * ratio), true);
				date = Bitmap.createScaledBitmap(date, (int) (date.getWidth() * ratio), (int) (date.getHeight() * ratio), true);
				daysHand = Bitmap.createScaledBitmap(daysHand, (int) (daysHand.getWidth() * ratio), (int) (daysHand.getHeight() * ratio), true);
			}

			// The face is treated as square: clockWidth is used for both the horizontal and
			// vertical center.
			clockWidth = backgroundClock.getWidth();

			if (Integer.parseInt(getSharedPreferences("activity", MODE_PRIVATE).getString("type", "0")) == 1) {
				// Centered on the stored screen: width 1080 and clockWidth 300 give x = 390 and
				// centerX = 540.
				x = width / 2 - clockWidth / 2;
				y = height / 2 - clockWidth / 2;
				centerX = clockWidth / 2 + x;
				centerY = clockWidth / 2 + y;
			} else {
				// Stored X and Y place the custom clock, falling back to the centered position
				// when absent.
				x = getSharedPreferences("MY_PREF", MODE_PRIVATE).getInt("X", width / 2 - clockWidth / 2);
				y = getSharedPreferences("MY_PREF", MODE_PRIVATE).getInt("Y", height / 2 - clockWidth / 2);
				centerX = clockWidth / 2 + x;
				centerY = clockWidth / 2 + y;
			}

		}

		/**
		 * Returns the factor that makes the bitmap cover the whole screen in both directions while
		 * keeping its aspect ratio.
		 */
		private float CheckDimensions(int bmpWidth, int bmpHeight, int screenWidth, int screenHeight) {

			float ret = 1;

			// Both sides at least the screen's: the larger ratio shrinks the least, e.g. 1080x1920
			// on 720x1280 gives 0.667; equal sizes give exactly 1, which SetBitmaps treats as no
			// scaling.
			if (bmpWidth >= screenWidth && bmpHeight >= screenHeight) {
				float ratioW = (float) screenWidth / bmpWidth;
				float ratioH = (float) screenHeight / bmpHeight;
				ret = Math.max(ratioW, ratioH);
			} else if (bmpWidth <= screenWidth && bmpHeight <= screenHeight) {
				float ratioW = (float) screenWidth / bmpWidth;
				float ratioH = (float) screenHeight / bmpHeight;
				ret = Math.max(ratioW, ratioH);
			} else if (bmpWidth > screenWidth && bmpHeight <= screenHeight) {
				ret = (float) screenHeight / bmpHeight;
			} else if (bmpHeight > screenHeight && bmpWidth <= screenWidth) {
				ret = (float) screenWidth / bmpWidth;
			}
			return ret;
		}

		private void InitPaint(int typeface) {
			// A new Paint each call, so a previous set's font and color never carry over.
			textPaint = new Paint();
			textPaint.setFilterBitmap(true);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(30);
			textPaint.setColor(Color.BLACK);
			Typeface t = null;
			// Only numbers 1 to 6 change font and color; any other number leaves black text and a
			// null typeface, which setTypeface takes as the default.
			switch (typeface) {
			case 1:
				t = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font1));
				// parseColor throws on a string it cannot read, and the exception reaches
				// SetBitmaps' callers, which show the error toast.
				textPaint.setColor(Color.parseColor(getString(R.string.color1)));
				break;
			case 2:
				t = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font2));
				textPaint.setColor(Color.parseColor(getString(R.string.color2)));
				break;
			case 3:
				t = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font3));
				textPaint.setColor(Color.parseColor(getString(R.string.color3)));
				break;
			case 4:
				t = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font4));
				textPaint.setColor(Color.parseColor(getString(R.string.color4)));
				break;
			case 5:
				t = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font5));
				textPaint.setColor(Color.parseColor(getString(R.string.color5)));
				break;
			case 6:
				t = Typeface.createFromAsset(getApplicationContext().getAssets(), getString(R.string.font6));
				textPaint.setColor(Color.parseColor(getString(R.string.color6)));
				break;
			}
			textPaint.setTypeface(t);
		}

		private void RescaleBitmaps() {
			backgroundClock = rescaleBitmap(backgroundClock, width, height);
			minuteHand = rescaleBitmap(minuteHand, backgroundClock.getWidth(), backgroundClock.getHeight());
			secondsHand = rescaleBitmap(secondsHand, backgroundClock.getWidth(), backgroundClock.getHeight());
			hourHand = rescaleBitmap(hourHand, backgroundClock.getWidth(), backgroundClock.getHeight());
			batery = rescaleBitmap(batery, (int) Math.floor(backgroundClock.getWidth() / 3.3), (int) Math.floor(backgroundClock.getHeight() / 3.3));
			days = rescaleBitmap(days, (int) Math.floor(backgroundClock.getWidth() / 3.3), (int) Math.floor(backgroundClock.getHeight() / 3.3));
			date = rescaleBitmap(date, (int) Math.floor(backgroundClock.getWidth() / 3.3), (int) Math.floor(backgroundClock.getHeight() / 3.3));
			daysHand = rescaleBitmap(daysHand, (int) (backgroundClock.getWidth() / 3.3), (int) (backgroundClock.getHeight() / 3.3));

		}

		private Bitmap rescaleBitmap(Bitmap b, int SCREEN_WIDTH, int SCREEN_HEIGTH) {

			double scaleFactorNew = 0;
			int caseId = 0;
			if (b.getWidth() == b.getHeight())
				caseId = 1;
			if (b.getWidth() > SCREEN_WIDTH && b.getHeight() == SCREEN_HEIGTH)
				caseId = 2;
			if (b.getWidth() <= SCREEN_WIDTH && b.getHeight() == SCREEN_HEIGTH)
				caseId = 3;
			if (b.getWidth() == SCREEN_WIDTH && b.getHeight() > SCREEN_HEIGTH)
				caseId = 4;
			if (b.getWidth() == SCREEN_WIDTH && b.getHeight() <= SCREEN_HEIGTH)
				caseId = 5;

			switch (caseId) {
			case 1:
				scaleFactorNew = Math.min(((float) SCREEN_WIDTH / b.getWidth()), ((float) SCREEN_HEIGTH / b.getHeight()));
				break;
			case 2:
				scaleFactorNew = ((float) SCREEN_WIDTH / b.getWidth());
				break;
			case 3:
				scaleFactorNew = 1;
				break;
			case 4:
				scaleFactorNew = ((float) SCREEN_HEIGTH / b.getHeight());
				break;
			case 5:
				scaleFactorNew = 1;
				break;
			default:
				if (b.getWidth() > b.getHeight())
					scaleFactorNew = Math.min(((float) SCREEN_WIDTH / b.getWidth()), ((float) SCREEN_HEIGTH / b.getHeight()));
				else if (b.getWidth() < b.getHeight())
					scaleFactorNew = Math.min(((float) SCREEN_WIDTH / b.getWidth()), ((float) SCREEN_HEIGTH / b.getHeight()));
				break;

			}

			double newW = Math.floor((b.getWidth()) * scaleFactorNew);
			double newH = Math.floor(b.getHeight() * scaleFactorNew);
			return Bitmap.createScaledBitmap(b, (int) newW, (int) newH, false);

		}

		private String getDate() {
			String result = "";
			Calendar now = Calendar.getInstance();
			int date = now.get(Calendar.DATE);
			// Pads single digits so the date box always shows two characters, e.g. 7 becomes "07".
			if (date < 10) {
				result = "0" + String.valueOf(date);
			} else
				result = String.valueOf(date);
			return result;
		}

		private String getMonth() {
			String result = "";
			Calendar now = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so 0 is January; the names are fixed English
			// abbreviations whatever the device locale.
			int month = now.get(Calendar.MONTH);
			switch (month) {
			case 0:
				result = "Jan";
				break;
			case 1:
				result = "Feb";
				break;
			case 2:
				result = "Mar";
				break;
			case 3:
				result = "Apr";
				break;
			case 4:
				result = "May";
				break;
			case 5:
				result = "Jun";
				break;
			case 6:
				result = "Jul";
				break;
			case 7:
				result = "Aug";
				break;
			case 8:
				result = "Sep";
				break;
			case 9:
				result = "Oct";
				break;
			case 10:
				result = "Nov";
				break;
			case 11:
				result = "Dec";
				break;
			}
			return result;
		}

		private void DestroyBitmaps() {
			// Each bitmap is checked for null, so this also works when SetBitmaps never ran or
			// failed partway; nulling the fields afterwards keeps later code from using a recycled
			// bitmap.
			if (backgroundClock != null) {
				backgroundClock.recycle();
				backgroundClock = null;
			}
			if (hourHand != null) {
				hourHand.recycle();
				hourHand = null;
			}
			if (minuteHand != null) {
				minuteHand.recycle();
				minuteHand = null;
			}
			if (secondsHand != null) {
				secondsHand.recycle();
				secondsHand = null;
			}
			if (batery != null) {
				batery.recycle();
				batery = null;
			}
			if (date != null) {
				date.recycle();
				date = null;
			}
			if (days != null) {
				days.recycle();
				days = null;
			}
			if (daysHand != null) {
				daysHand.recycle();
				daysHand = null;
			}
			if (backgoundImage != null) {
				backgoundImage.recycle();
				backgoundImage = null;
			}
		}

	}

}
