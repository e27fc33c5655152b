package solvario.android.game.puzzle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import solvario.android.game.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;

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

	/**
	 * A chosen image joins the picture list, is saved to the cache folder and is played at once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_GALLERY_IMAGE && resultCode == RESULT_OK && data != null){
			try(InputStream is = getContentResolver().openInputStream(data.getData())){
				Bitmap picture = BitmapFactory.decodeStream(is);
				if(picture != null){
					Global.addPicture(picture);
					Global.savePicture(picture);
					puzzleView.beginPuzzle(picture);
				}
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * The view's buttons show 0 settings, 1 about and 2 exit.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id){
			case 0:// 设置
				View settingView = getLayoutInflater().inflate(R.layout.setting, null);
				Spinner level = settingView.findViewById(R.id.level);
				Spinner mode = settingView.findViewById(R.id.mode);
				CheckBox sound = settingView.findViewById(R.id.sound);
				AlertDialog settingDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.setting)
						.setView(settingView)
						.setPositiveButton(R.string.ok, (dialog, which) -> {
							// Spinner positions count from 0, levels and modes from 1.
							Global.setLevel(level.getSelectedItemPosition() + Global.LEVEL1_3x3);
							Global.setMode(mode.getSelectedItemPosition() + Global.MODE1_SWAP);
							Global.setEnableSound(sound.isChecked());
							Global.saveSetting();
							puzzleView.beginPuzzle();
						})
						.setNegativeButton(R.string.cancel, null)
						.create();
				// The dialog is made once; each time it opens it shows the values in force.
				settingDialog.setOnShowListener(dialog -> {
					level.setSelection(Global.getLevel() - Global.LEVEL1_3x3);
					mode.setSelection(Global.getMode() - Global.MODE1_SWAP);
					sound.setChecked(Global.isEnableSound());
				});
				return settingDialog;
			case 1:// 关于
				return new AlertDialog.Builder(this)
						.setTitle(R.string.app_name)
						.setMessage(R.string.about_message)
						.setPositiveButton(R.string.ok, null)
						.create();
			case 2:// 退出
				return new AlertDialog.Builder(this)
						.setMessage(R.string.exit_confirm)
						.setPositiveButton(R.string.ok, (dialog, which) -> {
							Global.saveSetting();
							finish();
						})
						.setNegativeButton(R.string.cancel, null)
						.create();
		}
		return super.onCreateDialog(id);
	}
}
