/*
 * Renders a picture puzzle on a square grid and turns touches into moves, in either swap or slide
 * play. beginPuzzle scales the chosen picture to a square and has mixupBlocks scramble blockArray.
 * It then cuts the picture into imageset pieces, and doDraw paints the board, preview, info box,
 * buttons and banner from that shared state each frame. blockArray maps each grid cell to the
 * index of the piece shown there, so a cell is solved when it holds its own row-major index.
 * Touches go through onTouchEvent to _onTouchDown, which swaps pieces, moves the highlighted blank
 * or handles the side buttons, then redraws and marks the game finished once every piece is in
 * place. doInit must run first, since it creates the paints, images and Random that later calls
 * use.
 */
package solvario.android.game.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import solvario.android.game.GameView;
import solvario.android.game.SoundPlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class PuzzleView extends GameView {
	/**
	 * Height in pixels of the banner strip drawn along the bottom edge of the view.
	 */
	public static final int BANER_HEIGHT=48;
	/**
	 * Values of renderStatus: doDraw draws nothing while PREPARE, moves READY to PLAY after its
	 * first full draw, and shows the finish message in FINISH.
	 */
	public static final int RENDER_STATUS_PREPARE = 0;// 准备中
	public static final int RENDER_STATUS_READY = 1;// 准备绘制
	public static final int RENDER_STATUS_PLAY = 2;// 绘制中
	public static final int RENDER_STATUS_FINISH = 4;// 完成状态
	/**
	 * Pixel gap used as the margin around the board and between the panels beneath it.
	 */
	private static final int LAYOUT_SPACING = 10;
	/**
	 * Height of the preview picture area; the info box gets the same height because it spans
	 * previewPictureArea's top to bottom.
	 */
	private static final int INFO_BOX_HEIGHT = 102;
	/**
	 * Width reserved for the info box when the preview picture width is worked out.
	 */
	private static final int INFO_BOX_WIDTH = 118;
	/**
	 * Text size and line step used to stack the info box lines one below another.
	 */
	private static final int FONT_HEIGHT_14 = 14;
	// 显示提示信息
	public static final String[] INFOS = { "别急，慢慢拼吧", "不错，再加把劲", "加油，接近完美", "真棒，非常完美" };
	// 时间格式化
	final static SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");

	// 画笔
	private Paint defaultPainter;
	/**
	 * Paint for the translucent blue overlay on the highlighted cell.
	 */
	private Paint hightlightPainter;
	//按钮画笔
	private Paint buttonPainter;
	private Bitmap upImg;
	private Bitmap downImg;
	private Bitmap okImg;
	private Bitmap settingImg;
	private Bitmap banerbgImg;
	private Bitmap aboutImg;
	private Bitmap exitImg;
	private Bitmap clearImg;
	private Bitmap infobgImg;
	private Bitmap logoImg;
	/**
	 * Hit rectangles rebuilt on every draw from the current layout, so _onTouchDown tests touches
	 * against what was last painted.
	 */
	private RectF upbtnRect;
	private RectF okbtnRect;
	private RectF downbtnRect;
	private RectF clearbtnRect;
	private RectF setttingRect;
	private RectF aboutRect;
	private RectF exitRect;
	/**
	 * Button rectangle currently pressed; set on touch down, cleared on touch up, and outlined by
	 * doDraw while set.
	 */
	private RectF curTouchRect;
	private Rect infoboxRect;
	private Rect puzzleArea;
	private Rect previewPictureArea;
	private RectF quitbtnRect;
	// 绘制状态
	private int renderStatus;
	/**
	 * Cells changed by the last move, set in _onTouchDown; -1 means none.
	 */
	private int repaintBlock1 = -1;
	private int repaintBlock2 = -1;
	private Random random;
	/**
	 * PLAY_TYPE_SWAP or PLAY_TYPE_SLIDE, read from Global at each beginPuzzle.
	 */
	private int playType;
	// 拼图行数
	private int blockRows;
	// 拼图列数
	private int blockCols;
	// 切图拼图高亮的图块
	private int highlightBlock;
	// 拼图图片
	private Bitmap currentPicture;
	// 图块宽度和高度
	private int blockWidth;
	/**
	 * Pixel size of one piece: the picture side divided by the column or row count, with any
	 * remainder dropped.
	 */
	private int blockHeight;
	// 拼图每个图块
	private Bitmap[] imageset;
	/**
	 * blockArray[y][x] holds the imageset index of the piece now shown at column x, row y.
	 */
	private int[][] blockArray;

	//统计信息
	private int steps;
	/**
	 * totalBlocks is rows times columns; completeCount is the number of cells holding their own
	 * piece, recomputed in doDraw; completeRate is that count as a whole percentage.
	 */
	private int totalBlocks;
	private int completeCount;
	private int completeRate;

	public PuzzleView(Context context) {
		super(context);
	}

	public PuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts a puzzle with the picture Global reports as current.
	 */
	public void beginPuzzle() {
		beginPuzzle(null);
	}

	/**
	 * Sets PREPARE first so doDraw skips frames while blockArray and imageset are rebuilt, and
	 * sets READY only once both are complete. Each side gets level plus two cells, so level 1
	 * gives a 3 by 3 grid and nine pieces.
	 */
	public void beginPuzzle(Bitmap wholePicture) {
		renderStatus = RENDER_STATUS_PREPARE;

		blockCols = Global.getLevel()+2;
		blockRows = blockCols;
		this.totalBlocks = blockCols * blockRows;
		if(blockCols<3||blockRows<3)System.out.println("拼图行数或列数不能小于3.");

		this.playType = Global.getMode();

		// The board side fills the screen width less a margin on each side; a width of 480 gives
		// 460.
		int side=Global.getScreenWidth() - LAYOUT_SPACING * 2;

		if(wholePicture==null)wholePicture = Global.getCurPicture();
		// Without any picture, a blank square bitmap of that size is used, so the rest of setup
		// still has something to cut.
		if(wholePicture==null){
			currentPicture=Bitmap.createBitmap(side, side, Bitmap.Config.RGB_565);
		}else{
			currentPicture = Bitmap.createScaledBitmap(wholePicture, side, side, false);
		}

		// Scrambling needs only the grid size and play type, so it can run before the piece sizes
		// are known.
		mixupBlocks();

		// 生成图块数据源
		blockWidth = currentPicture.getWidth() / blockCols;
		blockHeight = currentPicture.getHeight() / blockRows;

		imageset = new Bitmap[totalBlocks];
		// Piece i is cut from the cell it solves, column i mod blockCols and row i div blockCols,
		// so an imageset index equals its solved position.
		for (int i = 0; i < totalBlocks; i++) {
			this.imageset[i] = Bitmap.createBitmap(currentPicture, getBlockX(i) * blockWidth, getBlockY(i) * blockHeight, blockWidth, blockHeight);
		}

		renderStatus = RENDER_STATUS_READY;
	}

	/**
	 * Puts the view in the finish state; doDraw then shows the congratulation text, and
	 * _onTouchDown treats a board tap as a request for the next picture.
	 */
	private void complete() {
		renderStatus = RENDER_STATUS_FINISH;
	}

	/**
	 * Places the three picture buttons in a column right of the preview, at its top, one third and
	 * two thirds down, and the three system buttons the same way right of the info box. Needs this
	 * frame's previewPictureArea and infoboxRect, so it runs after drawPreviewPicture and
	 * drawInfoBox. Each icon is drawn from its 25 by 25 top-left source region.
	 */
	private void drawButtons(Canvas canvas) {
		defaultPainter.setAlpha(255);
		Rect btnRect = new Rect(0, 0, 25, 25);
		//上一张背景图
		upbtnRect = new RectF(previewPictureArea.right + LAYOUT_SPACING, previewPictureArea.top, previewPictureArea.right + LAYOUT_SPACING + btnRect.width(), previewPictureArea.top + btnRect.height());
		canvas.drawBitmap(upImg, btnRect, upbtnRect, defaultPainter);
		//图片库
		okbtnRect = new RectF(previewPictureArea.right + LAYOUT_SPACING, previewPictureArea.top + previewPictureArea.height() / 3, previewPictureArea.right + LAYOUT_SPACING + btnRect.width(), previewPictureArea.top + previewPictureArea.height() / 3 + btnRect.height());
		canvas.drawBitmap(okImg, btnRect, okbtnRect, defaultPainter);
		//下一张背景图
		downbtnRect = new RectF(previewPictureArea.right + LAYOUT_SPACING, previewPictureArea.top + previewPictureArea.height() / 3 * 2, previewPictureArea.right + LAYOUT_SPACING + btnRect.width(), previewPictureArea.top + previewPictureArea.height() / 3 * 2 + btnRect.height());
		canvas.drawBitmap(downImg, btnRect, downbtnRect, defaultPainter);
		
		//设置
		setttingRect = new RectF(infoboxRect.right + LAYOUT_SPACING, infoboxRect.top, infoboxRect.right + LAYOUT_SPACING + btnRect.width(), infoboxRect.top + btnRect.height());
		canvas.drawBitmap(settingImg, btnRect, setttingRect, defaultPainter);
		//关于
		aboutRect = new RectF(infoboxRect.right + LAYOUT_SPACING, infoboxRect.top + infoboxRect.height() / 3, infoboxRect.right + LAYOUT_SPACING + btnRect.width(), infoboxRect.top + infoboxRect.height() / 3 + btnRect.height());
		canvas.drawBitmap(aboutImg, btnRect, aboutRect, defaultPainter);
		//退出
		exitRect = new RectF(infoboxRect.right + LAYOUT_SPACING, infoboxRect.top + infoboxRect.height() / 3 * 2, infoboxRect.right + LAYOUT_SPACING + btnRect.width(), infoboxRect.top + infoboxRect.height() / 3 * 2 + btnRect.height());
		canvas.drawBitmap(exitImg, btnRect, exitRect, defaultPainter);
	}

	/**
	 * Fills the gap between the preview buttons and the right-hand buttons with a bordered panel
	 * showing the title, a clock, the completion percentage, the move count and a hint.
	 */
	private void drawInfoBox(Canvas canvas) {
		defaultPainter.setAlpha(255);
		infoboxRect = new Rect(previewPictureArea.right + LAYOUT_SPACING + aboutImg.getWidth() + LAYOUT_SPACING, previewPictureArea.top, getCurrentWidth() - LAYOUT_SPACING - aboutImg.getWidth() - LAYOUT_SPACING, previewPictureArea.bottom);

		drawFixed3dBorder(canvas, defaultPainter, infoboxRect.left, infoboxRect.top, infoboxRect.right, infoboxRect.bottom);
		//绘制背景
		canvas.drawBitmap(infobgImg, new Rect(0,0,infobgImg.getWidth(),infobgImg.getHeight()), infoboxRect, defaultPainter);
		defaultPainter.setStyle(Paint.Style.FILL_AND_STROKE);
		defaultPainter.setStrokeWidth(0.5f);

		defaultPainter.setTextSize(16);
		defaultPainter.setColor(Color.RED);
		String appName =getContext().getString(R.string.app_name);
		float titlew = defaultPainter.measureText(appName);
		float titlex= infoboxRect.left+(infoboxRect.width()-titlew)/2;
		canvas.drawText(appName,titlex , infoboxRect.top + LAYOUT_SPACING * 1 + FONT_HEIGHT_14 * 1 + 2, defaultPainter);

		defaultPainter.setTextSize(FONT_HEIGHT_14);
		defaultPainter.setColor(Color.WHITE);
		// 绘制时间
		String time = TIME_FORMATTER.format(Calendar.getInstance().getTime());
		// The clock reads the device time at each draw, so it only advances when the view is
		// redrawn.
		canvas.drawText("时间: " + time, infoboxRect.left + LAYOUT_SPACING + 0, infoboxRect.top + LAYOUT_SPACING / 2 + LAYOUT_SPACING * 1 + FONT_HEIGHT_14 * 2, defaultPainter);

		// 绘制已经完成的
		completeRate = (int) (completeCount / (float) totalBlocks * 100.f);
		canvas.drawText("完成: " + completeRate + "%", infoboxRect.left + LAYOUT_SPACING + 0, infoboxRect.top + LAYOUT_SPACING / 2 + LAYOUT_SPACING * 1 + FONT_HEIGHT_14 * 3, defaultPainter);
		// 绘制移动次数
		canvas.drawText("移动: " + steps + "步", infoboxRect.left + LAYOUT_SPACING + 0, infoboxRect.top + LAYOUT_SPACING / 2 + LAYOUT_SPACING * 1 + FONT_HEIGHT_14 * 4, defaultPainter);
		// 绘制提示信息
		String info = INFOS[0];
		// completeRate truncates, so 5 of 9 correct gives 55 and the second hint. A rate of 25 or
		// less picks the first hint, up to 75 the second, 76 to 99 the third and exactly 100 the
		// last.
		if (completeRate <= 25) {
			info = INFOS[0];
		} else if (completeRate <= 75) {
			info = INFOS[1];
		} else if (completeRate < 100) {
			info = INFOS[2];
		} else if (completeRate == 100) {
			info = INFOS[3];
		}

		defaultPainter.setColor(Color.YELLOW);
		canvas.drawText(info, infoboxRect.left + LAYOUT_SPACING, infoboxRect.top + LAYOUT_SPACING + LAYOUT_SPACING * 1 + FONT_HEIGHT_14 * 5, defaultPainter);
	}

	/**
	 * Draws the bottom banner: the background at alpha 204, the icon at the left, a centred title
	 * and a small credit line at the lower right.
	 */
	private void drawBanerBar(Canvas canvas) {
		defaultPainter.setAlpha(204);
		canvas.drawBitmap(banerbgImg, new Rect(0,0,banerbgImg.getWidth(),banerbgImg.getHeight()), new Rect(0, getCurrentHeight()-BANER_HEIGHT, getCurrentWidth(), getCurrentHeight()), defaultPainter);
		defaultPainter.setAlpha(255);
		canvas.drawBitmap(logoImg, LAYOUT_SPACING, getCurrentHeight()-BANER_HEIGHT, defaultPainter);
	
		
		defaultPainter.setAlpha(255);
		defaultPainter.setColor(Color.WHITE);
		defaultPainter.setTextSize(FONT_HEIGHT_14+4);
		defaultPainter.setStrokeWidth(1.0f);
		String txt = "完美拼图 非常完美";
		float fontWidth = defaultPainter.measureText(txt);
		float fontHeight;
		Paint.FontMetrics fm = defaultPainter.getFontMetrics(); 
		// The line height, descent minus top rounded up plus two, puts the title baseline just
		// below the banner's top edge.
		fontHeight = (int)(Math.ceil(fm.descent - fm.top) + 2);
		canvas.drawText(txt, (getCurrentWidth() - fontWidth) / 2, getCurrentHeight()-BANER_HEIGHT+fontHeight, defaultPainter);

		defaultPainter.setTextSize(9);
		defaultPainter.setStrokeWidth(0.5f);
		txt = "By puzzle.dev@mail.example";
		fontWidth = defaultPainter.measureText(txt);
		canvas.drawText(txt, getCurrentWidth()- fontWidth - LAYOUT_SPACING, getCurrentHeight() - 5, defaultPainter);

	}

	/**
	 * The preview width is what remains after the left margin, two button widths, the info box
	 * width and the spacing; a width of 480 with 25-pixel icons gives 480 - 10 - 50 - 20 - 118 -
	 * 20 = 262. The preview sits one spacing below the board and shares the board's left edge.
	 */
	private void drawPreviewPicture(Canvas canvas) {
		int previewPictureWidth=getCurrentWidth()-LAYOUT_SPACING-upImg.getWidth()*2-LAYOUT_SPACING*2-INFO_BOX_WIDTH-LAYOUT_SPACING*2;
		previewPictureArea = new Rect(this.puzzleArea.left, this.puzzleArea.bottom + LAYOUT_SPACING, this.puzzleArea.left + previewPictureWidth, this.puzzleArea.bottom + LAYOUT_SPACING + INFO_BOX_HEIGHT);

		drawFixed3dBorder(canvas, defaultPainter, previewPictureArea.left, previewPictureArea.top, previewPictureArea.right, previewPictureArea.bottom);
		
		// A new scaled copy of the picture is made on each draw to fit the preview box.
		Bitmap previewPicture = Bitmap.createScaledBitmap(this.currentPicture, previewPictureArea.width(), previewPictureArea.height(), false);
		canvas.drawBitmap(previewPicture, previewPictureArea.left, previewPictureArea.top, defaultPainter);
		//删除按钮
		clearbtnRect = new RectF(previewPictureArea.left + 2, previewPictureArea.bottom - clearImg.getWidth() - 2, previewPictureArea.left + 2 + clearImg.getWidth(), previewPictureArea.bottom - clearImg.getWidth() - 2 + clearImg.getWidth());
		// The clear icon appears only for pictures whose index lies past the built-in list, the
		// same condition _onTouchDown checks before calling Global.deletePicture.
		if(Global.getCurPictureIndex()>=Global.defaultPicList.length&&clearbtnRect!=null)
			canvas.drawBitmap(clearImg, clearbtnRect.left, clearbtnRect.top, defaultPainter);
		//绘制背景序号
		defaultPainter.setColor(Color.YELLOW);
		defaultPainter.setTextSize(10);
		defaultPainter.setAlpha(255);
		defaultPainter.setStrokeWidth(0.5f);
		// The picture index is shown as a one-based position over the picture count, in the lower
		// right corner.
		String txt = ""+(Global.getCurPictureIndex()+1)+"/"+Global.getPictureCount();
		float txtWidth = defaultPainter.measureText(txt);
		canvas.drawText(txt, previewPictureArea.right - txtWidth - 5, previewPictureArea.bottom- 5, defaultPainter);
	}

	/**
	 * Draws a 4-pixel white outline with defaultPainter and leaves those stroke settings on the
	 * paint for whatever draws next.
	 */
	private void drawFixed3dBorder(Canvas canvas, Paint painter, int x1, int y1, int x2, int y2) {
		defaultPainter.setStrokeWidth(4);
		defaultPainter.setAlpha(255);
		defaultPainter.setColor(Color.WHITE);
		defaultPainter.setStrokeJoin(Paint.Join.ROUND);
		defaultPainter.setStrokeCap(Paint.Cap.ROUND);
		defaultPainter.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x1, y1, x2, y2, defaultPainter);
	}

	/**
	 * 绘制主界面元素(状态栏，已经完成的拼图，拼图边框，Button，版本信息)
	 * 
	 * @param canvas
	 */
	private void drawMainUI(Canvas canvas) {
		defaultPainter.setAlpha(255);
		defaultPainter.setColor(Color.BLACK);
		defaultPainter.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, getCurrentWidth(), getCurrentHeight(), defaultPainter);

		// Order matters: the preview sets previewPictureArea, the info box reads it to set
		// infoboxRect, and the buttons read both.
		this.drawFixed3dBorder(canvas, defaultPainter, this.puzzleArea.left, this.puzzleArea.top, this.puzzleArea.right, this.puzzleArea.bottom);

		drawPreviewPicture(canvas);

		drawInfoBox(canvas);

		drawButtons(canvas);

		drawBanerBar(canvas);
	}

	/**
	 * Grid lines sit at multiples of the piece size from the board's top-left corner, one fewer
	 * than the column and row counts.
	 */
	private void drawGrid(Canvas canvas) {
		this.defaultPainter.setAlpha(204);
		this.defaultPainter.setColor(Color.BLACK);
		this.defaultPainter.setStrokeWidth(2);

		for (int x = 1; x < blockCols; x++) {
			canvas.drawLine(puzzleArea.left + blockWidth * x, this.puzzleArea.top, puzzleArea.left + blockWidth * x, puzzleArea.bottom, this.defaultPainter);
		}

		for (int y = 1; y < blockRows; y++) {
			canvas.drawLine(puzzleArea.left, puzzleArea.top + blockHeight * y, this.puzzleArea.right, puzzleArea.top + blockHeight * y, this.defaultPainter);
		}
	}

	/**
	 * Paints one frame. completeCount and puzzleArea are recomputed here before drawing, and
	 * onTouchEvent later checks this completeCount for completion.
	 */
	@Override
	protected void doDraw(Canvas canvas) {
		if (renderStatus == RENDER_STATUS_PREPARE) {
			return;
		}

		// Holds the lock of the imageset array while reading and drawing the board state.
		synchronized (imageset) {
			completeCount = getCountOfCorrect();
			// 计算拼图区域
			puzzleArea = new Rect(LAYOUT_SPACING, LAYOUT_SPACING, getCurrentWidth() - LAYOUT_SPACING, getCurrentWidth() - LAYOUT_SPACING);

			// puzzleArea above is a square whose side is the view width less both margins,
			// matching the square picture.
			drawMainUI(canvas);
			switch (renderStatus) {
				case RENDER_STATUS_READY:// 准备状态
				case RENDER_STATUS_PLAY:// 游戏进行中
					for (int i = 0; i < totalBlocks; i++) {
						drawBlock(i, canvas);
					}
					// The first frame drawn moves READY to PLAY.
					renderStatus = RENDER_STATUS_PLAY;
					drawGrid(canvas);
					break;
				case RENDER_STATUS_FINISH:// 完成状态
					for (int i = 0; i < totalBlocks; i++) {
						drawBlock(i, canvas);
					}

					String finishInfo="恭喜你，拼图完成！";
					defaultPainter.setTextSize(FONT_HEIGHT_14+4);
					defaultPainter.setStrokeWidth(0.8f);
					defaultPainter.setColor(Color.YELLOW);
					float fontWidth = defaultPainter.measureText(finishInfo);
					canvas.drawText(finishInfo, (getCurrentWidth() - fontWidth) / 2, puzzleArea.bottom - LAYOUT_SPACING * 3 - 2, defaultPainter);
					//点击继续
					finishInfo="点击开始下一个";
					defaultPainter.setTextSize(FONT_HEIGHT_14);
					fontWidth = defaultPainter.measureText(finishInfo);
					canvas.drawText(finishInfo, (getCurrentWidth() - fontWidth) / 2, puzzleArea.bottom - FONT_HEIGHT_14, defaultPainter);
					break;
			}
		}
		
		// Pressed-button feedback: a translucent red disc over the clear icon when the pressed
		// rectangle encloses it, otherwise a white rounded outline around the pressed rectangle.
		if(curTouchRect!=null){
			buttonPainter.setAlpha(128);
			if(Global.getCurPictureIndex()>=Global.defaultPicList.length&&curTouchRect.contains(clearbtnRect)){
				buttonPainter.setColor(0x80FF0000);
				buttonPainter.setStyle(Paint.Style.FILL);
				canvas.drawCircle(clearbtnRect.centerX(), clearbtnRect.centerY(), clearbtnRect.width()/2.0f, buttonPainter);
			}else{
				buttonPainter.setColor(Color.WHITE);
				buttonPainter.setStyle(Paint.Style.STROKE);
				canvas.drawRoundRect(curTouchRect, 3, 3, buttonPainter);
			}
		}
	}

	/**
	 * Loads every icon bitmap and creates the paints and Random before beginPuzzle, because
	 * mixupBlocks draws random numbers and the draw methods measure these images.
	 */
	@Override
	protected void doInit() {
		upImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.up);
		downImg= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.down);
		okImg= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ok);
		
		banerbgImg= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.banerbg);
		clearImg= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.clear);
		infobgImg= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.infobg);
		
		settingImg= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.setting);
		aboutImg= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.about);
		exitImg= BitmapFactory.decodeResource(getContext().getResources(), R.drawable.exit);
		logoImg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon);
		defaultPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
		hightlightPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
		hightlightPainter.setAlpha(64);
		buttonPainter=new Paint();
		renderStatus = RENDER_STATUS_PREPARE;// 游戏初始化状态为准备中
		random = new Random();

		beginPuzzle();
	}
	
	/*
	 * 重绘图片，优化
	 */
	private void drawBlock(int i, Canvas canvas) {
		// Skips while preparing, and for an index outside the grid.
		if (renderStatus == RENDER_STATUS_PREPARE || i < 0 || i >= totalBlocks)
			return;

		int xval, yval;

		xval = this.getBlockX(i);
		yval = this.getBlockY(i);

		// Each branch draws the piece stored at this cell at full alpha, at the cell's pixel
		// origin inside puzzleArea, and only when that piece's bitmap exists.
		if (playType == PLAY_TYPE_SWAP) {
			this.defaultPainter.setAlpha(255);
			if (!valideBlock(xval, yval))
				return;
			canvas.drawBitmap(imageset[blockArray[yval][xval]], puzzleArea.left + blockWidth * xval, puzzleArea.top + blockHeight * yval, this.defaultPainter);
		} else if (blockArray[yval][xval] == totalBlocks - 1 && completeCount != totalBlocks) {
			this.defaultPainter.setAlpha(255);
			if (!valideBlock(xval, yval))
				return;
			canvas.drawBitmap(imageset[blockArray[yval][xval]], puzzleArea.left + blockWidth * xval, puzzleArea.top + blockHeight * yval, this.defaultPainter);
		} else {
			this.defaultPainter.setAlpha(255);
			if (!valideBlock(xval, yval))
				return;
			canvas.drawBitmap(imageset[blockArray[yval][xval]], puzzleArea.left + blockWidth * xval, puzzleArea.top + blockHeight * yval, this.defaultPainter);
		}

		// The highlighted cell, which is the selection in swap mode or the blank in slide mode,
		// gets a translucent blue fill until the puzzle is complete.
		if (highlightBlock == i && completeCount != totalBlocks) {// 绘制边框
			this.hightlightPainter.setColor(Color.BLUE);
			this.hightlightPainter.setAlpha(64);
			canvas.drawRect(puzzleArea.left + blockWidth * xval, puzzleArea.top + blockHeight * yval, puzzleArea.left + blockWidth * xval + blockWidth - 1, puzzleArea.top + blockHeight * yval + blockHeight - 1, this.hightlightPainter);
		}
	}

	private boolean valideBlock(int xval, int yval) {
		return this.imageset[blockArray[yval][xval]] != null;
	}

	/**
	 * Row-major index of column x, row y, or -1 outside the grid; shuffle relies on that -1 to
	 * reject moves off the edge.
	 */
	private int getBlockNum(int x, int y) {
		if (x < 0 || x >= this.blockCols || y < 0 || y >= this.blockRows)
			return -1;
		return blockCols * y + x;
	}

	/**
	 * Equals i mod blockCols for non-negative i; with three columns, index 7 gives column 1, and
	 * getBlockY gives row 2.
	 */
	private int getBlockX(int i) {
		return i - i / this.blockCols * this.blockCols;
	}

	private int getBlockY(int i) {
		return i / this.blockCols;
	}

	/**
	 * Counts cells whose stored piece index equals the cell's own index; the result is totalBlocks
	 * when solved and 0 when no piece is in place.
	 */
	private int getCountOfCorrect() {
		int tally = 0;

		for (int i = 0; i < this.totalBlocks; i++) {
			if (blockArray[getBlockY(i)][getBlockX(i)] == i) {
				tally++;
			}
		}
		return tally;
	}

	/**
	 * Resets the move count, fills blockArray in solved order, then scrambles it by play mode and
	 * sets highlightBlock.
	 */
	private void mixupBlocks() {
		// 根据行数和列数初始化拼图
		blockArray = new int[blockRows][blockCols];
		steps = 0;

		for (int i = 0; i < totalBlocks; i++) {
			blockArray[this.getBlockY(i)][this.getBlockX(i)] = i;
		}

		// Swap mode repeats random pair swaps until no piece is in its home cell, then clears the
		// selection. A negative remainder from nextInt is negated so the indices stay in range,
		// and a pair where from equals to changes nothing.
		if (playType == PLAY_TYPE_SWAP) {
			// 每个位置获得一个随机的值
			while (getCountOfCorrect() != 0) {
				int from = random.nextInt() % this.totalBlocks;
				int to = random.nextInt() % this.totalBlocks;
				if (from < 0)from *= -1;
				if (to < 0)to *= -1;
				this.swapBlocks(from, to);
			}
			this.highlightBlock = -1;
		}else {
			//滑过模式需要一个高亮的块
			int pos = shuffle(this.totalBlocks - 1);//得到高亮块的位置
			//高亮块先滑到最后一列，然后再滑到最后一行
			
			if(playType==PLAY_TYPE_SLIDE){
				// In slide mode the last piece acts as the blank. shuffle walks it randomly, then
				// these loops step it one cell at a time to the last column and down to the last
				// row, each step a legal slide, and its final position becomes highlightBlock.
				while(this.getBlockX(pos)!=blockCols-1){
					int toLastCol=this.getBlockNum(this.getBlockX(pos)+1, this.getBlockY(pos));
					this.swapBlocks(pos, toLastCol);
					pos=toLastCol;
				}
				while(this.getBlockY(pos)!=blockRows-1){
					int toLastRow=this.getBlockNum(this.getBlockX(pos), this.getBlockY(pos)+1);
					this.swapBlocks(pos, toLastRow);
					pos=toLastRow;
				}
			}
			this.highlightBlock = pos;
		}
	}

	/**
	 * Handles the down and up actions, redraws, then finishes the game if the last computed
	 * completeCount covers every piece; the event is reported as handled in every case.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this._onTouchDown(event);
				break;
			case MotionEvent.ACTION_UP:
				this._onTouchUp(event);
				break;
		}

		this.reDraw();

		if (completeCount == totalBlocks) {
			this.complete();
		}
		return true;
	}

	/**
	 * Lifting the finger clears the pressed-button highlight.
	 */
	private void _onTouchUp(MotionEvent event) {
		curTouchRect=null;
	}

	private void _onTouchDown(MotionEvent event) {
		float touchx = event.getX();
		float touchy = event.getY();
		// Maps the touch to a grid cell by truncating division by the piece size. A touch right of
		// or below the board yields an index at or beyond the grid size and falls through to the
		// button checks.
		int touchedBlockX = (int) ((touchx - puzzleArea.left) / blockWidth);
		int touchedBlockY = (int) ((touchy - puzzleArea.top) / blockHeight);
		boolean touchedBlock = false;
		// Rows and columns are equal, so either count bounds either index.
		if (touchedBlockX < this.blockRows && touchedBlockY < this.blockCols) {
			touchedBlock = true;
		}
		if (  renderStatus != RENDER_STATUS_FINISH&&touchedBlock && playType == PLAY_TYPE_SWAP) {
			// In swap mode the first tap selects a cell. The second tap swaps it with the touched
			// cell and counts a step if the cells differ, then clears the selection in either
			// case, so tapping the selected cell again only deselects it.
			if (highlightBlock == -1) {
				// 设置第一块图
				this.highlightBlock = this.getBlockNum(touchedBlockX, touchedBlockY);
				this.repaintBlock1 = this.highlightBlock;
			} else {
				if (highlightBlock != getBlockNum(touchedBlockX, touchedBlockY)) {
					this.swapBlocks(this.highlightBlock, this.getBlockNum(touchedBlockX, touchedBlockY));
					steps++;
				}
				this.repaintBlock1 = highlightBlock;
				this.repaintBlock2 = this.getBlockNum(touchedBlockX, touchedBlockY);
				this.highlightBlock = -1;
				//播放声音
				SoundPlayer.getInstance().playSound(SoundPlayer.SOUND_STEP);
			}
		} else if (renderStatus != RENDER_STATUS_FINISH&&touchedBlock && playType == PLAY_TYPE_SLIDE) {
			// In slide mode highlightBlock is the blank. A tap counts as a move only if its cell
			// shares the blank's row or column and lies one step away; with the blank at (2,2), a
			// tap at (2,1) swaps them and the blank moves to (2,1).
			int oldX = this.getBlockX(highlightBlock);
			int oldY = this.getBlockY(highlightBlock);
			// 只允许交换相邻的图块,且必须是同行或者同列
			if (highlightBlock!=getBlockNum(touchedBlockX, touchedBlockY)&&(oldX == touchedBlockX || oldY == touchedBlockY)) {
				if((oldX-touchedBlockX==1||touchedBlockX-oldX==1||oldY-touchedBlockY==1||touchedBlockY-oldY==1)){
					this.swapBlocks(this.highlightBlock, this.getBlockNum(touchedBlockX, touchedBlockY));
					steps++;
					this.repaintBlock1 = highlightBlock;
					this.highlightBlock = this.getBlockNum(touchedBlockX, touchedBlockY);
					this.repaintBlock2 = this.highlightBlock;
					//播放声音
					SoundPlayer.getInstance().playSound(SoundPlayer.SOUND_STEP);
				}
			}
		}else{
			//系统按钮
			if(upbtnRect.contains((int)touchx, (int)touchy)){
				// Taps off the board, and any tap once the puzzle is finished, are tested in turn
				// against the button rectangles from the last draw; the previous and next buttons
				// restart the puzzle with the picture Global steps to.
				curTouchRect=upbtnRect;
				Bitmap prevPicture = Global.getPrevPicture();
				this.beginPuzzle(prevPicture);
			}else if(okbtnRect.contains((int)touchx, (int)touchy)){
				// The gallery button asks the owner, cast to PuzzleActivity, to request an image.
				curTouchRect=okbtnRect;
				((PuzzleActivity)this.getOwner()).requestGalleryImage();
			}else if(downbtnRect.contains((int)touchx, (int)touchy)){
				curTouchRect=downbtnRect;
				Bitmap nextPicture = Global.getNextPicture();
				this.beginPuzzle(nextPicture);
			}else if(setttingRect.contains((int)touchx, (int)touchy)){
				curTouchRect=setttingRect;
				// Settings, about and exit open the owner's dialogs with ids 0, 1 and 2.
				getOwner().showDialog(0);
			}else if(aboutRect.contains((int)touchx, (int)touchy)){
				curTouchRect=aboutRect;
				getOwner().showDialog(1);
			}else if(exitRect.contains((int)touchx, (int)touchy)){
				curTouchRect=exitRect;
				getOwner().showDialog(2);
			}else if(clearbtnRect!=null&&clearbtnRect.contains((int)touchx, (int)touchy)&&Global.getCurPictureIndex()>=Global.defaultPicList.length){
				curTouchRect=clearbtnRect;
				Global.deletePicture(Global.getCurPictureIndex());
				curTouchRect=null;
				this.beginPuzzle(Global.getCurPicture());
			}else if(renderStatus == RENDER_STATUS_FINISH&&puzzleArea.contains((int)touchx, (int)touchy)){
				// After completion, a tap on the board starts the next picture.
				Bitmap nextPicture = Global.getNextPicture();
				this.beginPuzzle(nextPicture);
			}
		}
	}

	/**
	 * Walks the piece at index i randomly to adjacent cells, swapping with each neighbour, until
	 * no piece is in its home cell, then returns the walker's final index. Direction 0 is up, 1
	 * right, 2 down and 3 left; steps off the grid are ignored.
	 */
	private int shuffle(int i) {
		int x = getBlockX(i);
		int y = getBlockY(i);
		int dx, dy;
		// A single-cell grid can never reach zero correct pieces, so it returns at once.
		if (this.totalBlocks < 2)
			return i;
		while (getCountOfCorrect() != 0) {
			int move = random.nextInt();
			if (move < 0)
				move *= -1;
			move = move % 4;
			dx = x;
			dy = y;
			if (move == 0)
				dy -= 1;
			else if (move == 1)
				dx += 1;
			else if (move == 2)
				dy += 1;
			else
				dx -= 1;
			if (getBlockNum(dx, dy) != -1) {
				this.swapBlocks(getBlockNum(dx, dy), getBlockNum(x, y));
				x = dx;
				y = dy;
			}
		}
		return getBlockNum(x, y);
	}

	/**
	 * Exchanges the pieces stored at two flat cell indices; swapping a cell with itself leaves the
	 * board unchanged.
	 */
	private void swapBlocks(int from, int to) {
		int fromX = getBlockX(from);
		int fromY = getBlockY(from);
		int toX = getBlockX(to);
		int toY = getBlockY(to);

		int temp = blockArray[fromY][fromX];
		blockArray[fromY][fromX] = blockArray[toY][toX];
		blockArray[toY][toX] = temp;
	}

	/**
	 * SWAP lets any two pieces trade places; SLIDE moves only the blank into a neighbouring cell.
	 */
	public static final int PLAY_TYPE_SWAP = 1, PLAY_TYPE_SLIDE = 2;
}
