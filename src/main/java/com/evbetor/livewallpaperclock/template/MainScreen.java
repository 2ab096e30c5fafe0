package com.evbetor.livewallpaperclock.template;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;

/**
 * The app's launcher activity, also opened by a double tap on the wallpaper. It stores the
 * screen size that MyWallpaper reads to scale the clock.
 */
public class MainScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(size);
		getSharedPreferences("MY_PREF", MODE_PRIVATE).edit().putInt("SCREEN_WIDTH", size.x).putInt("SCREEN_HEIGHT", size.y).apply();
	}
}
