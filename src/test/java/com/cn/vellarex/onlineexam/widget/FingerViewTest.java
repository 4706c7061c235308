/*
 * Tests the pad only through what storeBitmap writes: each check decodes the stored Base64 PNG and
 * reads the alpha byte of one pixel, which is 0 where nothing was drawn. Every pad is inflated
 * from the finger layout and given a 200 by 200 bitmap.
 */
package com.cn.vellarex.onlineexam.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.cn.vellarex.onlineexam.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerViewTest {

	private FingerView newPad(String answer) {
		FingerView pad = (FingerView) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.finger, null).findViewById(R.id.fingerView);
		pad.initParam(answer, 200, 200);
		return pad;
	}

	private void stroke(FingerView pad, float x1, float y1, float x2, float y2) {
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x2, y2, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/** The answer text that storeBitmap writes. */
	private String stored(FingerView pad) throws Exception {
		// A real temporary file, because storeBitmap writes through a FileWriter.
		File file = File.createTempFile("answer", ".txt");
		pad.storeBitmap(file);
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private int alphaAt(String answer, int x, int y) {
		byte[] png = Base64.decode(answer, Base64.DEFAULT);
		// Shifting right by 24 keeps the top byte of the ARGB colour, the alpha.
		return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(x, y) >>> 24;
	}

	@Test
	public void strokeIsStoredAndComesBackInANewPad() throws Exception {
		FingerView pad = newPad("");
		// A new pad with an empty answer is fully transparent.
		assertEquals(0, alphaAt(stored(pad), 100, 100));
		// A horizontal stroke along y=100 passes through (100,100).
		stroke(pad, 20, 100, 180, 100);
		String answer = stored(pad);
		assertNotEquals(0, alphaAt(answer, 100, 100));
		// getAnswer hands the text back with a line end.
		String again = stored(newPad(answer + "\n"));
		assertNotEquals(0, alphaAt(again, 100, 100));
		assertEquals(0, alphaAt(again, 100, 20));
	}

	@Test
	public void undoTakesBackTheLastStrokeAndEraseClearsWhatItCrosses() throws Exception {
		FingerView pad = newPad("");
		// The second stroke runs down x=100. Undo removes it, so (100,60) is clear again while
		// (60,100) on the first stroke remains.
		stroke(pad, 20, 100, 180, 100);
		stroke(pad, 100, 20, 100, 180);
		pad.undo();
		String answer = stored(pad);
		assertNotEquals(0, alphaAt(answer, 60, 100));
		assertEquals(0, alphaAt(answer, 100, 60));

		pad.erase();
		// The erase stroke along x=100 clears the first stroke where it crosses at (100,100) but
		// leaves (60,100) alone.
		stroke(pad, 100, 20, 100, 180);
		answer = stored(pad);
		assertEquals(0, alphaAt(answer, 100, 100));
		assertNotEquals(0, alphaAt(answer, 60, 100));
		pad.pen();
		// Back on the pen, the same line draws over the cleared spot again.
		stroke(pad, 100, 20, 100, 180);
		assertNotEquals(0, alphaAt(stored(pad), 100, 100));
	}
}
