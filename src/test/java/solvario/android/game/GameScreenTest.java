package solvario.android.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import solvario.android.game.puzzle.Global;
import solvario.android.game.puzzle.PuzzleActivity;
import solvario.android.game.puzzle.PuzzleView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the launcher activity with external storage mounted, as on a device with a card, and
 * gives its view a surface that draws into a bitmap. Touches go to the view as a player's would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameScreenTest {

	/**
	 * Robolectric's holder has no canvas; this one draws into a bitmap, counts the frames and
	 * keeps the last one.
	 */
	protected static class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		protected final AtomicInteger frames = new AtomicInteger();
		protected volatile Canvas lastFrame;

		@Override
		public Canvas lockCanvas() {
			frames.incrementAndGet();
			lastFrame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
			return lastFrame;
		}
	}

	protected PuzzleActivity activity;
	protected PuzzleView view;
	protected final BitmapSurfaceHolder surface = new BitmapSurfaceHolder();

	@Before
	public void startGame() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Global is static and outlives each test: start every one from the default settings.
		Global.setLevel(Global.LEVEL1_3x3);
		Global.setMode(Global.MODE1_SWAP);
		Global.setEnableSound(true);
		activity = Robolectric.buildActivity(PuzzleActivity.class).setup().get();
		view = (PuzzleView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		view.holder = surface;
		// One frame lays out the board and the buttons.
		view.reDraw();
	}

	protected void tap(float x, float y) {
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Presses a button by the name of its rect in PuzzleView, e.g. "upbtnRect". */
	protected void press(String buttonRect) {
		RectF rect = field(view, buttonRect);
		tap(rect.centerX(), rect.centerY());
	}

	/** Taps the middle of a cell, counted row by row. */
	protected void tapCell(int cell) {
		int cols = field(view, "blockCols");
		int side = field(view, "blockWidth");
		tap(10 + side * (cell % cols) + side / 2f, 10 + side * (cell / cols) + side / 2f);
	}

	/** The text drawn in the last frame. */
	protected List<String> drawnText() {
		ShadowCanvas frame = Shadows.shadowOf(surface.lastFrame);
		List<String> text = new ArrayList<>();
		for (int i = 0; i < frame.getTextHistoryCount(); i++) {
			text.add(frame.getDrawnTextEvent(i).text);
		}
		return text;
	}

	/** The tile index now in a cell. */
	protected int tileAt(int cell) {
		int cols = field(view, "blockCols");
		int[][] board = field(view, "blockArray");
		return board[cell / cols][cell % cols];
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("no field " + name);
	}
}
