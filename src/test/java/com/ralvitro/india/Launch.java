/*
 * Starts the screen named by the screen system property through Robolectric with native graphics.
 * Host.install wires the services and the media player shadow is told every source lasts three
 * minutes. The activity is then built and set up from an explicit intent, and Host.settle lets its
 * services and looper finish. Finally the window is laid out at 480 by 800, its title, row titles
 * and playback texts are printed, and its drawing is saved as a PNG.
 */
package com.ralvitro.india;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

/**
 * Starts one screen as the system would (`mvn -q test -Dtest=Launch -Dscreen=Audio299105`), prints
 * what it shows and writes a picture of its window to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		String screen = System.getProperty("screen", "Audio299105");
		Host.install();
		// The host's media player knows no real files: each source plays for three minutes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// The class name is built from the property. asSubclass fails unless it names an Activity
		// in this package.
		Class<? extends Activity> screenClass = Class.forName("com.ralvitro.india." + screen).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screenClass,
				new Intent(RuntimeEnvironment.getApplication(), screenClass)).setup().get();
		Host.settle();
		View window = activity.getWindow().getDecorView();
		// The decor view is measured and laid out by hand at a fixed 480 by 800, so the list has
		// row children to print and the drawing below fits the bitmap exactly.
		window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		window.layout(0, 0, 480, 800);
		// The cast requires the screen to be an AppCompatActivity with a support action bar.
		System.out.println("Screen " + screen + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		RecyclerView rows = activity.findViewById(R.id.recycler);
		// Only rows laid out as children are printed, which may be fewer than the adapter holds.
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("  row " + i + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText());
		}
		// Not every screen has these views; missing ones are skipped.
		for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
			TextView text = activity.findViewById(id);
			if (text != null) {
				System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + text.getText());
			}
		}
		// The bitmap matches the layout size. Native graphics mode makes the draw produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The file is named after the screen and overwritten on each run. The target directory
		// must already exist, or opening the stream throws.
		try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  picture: target/" + screen + ".png");
	}
}
