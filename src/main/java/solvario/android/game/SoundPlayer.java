/*
 * Plays short sound effects through one shared SoundPool. initInstance builds the single instance
 * and loads the step sound under the key SOUND_STEP, and getInstance returns it, or null before
 * initInstance. playSound plays a key only when Global enables sound.
 */
package solvario.android.game;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import solvario.android.game.puzzle.Global;
import solvario.android.game.puzzle.R;

import java.util.HashMap;

public class SoundPlayer {
	private SoundPool soundPool;
	private HashMap<String, Integer> soundPoolMap;
	private Context ctx;
	
	public static final String SOUND_STEP = "1";
	
	private static SoundPlayer player;
	
	public static void initInstance(Context ctx){
		if(player == null){
			player = new SoundPlayer(ctx);
		}
	}
	
	public static SoundPlayer getInstance(){
		return player;
	}
	
	private SoundPlayer(Context ctx){
		this.ctx = ctx;
		initSounds();
	}
	
	private void initSounds() {
		// Up to four sounds play at once on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<String, Integer>();
		soundPoolMap.put(SOUND_STEP, soundPool.load(ctx, R.raw.step, 1));
	}

	public void playSound(String soundId) {
		if(Global.isEnableSound()){
		   AudioManager mgr = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);
		   float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		   float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		   // Scales playback to the music stream's current level, e.g. 5 of 15 gives 0.33 for both
		   // channels.
		   float volume = streamVolumeCurrent / streamVolumeMax;
		   soundPool.play(soundPoolMap.get(soundId),
								  volume, volume, 1, 0, 1f);
		}
	}

}
