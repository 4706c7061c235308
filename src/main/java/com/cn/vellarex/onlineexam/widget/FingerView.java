/*
 * A touch drawing pad that keeps each stroke as a Path, with the Paint it was drawn with, in two
 * lists that run in step. The strokes are painted onto an off-screen bitmap, and onDraw copies
 * that bitmap to the screen. initParam must run before any touch or draw, because it creates the
 * bitmap and its canvas and places any earlier drawing underneath. undo and initParam repaint
 * everything through redraw, and storeBitmap encodes the same bitmap back into answer text.
 */
package com.cn.vellarex.onlineexam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

/**
 * The drawing pad of a DrawPad question. Touches draw strokes with the pen or, after erase(),
 * clear what they cross; the drawing is stored as Base64 of a PNG, like any answer text.
 */
public class FingerView extends View {
	/**
	 * The earlier drawing decoded from the answer, repainted under the strokes on every redraw. It
	 * stays null when the answer was empty.
	 */
	private Bitmap start;
	private Bitmap bitmap;
	private Canvas canvas;
	private Path path;
	private Paint paint;
	private Paint penPaint;
	private Paint erasePaint;
	/**
	 * Entry i of paints is the paint that stroke i was drawn with. Switching between pen and erase
	 * later therefore never changes old strokes on a redraw.
	 */
	private ArrayList<Path> paths = new ArrayList<Path>();
	private ArrayList<Paint> paints = new ArrayList<Paint>();

	public FingerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		penPaint = new Paint();
		penPaint.setColor(Color.BLACK);
		penPaint.setStyle(Paint.Style.STROKE);
		penPaint.setStrokeJoin(Paint.Join.ROUND);
		penPaint.setStrokeCap(Paint.Cap.ROUND);
		penPaint.setStrokeWidth(4);
		erasePaint = new Paint(penPaint);
		erasePaint.setStrokeWidth(30);
		// CLEAR makes the pixels under this wide stroke transparent, so erasing removes ink,
		// including ink in the start image, rather than painting over it.
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint = penPaint;
	}

	/** A drawing of that size, starting from the drawing stored in answer, if any. */
	public void initParam(String answer, int width, int height) {
		if (answer != null && answer.trim().length() > 0) {
			byte[] png = Base64.decode(answer, Base64.DEFAULT);
			start = BitmapFactory.decodeByteArray(png, 0, png.length);
		}
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		redraw();
	}

	@Override
	protected void onDraw(Canvas c) {
		c.drawBitmap(bitmap, 0, 0, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		// Each DOWN starts a new stroke with the current paint. MOVE and UP then extend it, so
		// every gesture has to begin with DOWN.
		case MotionEvent.ACTION_DOWN:
			path = new Path();
			path.moveTo(x, y);
			paths.add(path);
			paints.add(paint);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			break;
		// Other actions, such as a cancel, are consumed without drawing anything.
		default:
			return true;
		}
		// Draws the whole path so far on top of the bitmap at every event. For a pen or a clear
		// stroke, painting the same line again leaves the same pixels.
		canvas.drawPath(path, paint);
		invalidate();
		return true;
	}

	public void erase() {
		paint = erasePaint;
	}

	public void pen() {
		paint = penPaint;
	}

	/** Takes back the last stroke. */
	public void undo() {
		if (paths.size() > 0) {
			paths.remove(paths.size() - 1);
			paints.remove(paints.size() - 1);
			redraw();
		}
	}

	private void redraw() {
		// Clears to transparent first, so an undone stroke really disappears. Painting the start
		// image before the strokes keeps erase strokes able to clear it.
		bitmap.eraseColor(Color.TRANSPARENT);
		if (start != null)
			canvas.drawBitmap(start, 0, 0, null);
		for (int i = 0; i < paths.size(); i++) {
			canvas.drawPath(paths.get(i), paints.get(i));
		}
		invalidate();
	}

	/** Writes the drawing into the answer file as Base64 of a PNG. */
	public void storeBitmap(File file) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG keeps alpha, so untouched pixels read back as transparent. The quality value
			// plays no part for PNG.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			FileWriter writer = new FileWriter(file);
			// NO_WRAP gives a single line. The DEFAULT decode in initParam also accepts a trailing
			// line end after it.
			writer.write(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
			writer.close();
		} catch (Exception e) {
			// Failures are only printed, so the answer file may be missing or partly written.
			e.printStackTrace();
		}
	}
}
