/*
 * Holds the puzzle's shared settings (level, mode, sound) and a carousel of pictures, and saves
 * both under a hidden folder on external storage. allPictureList has one slot per picture:
 * built-in resources first, then cached image files, then pictures added at run time. A slot past
 * the built-ins maps to cachedPicFileList at its index minus defaultPicList.length. Slots stay
 * null until shown, when the picture is decoded from its resource or file. init must run before
 * the picture methods, since they use the stored context.
 */
package solvario.android.game.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Global {
	
	public static final int LEVEL1_3x3 = 1;
	public static final int LEVEL2_4x4 = 2;
	public static final int LEVEL3_5x5 = 3;
	public static final int LEVEL4_6x6 = 4;
	
	public static final int MODE1_SWAP = 1;
	public static final int MODE2_SLIDE = 2;
	
	/**
	 * Built-in pictures, 23 entries, which fill slots 0 to 22 of allPictureList.
	 */
	public static int[] defaultPicList = new int[]{
		R.drawable.h01,
		R.drawable.h02,
		R.drawable.h03,
		R.drawable.m01,
		R.drawable.m02,
		R.drawable.m03,
		R.drawable.c01,
		R.drawable.c02,
		R.drawable.c03,
		R.drawable.n01,
		R.drawable.n02,
		R.drawable.n03,
		R.drawable.q01,
		R.drawable.q02,
		R.drawable.q03,
		R.drawable.w01,
		R.drawable.w02,
		R.drawable.w03,
		R.drawable.w04,
		R.drawable.w05,
		R.drawable.s01,
		R.drawable.s02,
		R.drawable.s03
	};
	
	/**
	 * Backing files for slots after the built-ins, one entry per slot; null marks a picture that
	 * could not be saved.
	 */
	public static List<File> cachedPicFileList = new ArrayList<File>();
	/**
	 * Decoded bitmaps, or null where a picture is not loaded; its size is the picture count.
	 */
	private static List<Bitmap> allPictureList = new ArrayList<Bitmap>();
	/**
	 * Slot of the picture shown now; it wraps at both ends when stepping.
	 */
	private static int pictureIndex = 0;
	
	private static Context context;
	private static int screenWidth;
	
	public static int getScreenWidth() {
		return screenWidth;
	}

	public static void setScreenWidth(int scrWidth) {
		Global.screenWidth = scrWidth;
	}

	private static int level = LEVEL1_3x3;
	
	private static int mode = MODE1_SWAP;
	
	private static boolean enableSound = true;

	public static int getLevel() {
		return level;
	}

	public static void setLevel(int level) {
		Global.level = level;
	}
	
	public static int getMode() {
		return mode;
	}

	public static void setMode(int mode) {
		Global.mode = mode;
	}
	
	public static boolean isEnableSound() {
		return enableSound;
	}

	public static void setEnableSound(boolean enableSound) {
		Global.enableSound = enableSound;
	}

	public static void init(Context ctx){
		context = ctx;
		for(int i=0; i<defaultPicList.length; i++){
			allPictureList.add(null);
		}
		// Files found in the cache folder become extra null slots, e.g. 23 built-ins and 2 cached
		// files give 25 slots.
		File[] cachedPictures = listCachedPictures();
		if(cachedPictures != null && cachedPictures.length > 0){
			for(int i=0; i<cachedPictures.length; i++){
				allPictureList.add(null);
				cachedPicFileList.add(cachedPictures[i]);
			}
		}
		pictureIndex = 0;
		// Runs after the slots are filled, so the saved pictureIndex is checked against the full
		// count.
		loadSetting();
	}
	
	public static void addPicture(Bitmap img){
		if(img != null){
			allPictureList.add(img);
			// Only this list grows here; a slot past the built-ins also needs an entry in
			// cachedPicFileList, which savePicture appends.
			pictureIndex = allPictureList.size()-1;
		}
	}
	
	public static Bitmap getNextPicture(){
		int lastIdx = pictureIndex;
		// Steps forward and wraps past the last slot, e.g. from slot 24 of 25 back to 0.
		if(pictureIndex < allPictureList.size()-1){
			pictureIndex++;
		}
		else{
			pictureIndex = 0;
		}
		ensureBitmapLoad();
		
		// The previous bitmap is released only after the new one is loaded, so at most one decoded
		// picture is normally held. A picture that was never saved has no file to reload it from
		// and stays held.
		if(lastIdx < defaultPicList.length || cachedPicFileList.get(lastIdx - defaultPicList.length) != null){
			allPictureList.set(lastIdx, null);
		}
		return allPictureList.get(pictureIndex);
	}
	
	/**
	 * Decodes the current slot on first use: built-in slots from the resource, others from the
	 * cached file at pictureIndex minus defaultPicList.length, e.g. slot 24 reads file 1.
	 */
	private static void ensureBitmapLoad(){
		if(allPictureList.get(pictureIndex) == null){
			if(pictureIndex < defaultPicList.length){
				allPictureList.set(pictureIndex, BitmapFactory.decodeResource(context.getResources(), defaultPicList[pictureIndex]));
			}
			else{
				allPictureList.set(pictureIndex, loadPicture(cachedPicFileList.get(pictureIndex - defaultPicList.length)));
			}
		}
	}

	public static Bitmap getPrevPicture(){
		int lastIdx = pictureIndex;
		if(pictureIndex > 0){
			pictureIndex--;
		}
		else{
			// Stepping back from slot 0 wraps to the last slot.
			pictureIndex = allPictureList.size()-1;
		}
		ensureBitmapLoad();
		
		if(lastIdx < defaultPicList.length || cachedPicFileList.get(lastIdx - defaultPicList.length) != null){
			allPictureList.set(lastIdx, null);
		}
		return allPictureList.get(pictureIndex);
	}
	
	public static Bitmap getCurPicture(){
		ensureBitmapLoad();
		return allPictureList.get(pictureIndex);
	}
	
	public static int getCurPictureIndex(){
		return pictureIndex;
	}
	
	public static int getPictureCount(){
		return allPictureList.size();
	}
	
	public static boolean canAccessStorage(){
		return (Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED);  
	}
	
	/**
	 * Returns null when external storage is not mounted or the cache folder does not exist.
	 */
	public static File[] listCachedPictures(){
		if(canAccessStorage()){
			File systemRootDir = Environment.getExternalStorageDirectory();
			File fileRootDir = new File(systemRootDir.getAbsolutePath() + File.separator + CONFIG_DIR);
			File cacheDir = new File(fileRootDir, CACHE_DIR);
			if(cacheDir.exists()){
				return cacheDir.listFiles();
			}
		}
		return null;
	}
	
	private static final String CACHE_DIR = "cache";
	private static final String CONFIG_DIR = ".perfectpuzzle";
	
	public static void savePicture(Bitmap picture){
		if(canAccessStorage()){
			File systemRootDir = Environment.getExternalStorageDirectory();
			File fileRootDir = new File(systemRootDir.getAbsolutePath() + File.separator + CONFIG_DIR);
			File cacheDir = new File(fileRootDir, CACHE_DIR);
			if(!cacheDir.exists()){
				cacheDir.mkdirs();
			}
			// The file is named by the current time in milliseconds and has no extension.
			File imgFile = new File(cacheDir, String.valueOf(System.currentTimeMillis()));
			// Recorded before writing, so the entry exists even if the file cannot be opened.
			cachedPicFileList.add(imgFile);
			OutputStream fileOS = null;
			try {
				fileOS = new FileOutputStream(imgFile);
				picture.compress(Bitmap.CompressFormat.JPEG, 80, fileOS);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			finally{
				if(fileOS != null){
					try{
						fileOS.close();
					}
					catch(IOException e){
						e.printStackTrace();
					}
				}
			}
		}
		else{
			// Keeps the offsets of later pictures matching their slots.
			cachedPicFileList.add(null);
		}
	}
	
	/**
	 * Returns null when storage is not mounted, the file is missing or is a folder, or the stream
	 * cannot be opened or decoded.
	 */
	public static Bitmap loadPicture(File file){
		if(canAccessStorage()){
			if(file.exists() && !file.isDirectory()){
				Bitmap img = null;
				InputStream is = null;
				try {
					is = new FileInputStream(file);
					img = BitmapFactory.decodeStream(is);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					if(is != null){
						try{
							is.close();
						}
						catch(IOException e){
							e.printStackTrace();
						}
					}
				}
				return img;
			}
		}
		return null;
	}
	
	public static void deletePicture(int index){
		if(canAccessStorage()){
			// Built-in slots are never deleted, and nothing changes unless the backing file
			// exists.
			if(index >= defaultPicList.length){
				int realIdx = index - defaultPicList.length;
				File pictureFile = cachedPicFileList.get(realIdx);
				if(pictureFile != null && pictureFile.exists()){
					pictureFile.delete();
					// Both lists drop the same position, keeping later slots aligned with their
					// files.
					allPictureList.remove(index);
					cachedPicFileList.remove(realIdx);
					// After removal the index points to the next picture, or past the end if the
					// last slot was deleted, and then it wraps to 0; e.g. deleting slot 24 of 25
					// leaves 24 slots and selects 0.
					if(index == allPictureList.size()){
						pictureIndex = 0;
					}
					else{
						pictureIndex = index;
					}
				}
			}
		}
	}
	
	/**
	 * Reads the setting file written by saveSetting; missing keys fall back to level 1, mode 1,
	 * sound on and picture 0. A parse error stops reading and keeps the values already set.
	 */
	public static void loadSetting(){
		if(canAccessStorage()){		    
			File systemRootDir = Environment.getExternalStorageDirectory();
			File fileRootDir = new File(systemRootDir.getAbsolutePath() + File.separator + CONFIG_DIR);
			File settingFile = new File(fileRootDir, "setting");
			if(settingFile.exists()){
				Properties prop = new Properties();
				InputStream is = null;
				try {
					is = new FileInputStream(settingFile);
					prop.load(is);
					level = Integer.parseInt(prop.getProperty("level", "1"));
					mode = Integer.parseInt(prop.getProperty("mode", "1"));
					enableSound = Boolean.parseBoolean(prop.getProperty("enableSound", "true"));
					pictureIndex = Integer.parseInt(prop.getProperty("pictureIndex", "0"));
					// A saved index beyond the current slot count, e.g. after cached files were
					// removed, resets to the first picture.
					if(pictureIndex >= allPictureList.size()){
						pictureIndex = 0;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				finally{
					if(is != null){
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes the same four keys that loadSetting reads, creating the hidden folder if needed;
	 * failures are only printed.
	 */
	public static void saveSetting(){
		if(canAccessStorage()){
		    File systemRootDir = Environment.getExternalStorageDirectory();		    
		    File fileRootDir = new File(systemRootDir.getAbsolutePath() + File.separator + CONFIG_DIR);		    
		    File settingFile = new File(fileRootDir, "setting");
		    if(!settingFile.getParentFile().exists()){
		    	settingFile.getParentFile().mkdirs();
		    }
		    Properties prop = new Properties();
		    prop.setProperty("level", String.valueOf(level));
		    prop.setProperty("mode", String.valueOf(mode));
		    prop.setProperty("enableSound", String.valueOf(enableSound));
		    prop.setProperty("pictureIndex", String.valueOf(pictureIndex));
		    
		    OutputStream os = null;
			try {
				os = new FileOutputStream(settingFile);
				prop.save(os, "Perfect Puzzle Config");
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				if(os != null){
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
