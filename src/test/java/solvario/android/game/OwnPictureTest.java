/*
 * Checks the own-picture path. The ok button asks the system for an image, and the answer, served
 * here as a 40 by 40 PNG from a content Uri, is added to Global's list, saved to the cache folder
 * and put on the board. Other cases cover a cancelled pick, a pick with storage removed, and the
 * clear button, which deletes only a picked picture.
 */
package solvario.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import solvario.android.game.puzzle.Global;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class OwnPictureTest extends GameScreenTest {

	/**
	 * The folder that Global.savePicture writes into; the tests count its files.
	 */
	private final File cacheDir = new File(Environment.getExternalStorageDirectory(), ".perfectpuzzle/cache");

	/** Presses ok and answers the image chooser with a small PNG served for a content Uri. */
	private void pickImage(int resultCode) throws IOException {
		press("okbtnRect");
		// The shadow records the intent the ok button started; its action and type are checked
		// before it gets an answer.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO encodes a real PNG on the JVM, so BitmapFactory in onActivityResult has real
		// bytes to decode.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		Uri uri = Uri.parse("content://media/own/1");
		// Registering the stream makes openInputStream(uri) in onActivityResult return these
		// bytes.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(request, resultCode, new Intent().setData(uri));
	}

	private void assertBoardShowsCurrentPicture() {
		Bitmap board = field(view, "currentPicture");
		// The board bitmap is made from the current picture, and getCreatedFromBitmap ties it back
		// to Global's entry.
		assertSame(Global.getCurPicture(), shadowOf(board).getCreatedFromBitmap());
	}

	@Test
	public void aChosenImageIsAddedSavedAndPlayed() throws IOException {
		int count = Global.getPictureCount();
		pickImage(Activity.RESULT_CANCELED);
		assertEquals(count, Global.getPictureCount());
		// A cancelled result fails onActivityResult's check, so nothing is decoded or saved and no
		// folder is made.
		assertFalse(cacheDir.exists());

		pickImage(Activity.RESULT_OK);
		assertEquals(count + 1, Global.getPictureCount());
		// The new picture is appended and played, so its index equals the old count and it becomes
		// the current one.
		assertEquals(count, Global.getCurPictureIndex());
		assertEquals(1, cacheDir.list().length);
		assertBoardShowsCurrentPicture();
	}

	@Test
	public void anImageChosenWithoutStorageIsKeptWhileBrowsing() throws IOException {
		// With storage marked removed, the picked picture must still stay in the list: one step
		// down and one step up lands back on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pickImage(Activity.RESULT_OK);
		int own = Global.getCurPictureIndex();
		press("downbtnRect");
		press("upbtnRect");
		assertEquals(own, Global.getCurPictureIndex());
		assertBoardShowsCurrentPicture();
	}

	@Test
	public void clearDeletesAnOwnPictureButNoBuiltInOne() throws IOException {
		pickImage(Activity.RESULT_OK);
		view.reDraw();
		int count = Global.getPictureCount();
		press("clearbtnRect");
		assertEquals(0, cacheDir.list().length);
		assertEquals(count - 1, Global.getPictureCount());
		// The own picture was the last, so the first one takes its place.
		assertEquals(0, Global.getCurPictureIndex());
		assertBoardShowsCurrentPicture();

		// The current picture is now a built-in one, so a second clear removes nothing.
		press("clearbtnRect");
		assertEquals(count - 1, Global.getPictureCount());
	}
}
