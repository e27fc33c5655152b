/*
 * Plays the board through taps on cells and buttons and reads the view's private state by
 * reflection. It checks the shuffle at start, moves in swap and slide mode, the finish and the
 * next picture, browsing with wrap-around, and the render thread. Each test starts at level 1 in
 * swap mode, so the board is 3 by 3. Moves are judged by tileAt, the tile index in a cell, and
 * sounds by the shadow of SoundPlayer's pool.
 */
package solvario.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.SoundPool;

import org.junit.Test;

import solvario.android.game.puzzle.Global;
import solvario.android.game.puzzle.PuzzleView;
import solvario.android.game.puzzle.R;

import java.util.List;

public class PlayTest extends GameScreenTest {

	private int steps() {
		return field(view, "steps");
	}

	private int highlight() {
		return field(view, "highlightBlock");
	}

	private int status() {
		return field(view, "renderStatus");
	}

	private SoundPool soundPool() {
		return field(SoundPlayer.getInstance(), "soundPool");
	}

	@Test
	public void startShowsAShuffledBoardOfTheCurrentPicture() {
		assertSame(activity, view.getOwner());
		assertEquals(PuzzleView.RENDER_STATUS_PLAY, status());
		Bitmap picture = field(view, "currentPicture");
		assertSame(Global.getCurPicture(), shadowOf(picture).getCreatedFromBitmap());
		// The picture is scaled to the view width less 20 pixels, which matches the 10-pixel
		// margin that tapCell adds on each side.
		assertEquals(view.getWidth() - 20, picture.getWidth());
		Bitmap[] tiles = field(view, "imageset");
		assertEquals(9, tiles.length);
		for (int cell = 0; cell < 9; cell++) {
			// After the shuffle no tile is in its own cell, so all nine cells are checked.
			assertNotEquals("tile at home in cell " + cell, cell, tileAt(cell));
		}
		List<String> text = drawnText();
		assertTrue(text.contains(activity.getString(R.string.app_name)));
		assertTrue(text.contains("完成: 0%"));
		assertTrue(text.contains("移动: 0步"));
		assertTrue(text.contains(PuzzleView.INFOS[0]));
		assertTrue(text.contains((Global.getCurPictureIndex() + 1) + "/" + Global.getPictureCount()));
	}

	@Test
	public void swapModeTradesTwoTappedTiles() {
		// Clearing the record drops sounds played earlier, so the later check sees only this move.
		shadowOf(soundPool()).clearPlayed();
		tapCell(0);
		assertEquals(0, highlight());
		// A second tap on the highlighted cell clears the highlight and costs no step.
		tapCell(0);
		assertEquals(-1, highlight());
		assertEquals(0, steps());

		int first = tileAt(0), second = tileAt(4);
		tapCell(0);
		tapCell(4);
		assertEquals(second, tileAt(0));
		assertEquals(first, tileAt(4));
		assertEquals(1, steps());
		assertEquals(-1, highlight());
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.step));
	}

	@Test
	public void slideModeMovesOnlyANeighbourOfTheMovingTile() {
		Global.setMode(Global.MODE2_SLIDE);
		view.beginPuzzle();
		view.reDraw();
		shadowOf(soundPool()).clearPlayed();
		// The moving tile starts in the last cell.
		assertEquals(8, highlight());
		assertEquals(8, tileAt(8));

		// Cell 0 does not border cell 8 on a 3 by 3 board, so the tap is ignored.
		tapCell(0);
		assertEquals(8, tileAt(8));
		assertEquals(0, steps());

		int neighbour = tileAt(7);
		// Cell 7 is left of cell 8, so the two tiles trade and the highlight follows the moving
		// tile to cell 7.
		tapCell(7);
		assertEquals(8, tileAt(7));
		assertEquals(neighbour, tileAt(8));
		assertEquals(7, highlight());
		assertEquals(1, steps());
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.step));
	}

	@Test
	public void solvingTheBoardFinishesAndATapStartsTheNextPicture() {
		for (int cell = 0; cell < 9; cell++) {
			// This is a selection sort done with swaps: for each cell, scan later cells for the
			// tile that belongs there and swap it home. Earlier cells are already settled, so from
			// starts at cell + 1, and the loop stops as soon as the cell holds its own tile.
			for (int from = cell + 1; tileAt(cell) != cell; from++) {
				if (tileAt(from) == cell) {
					tapCell(cell);
					tapCell(from);
				}
			}
		}
		assertEquals(PuzzleView.RENDER_STATUS_FINISH, status());
		assertTrue(drawnText().contains("恭喜你，拼图完成！"));
		assertTrue(drawnText().contains(PuzzleView.INFOS[3]));

		int picture = Global.getCurPictureIndex();
		// In the finish state a tap anywhere on the board loads the next picture, and the index
		// wraps after the last one.
		tapCell(4);
		assertEquals((picture + 1) % Global.getPictureCount(), Global.getCurPictureIndex());
		assertEquals(PuzzleView.RENDER_STATUS_PLAY, status());
		assertEquals(0, steps());
	}

	@Test
	public void upAndDownBrowseThePicturesAndWrap() {
		// The loop presses up until the index reaches 0, at most once per picture, so it ends even
		// if up never moves the index.
		for (int i = 0; Global.getCurPictureIndex() != 0 && i < Global.getPictureCount(); i++) {
			press("upbtnRect");
		}
		assertEquals(0, Global.getCurPictureIndex());
		tapCell(0);
		tapCell(1);
		assertEquals(1, steps());

		// Up from index 0 wraps to the last picture and starts a fresh board, so steps drop back
		// to 0.
		press("upbtnRect");
		assertEquals(Global.getPictureCount() - 1, Global.getCurPictureIndex());
		assertEquals(0, steps());
		press("downbtnRect");
		assertEquals(0, Global.getCurPictureIndex());
		press("downbtnRect");
		assertEquals(1, Global.getCurPictureIndex());
	}

	@Test
	public void theRenderThreadDrawsWhileTheSurfaceLives() throws InterruptedException {
		int drawn = surface.frames.get();
		// surfaceCreated starts the render thread; it must lock at least three more canvases
		// within about two seconds (100 waits of 20 ms).
		view.surfaceCreated(surface);
		Thread renderThread = field(view, "renderThread");
		for (int i = 0; i < 100 && surface.frames.get() < drawn + 3; i++) {
			Thread.sleep(20);
		}
		assertTrue(surface.frames.get() >= drawn + 3);

		view.surfaceDestroyed(surface);
		// The thread is expected to be over as soon as surfaceDestroyed returns.
		assertFalse(renderThread.isAlive());
	}
}
