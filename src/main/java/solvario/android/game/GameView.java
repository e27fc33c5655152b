/*
 * Draws a game on a SurfaceView from a background thread: when the surface is created, a
 * RenderThread starts. About fps times per second it locks the holder's canvas, hands it to the
 * subclass's doDraw and posts it. When the surface is destroyed, the thread is told to stop and is
 * joined. onDraw uses the same doDraw, and onSizeChanged keeps the view size for subclasses.
 */
package solvario.android.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Base class for drawing a game on screen.
 * Override doDraw to draw the game.
 */
public abstract class GameView extends SurfaceView implements
		SurfaceHolder.Callback {

	public static final int DEFAULT_FPS = 20;

	private int fps = DEFAULT_FPS;

	protected SurfaceHolder holder;

	protected int curWidth;

	protected int curHeight;
	
	protected Activity owner;
	
	public Activity getOwner() {
		return owner;
	}

	public void setOwner(Activity owner){
		this.owner = owner;
	}

	public int getCurrentWidth() {
		return curWidth;
	}

	public int getCurrentHeight() {
		return curHeight;
	}

	public GameView(Context context) {
		this(context, null);
	}

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		holder = getHolder();
		holder.addCallback(this);
		doInit();
	}
	
	/**
	 * Called from the constructor, so it runs before any subclass field initializers.
	 */
	protected abstract void doInit();
	
	public void setFps(int fps) {
		this.fps = fps;
	}

	public void reDraw() {
		Canvas cas = holder.lockCanvas();
		doDraw(cas);
		holder.unlockCanvasAndPost(cas);
	}

	protected abstract void doDraw(Canvas canvas);

	@Override
	public void onDraw(Canvas canvas) {
		doDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.curWidth = w;
		this.curHeight = h;
	}

	private RenderThread renderThread;

	class RenderThread extends Thread {

		/**
		 * Volatile so the stop flag set from the surface callback is seen by the render loop.
		 */
		private volatile boolean isRunning = true;

		public void setStop(boolean b) {
			isRunning = !b;
		}

		@Override
		public void run() {
			while (isRunning) {
				GameView.this.reDraw();
				try {
					// Integer division: at the default 20 fps this sleeps 50 ms, not counting draw
					// time.
					Thread.sleep(1000 / fps);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread = new RenderThread();
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		renderThread.setStop(true);
		// Waits until the render thread has left its loop, retrying if interrupted, so no frame is
		// drawn after this callback returns.
		while (retry) {
			try {
				renderThread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}
}
