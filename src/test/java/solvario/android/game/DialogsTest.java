/*
 * Drives the settings, about and exit dialogs through the view's buttons, as a player would, and
 * checks what each changes in Global, on the board and in the setting file on external storage.
 * The open helper presses a button rect and idles the main looper so the dialog is showing, and
 * the click helper presses one of its buttons the same way. The settings test has to run in its
 * order (ok, cancel, reopen, reload), because each step checks state the step before left behind.
 */
package solvario.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import solvario.android.game.puzzle.Global;
import solvario.android.game.puzzle.PuzzleView;
import solvario.android.game.puzzle.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DialogsTest extends GameScreenTest {

	/**
	 * The file that Global.saveSetting writes and Global.loadSetting reads; the tests read or
	 * write it directly as Properties.
	 */
	private final File settingFile = new File(Environment.getExternalStorageDirectory(), ".perfectpuzzle/setting");

	private AlertDialog open(String buttonRect) {
		press(buttonRect);
		// Idling runs the queued main-thread work, so the dialog is already showing when
		// getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsApplyAndSaveOnOkAndChangeNothingOnCancel() throws IOException {
		AlertDialog dialog = open("setttingRect");
		Spinner level = dialog.findViewById(R.id.level);
		Spinner mode = dialog.findViewById(R.id.mode);
		CheckBox sound = dialog.findViewById(R.id.sound);
		// startGame set level 1, mode 1 and sound on, so the on-show listener puts both spinners
		// at position 0 and ticks the box.
		assertEquals(0, level.getSelectedItemPosition());
		assertEquals(0, mode.getSelectedItemPosition());
		assertTrue(sound.isChecked());

		level.setSelection(1);
		mode.setSelection(1);
		sound.setChecked(false);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Position 1 plus LEVEL1_3x3 gives the second level, so the restarted board must have 4
		// columns.
		assertEquals(4, (int) field(view, "blockCols"));
		assertEquals(PuzzleView.PLAY_TYPE_SLIDE, (int) field(view, "playType"));
		Properties saved = new Properties();
		try (InputStream in = new FileInputStream(settingFile)) {
			saved.load(in);
		}
		// Levels and modes are stored counting from 1, so spinner position 1 is saved as "2".
		assertEquals("2", saved.getProperty("level"));
		assertEquals("2", saved.getProperty("mode"));
		assertEquals("false", saved.getProperty("enableSound"));

		// Cancel keeps the values in force, and the dialog shows them when it opens again.
		dialog = open("setttingRect");
		// These are the same spinner objects, because the activity builds the settings dialog only
		// once, so this change to position 3 must be dropped by cancel.
		level.setSelection(3);
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Global.LEVEL2_4x4, Global.getLevel());
		assertEquals(4, (int) field(view, "blockCols"));
		open("setttingRect");
		// Reopening runs the on-show listener, which resets the spinner from Global, so the
		// cancelled position 3 is gone.
		assertEquals(1, level.getSelectedItemPosition());

		// The next start reads the saved values back.
		Global.setLevel(Global.LEVEL1_3x3);
		// The setLevel call above changed only memory, so getting level 2 back proves that
		// loadSetting read it from the file.
		Global.loadSetting();
		assertEquals(Global.LEVEL2_4x4, Global.getLevel());
	}

	@Test
	public void aSavedPictureIndexPastTheListFallsBackToTheFirst() throws IOException {
		// The folder may not exist yet, because nothing in this test has saved settings.
		settingFile.getParentFile().mkdirs();
		Properties saved = new Properties();
		// The picture count is one past the last valid index, which makes it the smallest value
		// out of range.
		saved.setProperty("pictureIndex", String.valueOf(Global.getPictureCount()));
		try (OutputStream out = new FileOutputStream(settingFile)) {
			saved.store(out, null);
		}
		Global.loadSetting();
		assertEquals(0, Global.getCurPictureIndex());
	}

	@Test
	public void aboutShowsTheNameAndAuthor() {
		AlertDialog dialog = open("aboutRect");
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		// Only a fragment of the about message is checked.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("puzzle.dev@mail.example"));
	}

	@Test
	public void exitAsksThenSavesAndFinishes() {
		click(open("exitRect"), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		// Cancel writes nothing, so the setting file is still absent; ok calls saveSetting before
		// finish, so the file appears.
		assertFalse(settingFile.exists());

		click(open("exitRect"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertTrue(settingFile.exists());
	}
}
