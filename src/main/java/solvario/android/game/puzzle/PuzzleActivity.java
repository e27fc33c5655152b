package solvario.android.game.puzzle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import solvario.android.game.SoundPlayer;

/**
 * The launcher: sets up Global and the sound player, then shows the board.
 */
public class PuzzleActivity extends Activity {

	private static final int REQUEST_GALLERY_IMAGE = 1;

	private PuzzleView puzzleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Global.init appends the picture slots on every call, so it runs once per process.
		if(Global.getPictureCount() == 0){
			Global.init(getApplicationContext());
		}
		Global.setScreenWidth(getResources().getDisplayMetrics().widthPixels);
		SoundPlayer.initInstance(getApplicationContext());
		// The view starts its first puzzle while it is built, so Global must be ready first.
		puzzleView = new PuzzleView(this);
		puzzleView.setOwner(this);
		setContentView(puzzleView);
	}

	/**
	 * Asks the system for an image; the answer comes to onActivityResult.
	 */
	public void requestGalleryImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GALLERY_IMAGE);
	}
}
