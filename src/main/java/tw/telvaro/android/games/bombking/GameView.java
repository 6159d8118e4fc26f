/*
 * Runs a grid bomb game inside one custom view: it reads a 12-by-20 map of integer cell codes,
 * draws it each frame scaled to the view, and moves a player, wandering enemies and ticking bombs
 * as TimerTask subclasses on one shared Timer. The map arrays, the player position and the
 * counters are shared between that timer thread and the UI thread that draws and handles touches.
 * The first onDraw calls initGame, which needs the laid-out size, then loads the level and starts
 * the player task, and the first touch starts the enemies. Results leave the view as broadcasts
 * named Win, Fail, notify_box and music.
 */
package tw.telvaro.android.games.bombking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Positions are a cell (row, column) plus a step of -1, 0 or 1 that shifts the sprite by a third
 * of a cell, so crossing one cell takes three ticks: moving right from step 0 gives step 1 (+1/3),
 * then column+1 with step -1 (2/3 of the way over), then step 0.
 */
public class GameView extends View {
	
	/**
	 * A java.util.Timer runs all its tasks on one thread, so the player, enemy and bomb tasks
	 * never run at the same time as each other, but they do run alongside the UI thread.
	 */
	Timer timer;
	
	/**
	 * Set from outside before the first draw; isSound gates every sound effect, and touches on the
	 * control panel flip and save the sound and music flags.
	 */
	boolean isCustom,isMusic,isSound,isLimit;
	/**
	 * File name of a custom map, read from the levels folder under savePath when isCustom is set.
	 */
	String CustomFile;
	/**
	 * Character choice: 1 and 2 pick the lion and panda images, any other value falls to the fox,
	 * and the choice also sets the player tick and the bomb fuse.
	 */
	int bombking;
	/**
	 * Index into leveldata for campaign maps, shown on the HUD and used for the box count even on
	 * custom maps; it must be 0 to 63 when isCustom is false.
	 */
	int play_level;

	//gamedata
	private int rows = 12, cols = 20;
	/**
	 * Cell size in pixels by integer division over 20 columns and 12 rows, so a 1280 by 720 view
	 * gives 64 by 60 cells and any leftover pixels stay unused.
	 */
	private int unitW, unitH;
	/**
	 * Holds MAP_ codes; negative codes are blast frames that onDraw counts up by one per frame
	 * until they reach MAP_ROAD.
	 */
	private int[][] gamemap;
	/**
	 * Parallel grid of danger markers: a ticking bomb sets cells in its reach to 1 on alternate
	 * ticks, onDraw overlays the danger image there, and an enemy facing a marked cell turns back.
	 */
	private int[][] prebomb;
	/**
	 * How many bricks hide a box and a shield this round, fixed in loadGameData.
	 */
	private int box_count,shield_count;
	/**
	 * box_open counts boxes the player walked over, shown on the HUD as box_open/box_count.
	 */
	private int box_open,shield_open;
	/**
	 * Raw map resources indexed by play_level, 64 entries, 0 to 63.
	 */
	private int[] leveldata = new int[]{  // 判斷關卡 
			R.raw.bomb000,R.raw.bomb001,R.raw.bomb002,
			R.raw.bomb003,R.raw.bomb004,R.raw.bomb005,
			R.raw.bomb006,R.raw.bomb007,R.raw.bomb008,
			R.raw.bomb009,R.raw.bomb010,R.raw.bomb011,
			R.raw.bomb012,R.raw.bomb013,R.raw.bomb014,
			R.raw.bomb015,R.raw.bomb016,R.raw.bomb017,
			R.raw.bomb018,R.raw.bomb019,R.raw.bomb020,
			R.raw.bomb021,R.raw.bomb022,R.raw.bomb023,
			R.raw.bomb024,R.raw.bomb025,R.raw.bomb026,
			R.raw.bomb027,R.raw.bomb028,R.raw.bomb029,
			R.raw.bomb030,R.raw.bomb031,R.raw.bomb032,
			R.raw.bomb033,R.raw.bomb034,R.raw.bomb035,
			R.raw.bomb036,R.raw.bomb037,R.raw.bomb038,
			R.raw.bomb039,R.raw.bomb040,R.raw.bomb041,
			R.raw.bomb042,R.raw.bomb043,R.raw.bomb044,
			R.raw.bomb045,R.raw.bomb046,R.raw.bomb047,
			R.raw.bomb048,R.raw.bomb049,R.raw.bomb050,
			R.raw.bomb051,R.raw.bomb052,R.raw.bomb053,
			R.raw.bomb054,R.raw.bomb055,R.raw.bomb056,
			R.raw.bomb057,R.raw.bomb058,R.raw.bomb059,
			R.raw.bomb060,R.raw.bomb061,R.raw.bomb062,
			R.raw.bomb063
	};
	/**
	 * Cell codes in gamemap; the player may enter ROAD, APPLE, EXIT, BOX and SHIELD, while enemies
	 * enter only ROAD.
	 */
	private static final int MAP_ROAD = 0;
	private static final int MAP_BRICK = 1;
	private static final int MAP_WALL = 2;
	private static final int MAP_BOX = 3;
	private static final int MAP_EXIT = 4;
	private static final int MAP_BOMB2 = 5;
	private static final int MAP_BOMB = 6;
	private static final int MAP_BBBIRD = 7;
	private static final int MAP_ANDROID = 8;
	private static final int MAP_APPLE = 9;
	private static final int MAP_SHIELD = 10;
	/**
	 * A blasted brick, box or shield becomes FLASH_4 and shows for four drawn frames, while a hit
	 * apple, player or bomb center becomes FLASH_1 and clears on the next frame.
	 */
	private static final int MAP_FLASH_1 = -1;
	private static final int MAP_FLASH_2 = -2;
	private static final int MAP_FLASH_3 = -3;
	private static final int MAP_FLASH_4 = -4;
	/**
	 * Values of bombking.
	 */
	private static final int BOMB_KING_FOX = 0;
	private static final int BOMB_KING_LION = 1;
	private static final int BOMB_KING_PANDA = 2;
	/**
	 * Milliseconds between player ticks; three ticks cross a cell, so the fox's 70 ms makes 210 ms
	 * per cell.
	 */
	private int freq = 70;
	/**
	 * Milliseconds between enemy ticks.
	 */
	private int bb_freq = 180;
	/**
	 * Fuse length in milliseconds, set per character in initGame.
	 */
	private int bomb_timeout;
	/**
	 * Milliseconds between bomb ticks; with a 2400 ms fuse a bomb runs at about 0, 200, ... 2400
	 * ms, blinking for twelve runs and exploding on the thirteenth.
	 */
	private static int bomb_freq = 200;
	/**
	 * Static, so these counts outlive one view; in campaign play every change is also written to
	 * the preferences at once.
	 */
	private static int Bomb_Qty;
	private static int Shield_Qty;
	/**
	 * Apples left on the map; an exit ends the round as a win only when this is zero.
	 */
	private static int Apple_Qty = 0;
	private static int Apple_Total = 0;
	/**
	 * isStartGame turns true on the first touch; until then the hidden exits, boxes and shields
	 * blink on screen.
	 */
	private boolean isStartGame, isTouchController;
	/**
	 * Bombs granted by the last box, sent in the notify_box broadcast.
	 */
	private static int addBombQty,addShieldQty;	
	
	//control
	private boolean isInitGame;
	/**
	 * Must be an Activity: the load error path and onDraw cast it to call finish and isFinishing.
	 */
	private Context context;
	private SoundPool soundPool;
	/**
	 * Sound ids returned by SoundPool.load and passed to play.
	 */
	private int Sound_Bomb,Sound_Apple,Sound_Box,Sound_Put_Bomb,
	Sound_Loser,Sound_Winner,Sound_Timer;
	/**
	 * tr and tc are the cell the controller image centers on; iStart is a frame counter from 0 to
	 * 100, and iStart%10<5 makes things blink on five of every ten frames.
	 */
	private int tr, tc, iStart;
	/**
	 * Cells of the three bricks that turn into exits when blasted.
	 */
	private int exit_c0,exit_r0,exit_c1,exit_r1,exit_c2,exit_r2;
	private static Paint bgPaint,txtStagePaint,txtApplePaint,txtTitlePaint;
	/**
	 * Preferences file gamedata, holding bomb_num and shield_num for campaign play and the sound
	 * and music flags.
	 */
	private static SharedPreferences sp;
	private static SharedPreferences.Editor speditor;
	private Resources res;
	/**
	 * savePath is the levels folder under the app's directory on external storage, where custom
	 * maps are read.
	 */
	private File savePath,rootPath;
	/**
	 * Directions 1 to 4 are used by the player's nowStatus and the enemies' nowDirection; the
	 * enemies' random picks rely on that range.
	 */
	private static final int STOP = 0;
	private static final int UP = 1;
	private static final int DOWN = 2;
	private static final int LEFT = 3;
	private static final int RIGHT = 4;
	private int viewW,viewH;
	/**
	 * Reused by fitBitmap, which resets it on each call.
	 */
	private Matrix matrix;
	/**
	 * Player cell; android_step_h and android_step_v are its third-of-a-cell offsets.
	 */
	private int android_r, android_c;
	private int android_step_h, android_step_v;
	  
	//thread
	private Android atask;
	/**
	 * Set by bombs on the timer thread to report a loss; onDraw acts on it and clears it.
	 */
	private boolean isStopRound;
	/**
	 * While set the player is immune to enemies and blasts; Android.run clears it shield_timeout
	 * ms after lastShieldTime.
	 */
	private boolean isShieldMode;
	private int shield_timeout = 7000;

	//bitmap
	private Bitmap android_2, android_walk1, android_walk2;
	private Bitmap up, down, left, right, stop;
	private Bitmap bg,controller;
	private Bitmap bomb2,bomb;
	private Bitmap bombc1,bombc2;
	private Bitmap bomb_f1,bomb_f2,bomb_f3,bomb_f4;
	private Bitmap brick_hard, brick_dig;
	private Bitmap plank1,plank2,plank3,plank4;
	private Bitmap bbbird1,bbbird2;
	private Bitmap box,apple,shield,shieldb,shields;
	private Bitmap danger;
	private Bitmap exit;
	private Bitmap sound_on,sound_off,music_on,music_off;

	//list
	// The timer thread clears this list in stopRound while onDraw may be iterating it.
	private List<BBBird> bbs = new CopyOnWriteArrayList<>();
	/**
	 * Every brick cell as an {r, c} map; after the shuffle, indexes 0 to 2 are exits, then
	 * box_count boxes, then shield_count shields.
	 */
	private LinkedList<HashMap<String,Integer>> bricks;
	/**
	 * Turns raw touches into the presses and scrolls handled by MyGesture.
	 */
	private GestureDetector gDetector;
	
	/**
	 * Opens the preferences, makes sure the custom level folder exists and loads the sound
	 * effects; the view has no size yet, so bitmaps wait for initGame.
	 */
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		gDetector = new GestureDetector(this.context, new MyGesture());

		sp = context.getSharedPreferences("gamedata", Context.MODE_PRIVATE);
		speditor = sp.edit();
		rootPath = Environment.getExternalStorageDirectory();
		savePath = new File(rootPath , "/Android/data/" + context.getPackageName() + "/levels");
		if (!savePath.exists()) {
			savePath.mkdirs();
		}
		// Up to ten effects may play at once on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		Sound_Bomb = soundPool.load(context, R.raw.bomb2, 1);
		Sound_Apple = soundPool.load(context, R.raw.eat_apple, 1);
		Sound_Box = soundPool.load(context, R.raw.eat_box, 1);
		Sound_Put_Bomb = soundPool.load(context, R.raw.put_bomb, 1);
		Sound_Loser = soundPool.load(context, R.raw.loser, 1);
		Sound_Winner = soundPool.load(context, R.raw.winner1, 1);
		Sound_Timer = soundPool.load(context, R.raw.timer, 1);
		bgPaint = new Paint();
		// The background is drawn at half opacity.
		bgPaint.setAlpha(128);
		res = getResources();
	}

	/**
	 * Builds a round: sizes paints and bitmaps from the cell size, loads the map, resets the round
	 * flags and starts the player task on a fresh Timer. It reads getWidth and getHeight, which
	 * are zero before layout, so onDraw calls it on the first frame.
	 */
	void initGame() {
		viewW = getWidth();
		viewH = getHeight();
		unitW = viewW / cols;
		unitH = viewH / rows;
		
		txtStagePaint = new Paint();
		txtStagePaint.setColor(Color.WHITE);
		// Integer division: with 60-pixel cells the stroke is 2 pixels and the text 36 pixels.
		txtStagePaint.setStrokeWidth(unitH/30);
		txtStagePaint.setTextSize((int) (0.6 * unitH));
		txtStagePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		txtApplePaint = new Paint();
		txtApplePaint.setColor(Color.YELLOW);
		txtApplePaint.setStrokeWidth(unitH/30);
		txtApplePaint.setTextSize((int) (0.6 * unitH));
		txtApplePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		matrix = new Matrix();
		
		// Lion and panda walk slower than the fox and get longer fuses.
		switch (bombking) {
		case BOMB_KING_LION:
			android_2 = fitBitmap(R.drawable.android_lion, 1);
			android_walk1 = fitBitmap(R.drawable.lion_walk1, 1);
			android_walk2 = fitBitmap(R.drawable.lion_walk2, 1);
			freq = 100;
			bomb_timeout = 2800;
			break;
		case BOMB_KING_PANDA:
			android_2 = fitBitmap(R.drawable.android_panda, 1);
			android_walk1 = fitBitmap(R.drawable.panda_walk1, 1);
			android_walk2 = fitBitmap(R.drawable.panda_walk2, 1);
			freq = 130;
			bomb_timeout = 3200;
			break;
		default:
			android_2 = fitBitmap(R.drawable.android_fox, 1);
			android_walk1 = fitBitmap(R.drawable.fox_walk1, 1);
			android_walk2 = fitBitmap(R.drawable.fox_walk2, 1);
			freq = 70;
			bomb_timeout = 2400;
			break;
		}

		bbbird1 = fitBitmap(R.drawable.enemy1,1);
		bbbird2 = fitBitmap(R.drawable.enemy2,1);
		apple = fitBitmap(R.drawable.apple,1);
		brick_dig = fitBitmap(R.drawable.brick_dig,1);
		brick_hard = fitBitmap(R.drawable.bricks,1);
		bomb = fitBitmap(R.drawable.bomb,1);
		bomb2 = fitBitmap(R.drawable.bomb2,1);
		bomb_f4 = fitBitmap(R.drawable.brick_bomb1 ,1);
		bomb_f3 = fitBitmap(R.drawable.brick_bomb2 ,1);
		bomb_f2 = fitBitmap(R.drawable.brick_bomb3 ,1);
		bomb_f1 = fitBitmap(R.drawable.brick_bomb4 ,1);
		exit = fitBitmap(R.drawable.exit,1);
		danger = fitBitmap(R.drawable.danger,1);
		box = fitBitmap(R.drawable.box,1);
		sound_on = fitBitmap(R.drawable.sound_on,1);
		sound_off = fitBitmap(R.drawable.sound_off,1);
		music_on = fitBitmap(R.drawable.music_on,1);
		music_off = fitBitmap(R.drawable.music_off,1);
		shield = fitBitmap(R.drawable.shield,1);
		// Half-cell shield drawn over the player while shielded.
		shields = fitBitmap(R.drawable.shield,5);
		// Kind 0 stretches to the whole view, ignoring aspect ratio.
		bg = fitBitmap(R.drawable.bg,0);
		stop = fitBitmap(R.drawable.stop ,4);
		up = fitBitmap(R.drawable.up ,4);
		down = fitBitmap(R.drawable.down ,4);
		left = fitBitmap(R.drawable.left ,4);
		right = fitBitmap(R.drawable.right ,4);
		bombc1 = fitBitmap(R.drawable.bomb ,4);
		bombc2 = fitBitmap(R.drawable.bomb2 ,4);
		shieldb = fitBitmap(R.drawable.shield ,4);		
		plank1 = fitBitmap(R.drawable.plank01 ,6);
		plank2 = fitBitmap(R.drawable.plank02 ,6);
		plank3 = fitBitmap(R.drawable.plank03 ,6);
		plank4 = fitBitmap(R.drawable.plank04 ,6);
		controller = fitBitmap(R.drawable.controller ,7);
		// Reset before loadGameData counts apples into it; being static it would otherwise carry
		// over from the last round.
		Apple_Qty = 0;
		addBombQty = 7;
		// Fresh brick list for this map, which loadGameData fills and shuffles.
		bricks = new LinkedList<HashMap<String, Integer>>();
		loadGameData(play_level);
		isInitGame = true;
		isStartGame = false;
		isStopRound = false;
		isShieldMode = false;
		isTouchController = false;
		
		// A restart or next stops the last round's timer, and any bomb still ticking on it.
		if (timer != null) timer.cancel();
		// Fresh timer for this round.
		timer = new Timer();
		atask = new Android();

		// Starts the player standing still.
		atask.stopMove();
		// Player ticks start at once, before the first touch, and each tick also requests a
		// redraw, which keeps the screen animating.
		timer.schedule(atask, 0, freq);
		
		postInvalidate();
	}
	
	/**
	 * Decodes a drawable and scales it by kind: 0 fills the view, 1 is one cell, 2 four cells wide
	 * by full height, 3 four by two, 4 two by two, 5 half a cell, 6 three cells by one, 7 five by
	 * five; any other kind keeps the image size. For example, a 128-pixel image with 64-pixel
	 * cells scales by 0.5 for kind 1.
	 */
	private Bitmap fitBitmap(int res_id, int kind) {
		Bitmap temp = BitmapFactory.decodeResource(res, res_id);
		int bmp_bw = temp.getWidth();
		int bmp_bh = temp.getHeight();
		matrix.reset();

		switch(kind) {
		case 0: // bg
			// 1.計算縮放比例
			float scaleW = viewW / (float)bmp_bw;
			float scaleH = viewH / (float)bmp_bh;
			// 2.設定縮放比例
			matrix.postScale(scaleW, scaleH);
			break;
		case 1:
			matrix.postScale(unitW/(float)bmp_bw, unitH/(float)bmp_bh);
			break;
		case 2:
			matrix.postScale(unitW*4/(float)bmp_bw, viewH/(float)bmp_bh);
			break;
		case 3:
			matrix.postScale(unitW*4/(float)bmp_bw, unitH*2/(float)bmp_bh);
			break;
		case 4:
			matrix.postScale(unitW*2/(float)bmp_bw, unitH*2/(float)bmp_bh);	
			break;
		case 5:
			// unitW/2 is integer division, so an odd cell size loses half a pixel.
			matrix.postScale(unitW/2/(float)bmp_bw, unitH/2/(float)bmp_bh);
			break;
		case 6:
			matrix.postScale(unitW*3/(float)bmp_bw, unitH/(float)bmp_bh);
			break;
		case 7:
			matrix.postScale(unitW*5/(float)bmp_bw, unitH*5/(float)bmp_bh);
			break;
		}

		return Bitmap.createBitmap(temp,0,0,bmp_bw,bmp_bh, matrix, true);
	}

	/**
	 * Reads comma-separated integer rows into gamemap, one text line per map row, records bricks,
	 * apples, the player start and enemy starts, then picks the hidden exits, boxes and shields.
	 * Any exception, such as a row or column past 12 by 20, a non-number, a missing file or too
	 * few bricks, lands in the catch.
	 */
	private void loadGameData(int lv) {
		String mapdata;
		try {
			BufferedReader reader = null;
			if (isCustom) {
				// Custom maps come from a file in savePath.
				reader = new BufferedReader(new FileReader(savePath.getAbsolutePath() +  "/" + CustomFile));
			} else {
				reader = new BufferedReader(new InputStreamReader(res.openRawResource(leveldata[lv])));
			}
			// Fresh grids each load; cells the file does not cover stay 0, which is MAP_ROAD.
			gamemap = new int[rows][cols];
			prebomb = new int[rows][cols];
			int maprow = 0;
			int col;
			while ((mapdata = reader.readLine()) != null) {
					col = 0;
					String[] strs = mapdata.split(",");
					for (String str : strs) {
						// Integer.parseInt rejects spaces, so an entry like " 1" ends the load
						// with the error.
						int value = Integer.parseInt(str);
						gamemap[maprow][col] = value;
							if (value == MAP_BRICK) {
								HashMap<String, Integer> map = new HashMap<String, Integer>();
								map.put("r", maprow);
								map.put("c", col);
								bricks.add(map);
							} // end if
							if (value == MAP_APPLE) {
								Apple_Qty++;
							}
							// The start marker becomes road; if a map has several, the last one
							// read wins.
							if (value == MAP_ANDROID) {
								android_r = maprow;
								android_c = col;
								android_step_h = 0;
								android_step_v = 0;
								gamemap[maprow][col] = MAP_ROAD;
							}
							// Each enemy marker becomes road and gets its own task, which is
							// scheduled only on the first touch.
							if (value == MAP_BBBIRD) {
								BBBird bb = new BBBird(maprow,col);
								bbs.add(bb);
								gamemap[maprow][col] = MAP_ROAD;
							}
						col++;
					}
				maprow++;
			}
			reader.close();
			Apple_Total = Apple_Qty;
			// Custom maps always start with 10 bombs and 7 shields, and save neither. Campaign
			// levels resume the saved counts, or 40 bombs and 7 shields when none is saved.
			Bomb_Qty = isCustom?10:sp.getInt("bomb_num", 40);
			Shield_Qty = isCustom?7:sp.getInt("shield_num", 7);
			
			// shuffled bricks: first three hide exits, then boxes, then shields
			Collections.shuffle(bricks);
			// Exit positions are copied out so the blast code can compare cells directly.
			exit_r0 = bricks.get(0).get("r");
			exit_c0 = bricks.get(0).get("c");
			exit_r1 = bricks.get(1).get("r");
			exit_c1 = bricks.get(1).get("c");
			exit_r2 = bricks.get(2).get("r");
			exit_c2 = bricks.get(2).get("c");
			// Levels 0 to 19 hide 3 boxes, 20 to 39 hide 4, 40 to 59 hide 5 and 60 to 63 hide 6,
			// so level 45 needs at least 3 + 5 + 3 = 11 bricks.
			box_count = play_level/20+3;
			box_open = 0;
			shield_count = 3;
			shield_open = 0;
			// A map needs a brick for each exit, box and shield.
			if (bricks.size() < box_count + 3 + shield_count) {
				throw new IndexOutOfBoundsException("too few bricks");
			}
		} catch (Exception e) {
			// A map that can't be read or played is refused: Play shows the map error and closes.
			Toast.makeText(context, R.string.editor_err_data, Toast.LENGTH_LONG).show();
			((Activity) context).finish();
		}
	}

	/**
	 * The result of the gesture detector decides whether this view keeps getting the rest of the
	 * gesture; see onDown.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gDetector.onTouchEvent(event);
	}

	/**
	 * Draws one frame in layers, each over the last: background, control panel, map cells, the
	 * pre-start preview, enemies, player, shield, HUD and controller. It also advances game state:
	 * blast frames step toward road here, and a pending loss is resolved at the end.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// First frame: the view now has a size, so the round can be built.
		if (!isInitGame) {
			initGame();
		}
		// Once Play is closing, as after a map that failed to load, there is nothing to draw.
		if (((Activity) context).isFinishing()) {
			return;
		}
		// Wraps after 100, so iStart runs 0 to 100.
		iStart = iStart < 100 ? iStart+1 : 0;
		
		// 背景
		canvas.drawBitmap(bg, 0, 0, bgPaint);
		
		// 控制 - 上
		canvas.drawBitmap(isSound?sound_on:sound_off, unitW*3, unitH*1, null);
		canvas.drawBitmap(isMusic?music_on:music_off, unitW*3, unitH*3, null);
		canvas.drawBitmap(up, unitW*1, unitH*4, null);
		
		// 控制 - 下
		canvas.drawBitmap(left, unitW*0, unitH*6, null);
		canvas.drawBitmap(right, unitW*2, unitH*6, null);
		canvas.drawBitmap(down, unitW*1, unitH*8, null);
		
		// 按鈕
		canvas.drawBitmap(shieldb, unitW*0, unitH*10, null);
		canvas.drawBitmap(bombc1, unitW*2, unitH*10, null);
		
		// 物件
		for (int r=0; r<gamemap.length; r++) {
			for (int c=0; c<gamemap[r].length; c++) {
				switch(gamemap[r][c]) {
				case MAP_FLASH_1:
					canvas.drawBitmap(bomb_f1, unitW*c, unitH*r, null);
					// Counting up, -4 becomes -3 on the next frame and so on until 0, MAP_ROAD, so
					// the frame rate sets how long a blast shows.
					gamemap[r][c]++;
					break;
				case MAP_FLASH_2:
					canvas.drawBitmap(bomb_f2, unitW*c, unitH*r, null);
					gamemap[r][c]++;
					break;
				case MAP_FLASH_3:
					canvas.drawBitmap(bomb_f3, unitW*c, unitH*r, null);
					gamemap[r][c]++;
					break;
				case MAP_FLASH_4:
					canvas.drawBitmap(bomb_f4, unitW*c, unitH*r, null);
					gamemap[r][c]++;
					break;
				case MAP_ROAD:
					// The danger overlay appears only on cells a ticking bomb has marked.
					if (prebomb[r][c] == 1) {
						canvas.drawBitmap(danger, unitW * c, unitH * r, null);
					}
					break;
				case MAP_BRICK:
					canvas.drawBitmap(brick_dig, unitW*c, unitH*r, null);
					if (prebomb[r][c] == 1) {
						canvas.drawBitmap(danger, unitW * c, unitH * r, null);
					}
					break;
				case MAP_WALL:
					canvas.drawBitmap(brick_hard, unitW*c, unitH*r, null);
					break;
				case MAP_BOX:
					canvas.drawBitmap(box, unitW*c, unitH*r, null);
					if (prebomb[r][c] == 1) {
						canvas.drawBitmap(danger, unitW * c, unitH * r, null);
					}
					break;
				case MAP_EXIT:
					canvas.drawBitmap(exit, unitW*c, unitH*r, null);
					break;
				case MAP_BOMB2:
					canvas.drawBitmap(bomb2, unitW*c, unitH*r, null);
					break;
				case MAP_BOMB:
					canvas.drawBitmap(bomb, unitW*c, unitH*r, null);
					break;
				case MAP_APPLE:
					// Apples blink before the start and stay solid once it begins.
					if(isStartGame || (!isStartGame && iStart%10<5)) {
						canvas.drawBitmap(apple, unitW * c, unitH * r, null);
					}
					if (prebomb[r][c] == 1) {
						canvas.drawBitmap(danger, unitW * c, unitH * r, null);
					}
					break;
					case MAP_SHIELD:
					canvas.drawBitmap(shield, unitW*c, unitH*r, null);
					if (prebomb[r][c] == 1) {
						canvas.drawBitmap(danger, unitW * c, unitH * r, null);
					}
					break;
				} 
			}
		}
		
		// Preview of what the bricks hide, shown only before the first touch, on blinking frames.
		if(!isStartGame && iStart%10<5) {
			// Indexes 0 to 2 draw as exits, the rest of the first box_count+3 as boxes.
			for(int i=0;i<box_count+3;i++) {
				canvas.drawBitmap(i<3?exit:box, 
				bricks.get(i).get("c")*unitW, 
				bricks.get(i).get("r")*unitH, null);
			}
			for(int i=box_count+3;i<box_count+3+shield_count;i++) {
				canvas.drawBitmap(shield, 
				bricks.get(i).get("c")*unitW, 
				bricks.get(i).get("r")*unitH, null);
			}
		}
		
		for (BBBird bb:bbs) {
			// Enemy drawn at its cell plus its third-cell offsets; isLeft flips each enemy tick
			// and picks between two images.
			canvas.drawBitmap(bb.isLeft?bbbird1:bbbird2, (bb.getC() * unitW) + (bb.getH() * unitW / 3), (bb.getR() * unitH) + (bb.getV() * unitH / 3), null);
		}
		
		// 腳色
		if (android_step_h + android_step_v == -1) {
			canvas.drawBitmap(android_walk1, (android_c * unitW) + (android_step_h * unitW / 3),
					(android_r * unitH) + (android_step_v * unitH / 3), null);
		} else if (android_step_h + android_step_v == 1) {
			canvas.drawBitmap(android_walk2, (android_c * unitW) + (android_step_h * unitW / 3),
					(android_r * unitH) + (android_step_v * unitH / 3), null);
		} else {
			canvas.drawBitmap(android_2, (android_c * unitW) + (android_step_h * unitW / 3),
					(android_r * unitH) + (android_step_v * unitH / 3), null);
		}
		
		//護盾
		if(isShieldMode && iStart%10<5) {
			canvas.drawBitmap(shields, ((android_c+0.5f) * unitW) + (android_step_h * unitW / 3),
					((android_r+0.5f) * unitH) + (android_step_v * unitH / 3), null);
		}
		
		// 數值 - Stage
		canvas.drawBitmap(plank1, unitW*0, unitH*0, null);
		// HUD planks fill the top four rows of the left panel: level, bombs, shields and boxes.
		canvas.drawText(res.getString(R.string.level) + play_level, 
				(int)(unitW*0.4), (int)(unitH*0.7), txtStagePaint);
		// 數值 - Bomb
		canvas.drawBitmap(plank2, unitW*0, unitH*1, null);
		canvas.drawText("x " + Bomb_Qty, 
				(int)(unitW*1.4), (int)(unitH*1.7), txtApplePaint);

		// 數值 - Shield
		canvas.drawBitmap(plank3, unitW*0, unitH*2, null);
		canvas.drawText("x " + Shield_Qty, 
				(int)(unitW*1.4), (int)(unitH*2.7), txtApplePaint);

		// 數值 - Boxes
		canvas.drawBitmap(plank4, unitW*0, unitH*3, null);
		canvas.drawText(box_open + "/" + box_count, 
				(int)(unitW*1.4), (int)(unitH*3.6), txtApplePaint);
		// 操控器
		if(isTouchController) {
			// Offset by two cells so the 5 by 5 image centers on cell (tr, tc).
			canvas.drawBitmap(controller, (tc-2)*unitW, (tr-2)*unitH, null);
		}
		
		// Stop Round
		if (isStopRound) {
			// A loss flagged from a timer thread is acted on here, on the next frame, and once.
			// stopRound itself then runs on the drawing thread.
			stopRound(false);
			isStopRound = false;
		}
	}

	/**
	 * Ends the round: plays the result sound, broadcasts Win or Fail, cancels the player and every
	 * enemy and empties the enemy list. Bomb tasks stay on the timer until they explode or
	 * initGame cancels the timer. It runs on the timer thread for a win or an enemy catch and on
	 * the UI thread for a bomb loss.
	 */
	private void stopRound(boolean isWin) {
		if (isSound) {
			if (isWin) {
				soundPool.play(Sound_Winner, 0.8f, 0.8f, 1, 0, 1f);
			} else {
				soundPool.play(Sound_Loser, 0.8f, 0.8f, 1, 0, 1f);
			}
		}
		Intent intent = new Intent(isWin?"Win":"Fail");
		context.sendBroadcast(intent);
		
		atask.cancel();
		for (BBBird bb : bbs) {
			bb.cancel();
		}
		bbs.clear();
	}
	
	///// BBBird ////////////////////////////////////////////////////////////////
	private class BBBird extends TimerTask {
		private int bbbird_r,bbbird_c;
		private int bbbird_step_v,bbbird_step_h;
		private int nowDirection;
		boolean isLeft;
		
		BBBird(int r,int c) {
			bbbird_r = r;
			bbbird_c = c;
			bbbird_step_v = 0;
			bbbird_step_h = 0;
			// (int)(random*4+1) gives 1 to 4, one of UP, DOWN, LEFT or RIGHT.
			nowDirection = (int)(Math.random()*4+1);
		}

		@Override
		public void run() {
			// Flips every tick to alternate the two enemy images.
			isLeft = !isLeft;
			
			// While a bomb's loss waits for onDraw, the enemy neither catches nor moves.
			if (!isStopRound) {
				// 檢查是否抓到腳色
				boolean isCatchAndroid = false;
				// Same cell is a catch. With the enemy one column left of the player, they touch
				// if the enemy is centered and the player is shifted a third toward it (step -1),
				// or the enemy is shifted toward the player (step 1) and the player is at step 0
				// or -1; the other three sides mirror this. Shield mode skips every check.
				if (!isShieldMode) {
				if (bbbird_r == android_r && bbbird_c == android_c) {
					isCatchAndroid = true;
				} else if (bbbird_r == android_r) { // 同一列
					if (bbbird_c + 1 == android_c) {
						if ((bbbird_step_h == 0 && android_step_h == -1) || (bbbird_step_h == 1 && android_step_h <= 0)) {
							isCatchAndroid = true;
						}
					} else if (bbbird_c - 1 == android_c) {
						if ((bbbird_step_h == 0 && android_step_h == 1) || (bbbird_step_h == -1 && android_step_h >= 0)) {
							isCatchAndroid = true;
						}
					}
				} else if (bbbird_c == android_c) { 	 // 同一欄
					if (bbbird_r + 1 == android_r) {
						if ((bbbird_step_v == 0 && android_step_v == -1) || (bbbird_step_v == 1 && android_step_v <= 0)) {
							isCatchAndroid = true;
						}
					} else if (bbbird_r - 1 == android_r) { 
						if ((bbbird_step_v == 0 && android_step_v == 1) || (bbbird_step_v == -1 && android_step_v >= 0)) {
							isCatchAndroid = true;
						}
					}
				}
				}
				
				if(isCatchAndroid) {
					// Ends the round straight from the timer thread.
					stopRound(false);
				} else {
					move(nowDirection);
				}
			}
		}
		
		/**
		 * Same third-cell scheme as the player. At the cell center it looks one cell ahead: a
		 * danger marker reverses the direction without moving, a road cell is entered, and
		 * anything else draws a random new direction with no move this tick.
		 */
		void move(int direction) {
			switch(direction) {
			case DOWN:
				if (bbbird_step_v == -1) { 
					bbbird_step_v = 0;
				} else if (bbbird_step_v == 0) { 
					if (prebomb[bbbird_r+1][bbbird_c]==1) {
						nowDirection = UP;
					} else if (gamemap[bbbird_r+1][bbbird_c]==MAP_ROAD) {
						// In a corridor, with no road to either side, it keeps going; at a
						// junction it draws a random direction with the reverse mapped back to
						// DOWN, so going on has a 2 in 4 chance and a turn takes effect on the
						// next tick.
						if(gamemap[bbbird_r][bbbird_c-1]!=MAP_ROAD && gamemap[bbbird_r][bbbird_c+1]!=MAP_ROAD) {
							bbbird_step_v = 1;
						} else {
							nowDirection = (int)(Math.random()*4)+1;
							nowDirection = nowDirection==UP?DOWN:nowDirection;
							if(nowDirection == DOWN) {
								bbbird_step_v = 1;
							}
						}
					} else {
						chDir();
					}
				} else if (bbbird_step_v == 1) { 
					// Crossing into the next cell: the row advances and the offset flips from +1/3
					// to -1/3.
					bbbird_step_v = -1;
					bbbird_r++;
				}
				break;
			case UP:
				// Mirror of DOWN, toward row-1.
				if (bbbird_step_v == 1) { 
					bbbird_step_v = 0;
				} else if (bbbird_step_v == 0) {
					if (prebomb[bbbird_r-1][bbbird_c]==1) {
						nowDirection = DOWN;
					} else if (gamemap[bbbird_r-1][bbbird_c]==MAP_ROAD) {
						if(gamemap[bbbird_r][bbbird_c-1]!=MAP_ROAD && gamemap[bbbird_r][bbbird_c+1]!=MAP_ROAD) {
							bbbird_step_v = -1;
						} else {
							nowDirection = (int)(Math.random()*4)+1;
							nowDirection = nowDirection==DOWN?UP:nowDirection;
							if(nowDirection == UP) {
								bbbird_step_v = -1;
							}
						}
					} else {
						chDir();
					}
				} else if (bbbird_step_v == -1) { 
					bbbird_step_v = 1; 
					bbbird_r--;
				}
				break;
			case LEFT:
				// Mirror of DOWN along the row, toward column-1.
				if (bbbird_step_h == 1) { 
					bbbird_step_h = 0;
				} else if (bbbird_step_h == 0) { 
					if (prebomb[bbbird_r][bbbird_c-1]==1) {
						nowDirection = RIGHT;
					} else if (gamemap[bbbird_r][bbbird_c-1]==MAP_ROAD) {
						if(gamemap[bbbird_r-1][bbbird_c]!=MAP_ROAD && gamemap[bbbird_r+1][bbbird_c]!=MAP_ROAD) {
							bbbird_step_h = -1;
						} else {
							nowDirection = (int)(Math.random()*4)+1;
							nowDirection = nowDirection==RIGHT?LEFT:nowDirection;
							if(nowDirection == LEFT) {
								bbbird_step_h = -1;
							}
						}
					} else {
						chDir();
					}
				} else if (bbbird_step_h == -1) { 
					bbbird_step_h = 1; 
					bbbird_c--;
				}
				break;
			case RIGHT:
				// Mirror of LEFT, toward column+1.
				if (bbbird_step_h == -1) {
					bbbird_step_h = 0;
				} else if (bbbird_step_h == 0) { 
					if (prebomb[bbbird_r][bbbird_c+1]==1) {
						nowDirection = LEFT;
					} else if (gamemap[bbbird_r][bbbird_c+1]==MAP_ROAD) {
						if(gamemap[bbbird_r-1][bbbird_c]!=MAP_ROAD && gamemap[bbbird_r+1][bbbird_c]!=MAP_ROAD) {
							bbbird_step_h = 1;
						} else {
							nowDirection = (int)(Math.random()*4)+1;
							nowDirection = nowDirection==LEFT?RIGHT:nowDirection;
							if(nowDirection == RIGHT) {
								bbbird_step_h = 1;
							}
						}
					} else {
						chDir();
					}
				} else if (bbbird_step_h == 1) { 
					bbbird_step_h = -1; 
					bbbird_c++;
				}
				break;
			}
		}
		
		/**
		 * Any of the four may come up, the blocked one included, so a stuck enemy may wait several
		 * ticks before leaving.
		 */
		private void chDir() {
				nowDirection = (int)(Math.random()*4)+1;
		}
		
		/**
		 * Read by onDraw on the UI thread while the task updates them.
		 */
		int getR() {
			return bbbird_r;
		}
		int getC() {
			return bbbird_c;
		}
		int getV() {
			return bbbird_step_v;
		}
		int getH() {
			return bbbird_step_h;
		}
	}
	
	///// Bomb ////////////////////////////////////////////////////////////////
	private class Bomb extends TimerTask {
		/**
		 * A placed bomb: until the fuse runs out it blinks and toggles danger markers on cells up
		 * to two away in each direction, then explodes once and cancels itself. An arm reaches the
		 * second cell only if the first is road or a fading blast; walls, exits, bricks and other
		 * bombs stop it.
		 */
		private int bomb_r, bomb_c, count;
		private long time_start;

		/**
		 * Runs on the UI thread from onDown. The cell becomes MAP_BOMB at once, so the player
		 * standing on it can still step off, but nothing can step in.
		 */
		Bomb(int r, int c) {
			if (isSound) {
				soundPool.play(Sound_Put_Bomb, 0.9f, 0.9f, 1, 0, 1f);
			}
			bomb_r = r;
			bomb_c = c;
			count = 0;
			gamemap[bomb_r][bomb_c] = MAP_BOMB;
			time_start = System.currentTimeMillis();
		}

		@Override
		public void run() {
			long time_now = System.currentTimeMillis();
			// Compares elapsed wall-clock time with bomb_timeout, not the tick count.
			if (time_now - time_start >= bomb_timeout) {
				if (isSound) {
					soundPool.play(Sound_Bomb, 0.4f, 0.4f, 1, 0, 1f);
				}
				// The bomb's own cell clears on the next frame.
				gamemap[bomb_r][bomb_c] = MAP_FLASH_1;
				// A player still on the bomb's cell loses unless shielded.
				if (!isShieldMode && bomb_r == android_r && bomb_c == android_c) {
					isStopRound = true;
				}
				// 上
				if (bomb_r-1>0) {
					// Clears the markers this bomb set, using the same cell tests as the ticking
					// branch. Neither arm ever touches row 0, row rows-1, column 0 or column
					// cols-1: a bomb on row 2 reaches row 1 only.
					if (gamemap[bomb_r-1][bomb_c]==MAP_BRICK || gamemap[bomb_r-1][bomb_c]==MAP_APPLE || gamemap[bomb_r-1][bomb_c]==MAP_ROAD || gamemap[bomb_r-1][bomb_c]==MAP_BOX || gamemap[bomb_r-1][bomb_c]==MAP_SHIELD) {
						prebomb[bomb_r-1][bomb_c]=0;
					}
					if (gamemap[bomb_r-1][bomb_c]<=MAP_ROAD && bomb_r-2>0 && (gamemap[bomb_r-2][bomb_c]==MAP_BRICK || gamemap[bomb_r-2][bomb_c]==MAP_APPLE || gamemap[bomb_r-2][bomb_c]==MAP_ROAD || gamemap[bomb_r-2][bomb_c]==MAP_BOX || gamemap[bomb_r-2][bomb_c]==MAP_SHIELD)) {
						prebomb[bomb_r-2][bomb_c]=0;
					}
					
					// A brick turns into an exit if it is one of the three exit cells, else into a
					// box or shield if checkOpenBox or checkGetShield find it, else it just breaks
					// into a four-frame blast.
					if(gamemap[bomb_r-1][bomb_c]==MAP_BRICK) {
						if ((bomb_r-1 == exit_r0 && bomb_c == exit_c0) || (bomb_r-1 == exit_r1 && bomb_c == exit_c1) || (bomb_r-1 == exit_r2 && bomb_c == exit_c2) ) {
							gamemap[bomb_r-1][bomb_c] = MAP_EXIT;
						} else if (checkOpenBox(bomb_r-1,bomb_c)) {
							gamemap[bomb_r-1][bomb_c] = MAP_BOX;
						} else if (checkGetShield(bomb_r-1,bomb_c)) {
							gamemap[bomb_r-1][bomb_c] = MAP_SHIELD;
						} else {
							gamemap[bomb_r-1][bomb_c] = MAP_FLASH_4;
						}
					} else if (gamemap[bomb_r-1][bomb_c] == MAP_BOX) {
						gamemap[bomb_r-1][bomb_c] = MAP_FLASH_4;
					} else if (gamemap[bomb_r-1][bomb_c] == MAP_SHIELD) {
						gamemap[bomb_r-1][bomb_c] = MAP_FLASH_4;
					} else if (gamemap[bomb_r-1][bomb_c] == MAP_APPLE) {
						gamemap[bomb_r-1][bomb_c] = MAP_FLASH_1;
						isStopRound = true;
					} else if (bomb_r - 1 == android_r && bomb_c == android_c) {
						if(!isShieldMode) {
							gamemap[bomb_r-1][bomb_c] = MAP_FLASH_1;
							isStopRound = true;
						}
					} else if (gamemap[bomb_r-1][bomb_c] <= MAP_ROAD && bomb_r-2>0) {
						if (gamemap[bomb_r-2][bomb_c]==MAP_BRICK) {
							if ((bomb_r-2 == exit_r0 && bomb_c == exit_c0) || (bomb_r-2 == exit_r1 && bomb_c == exit_c1) || (bomb_r-2 == exit_r2 && bomb_c == exit_c2) ) {
								gamemap[bomb_r-2][bomb_c] = MAP_EXIT;
							} else if (checkOpenBox(bomb_r-2,bomb_c)) {
								gamemap[bomb_r-2][bomb_c] = MAP_BOX;
							} else if (checkGetShield(bomb_r-2,bomb_c)) {
								gamemap[bomb_r-2][bomb_c] = MAP_SHIELD;
							} else {
								gamemap[bomb_r-2][bomb_c] = MAP_FLASH_4;
							}
						} else if (gamemap[bomb_r-2][bomb_c] == MAP_BOX) {
							gamemap[bomb_r-2][bomb_c] = MAP_FLASH_4;
						} else if (gamemap[bomb_r-2][bomb_c] == MAP_SHIELD) {
							gamemap[bomb_r - 2][bomb_c] = MAP_FLASH_4;
						} else if (gamemap[bomb_r-2][bomb_c] == MAP_APPLE) {
							gamemap[bomb_r-2][bomb_c] = MAP_FLASH_1;
							isStopRound = true;
						} else {
							if (bomb_r - 2 == android_r && bomb_c == android_c && !isShieldMode) {
								gamemap[bomb_r - 2][bomb_c] = MAP_FLASH_1;
								isStopRound = true;
							}
						}
					}
				}
				
				// 下
				if (bomb_r+1<rows-1) {
					// Downward arm, mirroring the upward one with rows-1 as the limit.
					if (gamemap[bomb_r+1][bomb_c]==MAP_BRICK || gamemap[bomb_r+1][bomb_c]==MAP_APPLE || gamemap[bomb_r+1][bomb_c]==MAP_ROAD || gamemap[bomb_r+1][bomb_c]==MAP_BOX || gamemap[bomb_r+1][bomb_c]==MAP_SHIELD) {
						prebomb[bomb_r+1][bomb_c]=0;
					}
					if (gamemap[bomb_r+1][bomb_c]<=MAP_ROAD && bomb_r+2<rows-1 && (gamemap[bomb_r+2][bomb_c]==MAP_BRICK || gamemap[bomb_r+2][bomb_c]==MAP_APPLE || gamemap[bomb_r+2][bomb_c]==MAP_ROAD || gamemap[bomb_r+2][bomb_c]==MAP_BOX || gamemap[bomb_r+2][bomb_c]==MAP_SHIELD)) {
						prebomb[bomb_r+2][bomb_c]=0;
					}
					if(gamemap[bomb_r+1][bomb_c]==MAP_BRICK) {
						if ((bomb_r+1 == exit_r0 && bomb_c == exit_c0) || (bomb_r+1 == exit_r1 && bomb_c == exit_c1) || (bomb_r+1 == exit_r2 && bomb_c == exit_c2) ) {
							gamemap[bomb_r+1][bomb_c] = MAP_EXIT;
						} else if (checkOpenBox(bomb_r+1,bomb_c)) {
							gamemap[bomb_r+1][bomb_c] = MAP_BOX;
						} else if (checkGetShield(bomb_r+1,bomb_c)) {
							gamemap[bomb_r+1][bomb_c] = MAP_SHIELD;
						} else {
							gamemap[bomb_r+1][bomb_c] = MAP_FLASH_4;
						}
					} else if (gamemap[bomb_r+1][bomb_c] == MAP_BOX) {
						gamemap[bomb_r+1][bomb_c] = MAP_FLASH_4;
					} else if (gamemap[bomb_r+1][bomb_c] == MAP_SHIELD) {
						gamemap[bomb_r+1][bomb_c] = MAP_FLASH_4;
					} else if (gamemap[bomb_r+1][bomb_c] == MAP_APPLE) {
						gamemap[bomb_r+1][bomb_c] = MAP_FLASH_1;
						isStopRound = true;
					} else if (bomb_r + 1 == android_r && bomb_c == android_c) {
						if(!isShieldMode) {
							gamemap[bomb_r+1][bomb_c] = MAP_FLASH_1;							
							isStopRound = true;
						}
					} else if (gamemap[bomb_r+1][bomb_c] <= MAP_ROAD && bomb_r+2<rows-1) {
						if (gamemap[bomb_r+2][bomb_c]==MAP_BRICK) {
							if ((bomb_r+2 == exit_r0 && bomb_c == exit_c0) || (bomb_r+2 == exit_r1 && bomb_c == exit_c1) || (bomb_r+2 == exit_r2 && bomb_c == exit_c2) ) {
								gamemap[bomb_r+2][bomb_c] = MAP_EXIT;
							} else if (checkOpenBox(bomb_r+2,bomb_c)) {
								gamemap[bomb_r+2][bomb_c] = MAP_BOX;
							} else if (checkGetShield(bomb_r+2,bomb_c)) {
								gamemap[bomb_r+2][bomb_c] = MAP_SHIELD;
							} else {
								gamemap[bomb_r+2][bomb_c] = MAP_FLASH_4;
							}
						} else if (gamemap[bomb_r+2][bomb_c] == MAP_BOX) {
							gamemap[bomb_r+2][bomb_c] = MAP_FLASH_4;
						} else if (gamemap[bomb_r+2][bomb_c] == MAP_SHIELD) {
							gamemap[bomb_r+2][bomb_c] = MAP_FLASH_4;
						} else if (gamemap[bomb_r+2][bomb_c] == MAP_APPLE) {
							gamemap[bomb_r+2][bomb_c] = MAP_FLASH_1;
							isStopRound = true;
						} else {
							if (bomb_r + 2 == android_r && bomb_c == android_c && !isShieldMode) {
								gamemap[bomb_r + 2][bomb_c] = MAP_FLASH_1;
								isStopRound = true;
							}
						}
					}
				}
				
				// 左
				if (bomb_c-1>0 ) {
					// Leftward arm, mirroring the upward one along the row.
					if (gamemap[bomb_r][bomb_c-1]==MAP_BRICK || gamemap[bomb_r][bomb_c-1]==MAP_APPLE || gamemap[bomb_r][bomb_c-1]==MAP_ROAD || gamemap[bomb_r][bomb_c-1]==MAP_BOX || gamemap[bomb_r][bomb_c-1]==MAP_SHIELD) {
						prebomb[bomb_r][bomb_c-1]=0;
					} 
					if (gamemap[bomb_r][bomb_c-1]<=MAP_ROAD && bomb_c-2>0 && (gamemap[bomb_r][bomb_c-2]==MAP_BRICK || gamemap[bomb_r][bomb_c-2]==MAP_APPLE || gamemap[bomb_r][bomb_c-2]==MAP_ROAD || gamemap[bomb_r][bomb_c-2]==MAP_BOX || gamemap[bomb_r][bomb_c-2]==MAP_SHIELD)) {
						prebomb[bomb_r][bomb_c-2]=0;
					}
					
					if(gamemap[bomb_r][bomb_c-1]==MAP_BRICK) {
						if ((bomb_r == exit_r0 && bomb_c-1 == exit_c0) || (bomb_r == exit_r1 && bomb_c-1 == exit_c1) || (bomb_r == exit_r2 && bomb_c-1 == exit_c2) ) {
							gamemap[bomb_r][bomb_c-1] = MAP_EXIT;
						} else if (checkOpenBox(bomb_r,bomb_c-1)) {
							gamemap[bomb_r][bomb_c-1] = MAP_BOX;
						} else if (checkGetShield(bomb_r,bomb_c-1)) {
							gamemap[bomb_r][bomb_c-1] = MAP_SHIELD;
						} else {
							gamemap[bomb_r][bomb_c-1] = MAP_FLASH_4;
						}
					} else if (gamemap[bomb_r][bomb_c-1] == MAP_BOX) {
						gamemap[bomb_r][bomb_c - 1] = MAP_FLASH_4;
					} else if (gamemap[bomb_r][bomb_c-1] == MAP_SHIELD) {
						gamemap[bomb_r][bomb_c - 1] = MAP_FLASH_4;
					} else if (gamemap[bomb_r][bomb_c-1] == MAP_APPLE) {
						gamemap[bomb_r][bomb_c - 1] = MAP_FLASH_1;
						isStopRound = true;
					} else if (bomb_r == android_r && bomb_c - 1 == android_c) {
						if(!isShieldMode) {
							gamemap[bomb_r][bomb_c - 1] = MAP_FLASH_1;
						isStopRound = true;
						}
					} else if (gamemap[bomb_r][bomb_c-1] <= MAP_ROAD && bomb_c-2>0) {
						if (gamemap[bomb_r][bomb_c-2]==MAP_BRICK) {
							if ((bomb_r == exit_r0 && bomb_c-2 == exit_c0) || (bomb_r == exit_r1 && bomb_c-2 == exit_c1) || (bomb_r == exit_r2 && bomb_c-2 == exit_c2) ) {
								gamemap[bomb_r][bomb_c-2] = MAP_EXIT;
							} else if (checkOpenBox(bomb_r,bomb_c-2)) {
								gamemap[bomb_r][bomb_c-2] = MAP_BOX;
							} else if (checkGetShield(bomb_r,bomb_c-2)) {
								gamemap[bomb_r][bomb_c-2] = MAP_SHIELD;
							} else {
								gamemap[bomb_r][bomb_c-2] = MAP_FLASH_4;
							}
						} else if (gamemap[bomb_r][bomb_c-2] == MAP_BOX) {
							gamemap[bomb_r][bomb_c - 2] = MAP_FLASH_4;
						} else if (gamemap[bomb_r][bomb_c-2] == MAP_SHIELD) {
							gamemap[bomb_r][bomb_c - 2] = MAP_FLASH_4;
						} else if (gamemap[bomb_r][bomb_c-2] == MAP_APPLE) {
							gamemap[bomb_r][bomb_c - 2] = MAP_FLASH_1;
							isStopRound = true;
						} else {
							if (bomb_r == android_r && bomb_c - 2 == android_c && !isShieldMode) {
								gamemap[bomb_r][bomb_c - 2] = MAP_FLASH_1;
								isStopRound = true;
							}
						}
					}
				}	
				
				// 右
				if (bomb_c+1<cols-1 ) {
					// Rightward arm, with cols-1 as the limit.
					if (gamemap[bomb_r][bomb_c+1]==MAP_BRICK || gamemap[bomb_r][bomb_c+1]==MAP_APPLE || gamemap[bomb_r][bomb_c+1]==MAP_ROAD || gamemap[bomb_r][bomb_c+1]==MAP_BOX || gamemap[bomb_r][bomb_c+1]==MAP_SHIELD) {
						prebomb[bomb_r][bomb_c+1]=0;
					}
					if (gamemap[bomb_r][bomb_c+1]<=MAP_ROAD && bomb_c+2<cols-1 && (gamemap[bomb_r][bomb_c+2]==MAP_BRICK || gamemap[bomb_r][bomb_c+2]==MAP_APPLE || gamemap[bomb_r][bomb_c+2]==MAP_ROAD || gamemap[bomb_r][bomb_c+2]==MAP_BOX ||gamemap[bomb_r][bomb_c+2]==MAP_SHIELD)) {
						prebomb[bomb_r][bomb_c+2]=0;
					}
					
					if(gamemap[bomb_r][bomb_c+1]==MAP_BRICK) {
						if ((bomb_r == exit_r0 && bomb_c+1 == exit_c0) || (bomb_r == exit_r1 && bomb_c+1 == exit_c1) || (bomb_r == exit_r2 && bomb_c+1 == exit_c2) ) {
							gamemap[bomb_r][bomb_c+1] = MAP_EXIT;
						} else if (checkOpenBox(bomb_r,bomb_c+1)) {
							gamemap[bomb_r][bomb_c+1] = MAP_BOX;
						} else if (checkGetShield(bomb_r,bomb_c+1)) {
							gamemap[bomb_r][bomb_c+1] = MAP_SHIELD;
						} else {
							gamemap[bomb_r][bomb_c+1] = MAP_FLASH_4;
						}
					} else if (gamemap[bomb_r][bomb_c+1] == MAP_BOX) {
						gamemap[bomb_r][bomb_c + 1] = MAP_FLASH_4;
					} else if (gamemap[bomb_r][bomb_c+1] == MAP_SHIELD) {
						gamemap[bomb_r][bomb_c + 1] = MAP_FLASH_4;
					} else if (gamemap[bomb_r][bomb_c+1] == MAP_APPLE) {
						gamemap[bomb_r][bomb_c + 1] = MAP_FLASH_1;
						isStopRound = true;
					} else if (bomb_r == android_r && bomb_c + 1 == android_c) {
						if(!isShieldMode) {
							gamemap[bomb_r][bomb_c + 1] = MAP_FLASH_1;	
							isStopRound = true;
						}
					} else if (gamemap[bomb_r][bomb_c+1] <= MAP_ROAD && bomb_c+2<cols-1) {
						if (gamemap[bomb_r][bomb_c+2]==MAP_BRICK) {
							if ((bomb_r == exit_r0 && bomb_c+2 == exit_c0) || (bomb_r == exit_r1 && bomb_c+2 == exit_c1) || (bomb_r == exit_r2 && bomb_c+2 == exit_c2) ) {
								gamemap[bomb_r][bomb_c+2] = MAP_EXIT;
							} else if (checkOpenBox(bomb_r,bomb_c+2)) {
								gamemap[bomb_r][bomb_c+2] = MAP_BOX;
							} else if (checkGetShield(bomb_r,bomb_c+2)) {
								gamemap[bomb_r][bomb_c+2] = MAP_SHIELD;
							} else {
								gamemap[bomb_r][bomb_c+2] = MAP_FLASH_4;
							}
						} else if (gamemap[bomb_r][bomb_c+2] == MAP_BOX) {
							gamemap[bomb_r][bomb_c + 2] = MAP_FLASH_4;
						} else if (gamemap[bomb_r][bomb_c+2] == MAP_SHIELD) {
							gamemap[bomb_r][bomb_c + 2] = MAP_FLASH_4;
						} else if (gamemap[bomb_r][bomb_c+2] == MAP_APPLE) {
							gamemap[bomb_r][bomb_c + 2] = MAP_FLASH_1;
							isStopRound = true;
						} else {
							if (bomb_r == android_r && bomb_c + 2 == android_c && !isShieldMode) {
								gamemap[bomb_r][bomb_c + 2] = MAP_FLASH_1;
								isStopRound = true;
							}
						}
					}
				}		

				// Stops further runs, so each bomb explodes exactly once.
				cancel();
			} else {
				if (isSound) {
					soundPool.play(Sound_Timer, 0.7f, 0.7f, 1, 0, 1f);
				}
				// 上
				if (bomb_r - 1 > 0) {
					if (gamemap[bomb_r - 1][bomb_c] == MAP_BRICK || gamemap[bomb_r - 1][bomb_c] == MAP_APPLE || gamemap[bomb_r - 1][bomb_c] == MAP_ROAD || gamemap[bomb_r - 1][bomb_c] == MAP_BOX || gamemap[bomb_r - 1][bomb_c] == MAP_SHIELD) {
						// Even ticks mark the cell and odd ticks unmark it, so the warning blinks
						// every bomb_freq ms.
						prebomb[bomb_r - 1][bomb_c] = count % 2 == 0 ? 1 : 0;
					}
					if (gamemap[bomb_r - 1][bomb_c] <= MAP_ROAD && bomb_r - 2 > 0 && (gamemap[bomb_r - 2][bomb_c] == MAP_BRICK || gamemap[bomb_r - 2][bomb_c] == MAP_APPLE || gamemap[bomb_r - 2][bomb_c] == MAP_ROAD || gamemap[bomb_r - 2][bomb_c] == MAP_BOX || gamemap[bomb_r - 2][bomb_c] == MAP_SHIELD))
						prebomb[bomb_r - 2][bomb_c] = count % 2 == 0 ? 1 : 0;
				}

				// 下
				if (bomb_r + 1 < rows - 1) {
					if (gamemap[bomb_r + 1][bomb_c] == MAP_BRICK || gamemap[bomb_r + 1][bomb_c] == MAP_APPLE || gamemap[bomb_r + 1][bomb_c] == MAP_ROAD || gamemap[bomb_r + 1][bomb_c] == MAP_BOX || gamemap[bomb_r + 1][bomb_c] == MAP_SHIELD)
						prebomb[bomb_r + 1][bomb_c] = count % 2 == 0 ? 1 : 0;
					if (gamemap[bomb_r + 1][bomb_c] <= MAP_ROAD && bomb_r + 2 < rows - 1 && (gamemap[bomb_r + 2][bomb_c] == MAP_BRICK || gamemap[bomb_r + 2][bomb_c] == MAP_APPLE || gamemap[bomb_r + 2][bomb_c] == MAP_ROAD || gamemap[bomb_r + 2][bomb_c] == MAP_BOX || gamemap[bomb_r + 2][bomb_c] == MAP_SHIELD))
						prebomb[bomb_r + 2][bomb_c] = count % 2 == 0 ? 1 : 0;
				}

				// 左
				if (bomb_c - 1 > 0) {
					if (gamemap[bomb_r][bomb_c - 1] == MAP_BRICK || gamemap[bomb_r][bomb_c - 1] == MAP_APPLE || gamemap[bomb_r][bomb_c - 1] == MAP_ROAD || gamemap[bomb_r][bomb_c - 1] == MAP_BOX || gamemap[bomb_r][bomb_c - 1] == MAP_SHIELD) {
						prebomb[bomb_r][bomb_c - 1] = count % 2 == 0 ? 1 : 0;
					}
					if (gamemap[bomb_r][bomb_c - 1] <= MAP_ROAD && bomb_c - 2 > 0 && (gamemap[bomb_r][bomb_c - 2] == MAP_BRICK || gamemap[bomb_r][bomb_c - 2] == MAP_APPLE || gamemap[bomb_r][bomb_c - 2] == MAP_ROAD || gamemap[bomb_r][bomb_c - 2] == MAP_BOX || gamemap[bomb_r][bomb_c - 2] == MAP_SHIELD)) {
						prebomb[bomb_r][bomb_c - 2] = count % 2 == 0 ? 1 : 0;
					}
				}

				// 右
				if (bomb_c + 1 < cols - 1) {
					if (gamemap[bomb_r][bomb_c + 1] == MAP_BRICK || gamemap[bomb_r][bomb_c + 1] == MAP_APPLE || gamemap[bomb_r][bomb_c + 1] == MAP_ROAD || gamemap[bomb_r][bomb_c + 1] == MAP_BOX || gamemap[bomb_r][bomb_c + 1] == MAP_SHIELD) {
						prebomb[bomb_r][bomb_c + 1] = count % 2 == 0 ? 1 : 0;
					}
					if (gamemap[bomb_r][bomb_c + 1] <= MAP_ROAD && bomb_c + 2 < cols - 1 && (gamemap[bomb_r][bomb_c + 2] == MAP_BRICK || gamemap[bomb_r][bomb_c + 2] == MAP_APPLE || gamemap[bomb_r][bomb_c + 2] == MAP_ROAD || gamemap[bomb_r][bomb_c + 2] == MAP_BOX || gamemap[bomb_r][bomb_c + 2] == MAP_SHIELD)) {
						prebomb[bomb_r][bomb_c + 2] = count % 2 == 0 ? 1 : 0;
					}
				}
				// count starts at 0, so the first tick shows MAP_BOMB with the markers on, the
				// next MAP_BOMB2 with them off.
				gamemap[bomb_r][bomb_c] = count%2==0?MAP_BOMB:MAP_BOMB2;
				count++;
			}
		}
	}
	///// Android ///////////////////////////////////////////////////////////////

	private class Android extends TimerTask {
		/**
		 * The player task: nowStatus is the current direction, and pre_r, pre_c and pre_dir hold a
		 * turn queued for when the player reaches that cell.
		 */
		private int pre_r, pre_c, pre_dir;
		/**
		 * Set by onDown when a shield is used.
		 */
		long lastShieldTime;
		int nowStatus = STOP;

		/**
		 * Each tick ends the shield after shield_timeout ms, steps the player by nowStatus and
		 * requests a redraw; a negative status makes one step in the direction of its magnitude
		 * and then stops.
		 */
		@Override
		public void run() {
				if (isShieldMode && 
						System.currentTimeMillis() - lastShieldTime >= shield_timeout) {
						isShieldMode = false;
				}
				if (nowStatus > STOP) {
					move(nowStatus);
				} else if (nowStatus < STOP) {
					move(nowStatus * -1);
					nowStatus = STOP;
				}
				postInvalidate();
		}

		/**
		 * Applies a swipe direction. A sideways turn into a wall or brick is queued for the next
		 * cell instead: moving UP at (5,7) and asked RIGHT with (5,8) blocked, it stores (4,7)
		 * with RIGHT and keeps going UP. From STOP, any direction applies at once.
		 */
		void goDirection(int dir) {
			switch (nowStatus) {
			case UP:
				if (dir == RIGHT) {
					if (gamemap[android_r][android_c + 1] == MAP_WALL || gamemap[android_r][android_c + 1] == MAP_BRICK) {
						pre_r = android_r - 1;
						pre_c = android_c;
						pre_dir = dir;
						dir = UP;
					}
				} else if (dir == LEFT) {
					if (gamemap[android_r][android_c - 1] == MAP_WALL || gamemap[android_r][android_c - 1] == MAP_BRICK) {
						pre_r = android_r - 1;
						pre_c = android_c;
						pre_dir = dir;
						dir = UP;
					}
				}
				break;
			case DOWN:
				if (dir == RIGHT) {
					if (gamemap[android_r][android_c + 1] == MAP_WALL || gamemap[android_r][android_c + 1] == MAP_BRICK) {
						pre_r = android_r + 1;
						pre_c = android_c;
						pre_dir = dir;
						dir = DOWN;
					}
				} else if (dir == LEFT) {
					if (gamemap[android_r][android_c - 1] == MAP_WALL || gamemap[android_r][android_c - 1] == MAP_BRICK) {
						pre_r = android_r + 1;
						pre_c = android_c;
						pre_dir = dir;
						dir = DOWN;
					}
				}
				break;
			case LEFT:
				if (dir == UP) {
					if (gamemap[android_r - 1][android_c] == MAP_WALL || gamemap[android_r - 1][android_c] == MAP_BRICK) {
						pre_r = android_r;
						pre_c = android_c - 1;
						pre_dir = dir;
						dir = LEFT;
					}
				} else if (dir == DOWN) {
					if (gamemap[android_r + 1][android_c] == MAP_WALL || gamemap[android_r + 1][android_c] == MAP_BRICK) {
						pre_r = android_r;
						pre_c = android_c - 1;
						pre_dir = dir;
						dir = LEFT;
					}
				}
				break;
			case RIGHT:
				if (dir == UP) {
					if (gamemap[android_r - 1][android_c] == MAP_WALL || gamemap[android_r - 1][android_c] == MAP_BRICK) {
						pre_r = android_r;
						pre_c = android_c + 1;
						pre_dir = dir;
						dir = RIGHT;
					}
				} else if (dir == DOWN) {
					if (gamemap[android_r + 1][android_c] == MAP_WALL || gamemap[android_r + 1][android_c] == MAP_BRICK) {
						pre_r = android_r;
						pre_c = android_c + 1;
						pre_dir = dir;
						dir = RIGHT;
					}
				}
				break;
			}
			// Resets both offsets, so a player caught mid-step snaps back to its cell's origin.
			android_step_v = 0;
			android_step_h = 0;
			nowStatus = dir;
		}

		void stopMove() {
			nowStatus = STOP;
		}

		/**
		 * Steps the player a third of a cell. At a cell center it first resolves the cell it
		 * stands on, winning on an exit when no apples remain or else eating an apple, opening a
		 * box or taking a shield, then starts into the next cell if it is road, apple, exit, box
		 * or shield. A wall stops the player; a brick, bomb or blast keeps the status, so walking
		 * resumes once the way clears.
		 */
		void move(int direction) {
				// Takes a queued turn once the player is centered on the queued cell.
				if (android_step_v == 0 && android_step_h == 0 && pre_dir > STOP && android_r == pre_r && android_c == pre_c) {
					direction = pre_dir;
					nowStatus = direction;
					pre_dir = STOP;
				}
			switch (direction) {
			case UP:
				if (android_step_v == 1) { 
					android_step_v = 0;
				} else if (android_step_v == 0) { 
					// The win is checked before pickups, and break leaves the switch right after
					// stopRound.
					if (gamemap[android_r][android_c] == MAP_EXIT && Apple_Qty == 0) {
						stopRound(true);
						break;
					} else if (gamemap[android_r][android_c] == MAP_APPLE) {
						if (isSound) {
							soundPool.play(Sound_Apple, 0.8f, 0.8f, 1, 0, 1f);
						}
						Apple_Qty = Apple_Qty - 1;
						gamemap[android_r][android_c] = MAP_ROAD;
					} else if (gamemap[android_r][android_c] == MAP_BOX) {
						if (isSound) {
							soundPool.play(Sound_Box, 0.8f, 0.8f, 1, 0, 1f);
						}
						// 1 to 15, folded so values over 10 lose 10: 13 gives 3, so 1 to 5 come up
						// twice as often as 6 to 10.
						addBombQty = (int) (Math.random() * 15 + 1);
						addBombQty = addBombQty > 10?addBombQty-10:addBombQty;
						Intent it = new Intent("notify_box");
						it.putExtra("bomb_num", addBombQty);
						it.putExtra("bomb_x", android_c*unitW);
						it.putExtra("bomb_y", android_r*unitH);
						// Carries the count and the box's pixel position for whoever shows the
						// reward.
						context.sendBroadcast(it);

						box_open++;
						
						Bomb_Qty = Bomb_Qty + addBombQty;
						// Campaign counts persist across rounds; custom maps keep theirs in memory
						// only.
						if(!isCustom) {
							speditor.putInt("bomb_num", Bomb_Qty);
							speditor.commit();
						}
						gamemap[android_r][android_c] = MAP_ROAD;
					} else if (gamemap[android_r][android_c] == MAP_SHIELD) {
						if (isSound) {
							soundPool.play(Sound_Box, 0.8f, 0.8f, 1, 0, 1f);
						}
						Shield_Qty++;
						if(!isCustom) {
							speditor.putInt("shield_num", Shield_Qty);
							speditor.commit();
						}
						gamemap[android_r][android_c] = MAP_ROAD;
					} 
					// Starts the step into the next cell; a brick or bomb ahead leaves the player
					// waiting with the status kept.
					if (gamemap[android_r - 1][android_c] == MAP_ROAD || gamemap[android_r - 1][android_c] == MAP_APPLE || gamemap[android_r - 1][android_c] == MAP_EXIT || gamemap[android_r - 1][android_c] == MAP_BOX || gamemap[android_r - 1][android_c] == MAP_SHIELD) {
						android_step_v = -1;
					} else if (gamemap[android_r - 1][android_c] == MAP_WALL) {
						stopMove();
					}
				} else if (android_step_v == -1) {
					// Crossing into the next cell: the row drops and the offset flips from -1/3 to
					// +1/3.
					android_step_v = 1;
					android_r--;
				}
				break;
			// Same as UP, toward row+1.
			case DOWN:
				if (android_step_v == -1) { 
					android_step_v = 0;
				} else if (android_step_v == 0) { 
					if (gamemap[android_r][android_c] == MAP_EXIT && Apple_Qty == 0) {
						stopRound(true);
						break;
					} else if (gamemap[android_r][android_c] == MAP_APPLE) {
						if (isSound) {
							soundPool.play(Sound_Apple, 0.8f, 0.8f, 1, 0, 1f);
						}
						Apple_Qty = Apple_Qty - 1;
						gamemap[android_r][android_c] = MAP_ROAD;
					} else if (gamemap[android_r][android_c] == MAP_BOX) {
						if (isSound) {
							soundPool.play(Sound_Box, 0.8f, 0.8f, 1, 0, 1f);
						}
						addBombQty = (int) (Math.random() * 15 + 1);
						addBombQty = addBombQty > 10?addBombQty-10:addBombQty;
						Intent it = new Intent("notify_box");
						it.putExtra("bomb_num", addBombQty);
						it.putExtra("bomb_x", android_c*unitW);
						it.putExtra("bomb_y", android_r*unitH);
						context.sendBroadcast(it);
						
						box_open++;
						
						Bomb_Qty = Bomb_Qty + addBombQty;
						if(!isCustom) {
							speditor.putInt("bomb_num", Bomb_Qty);
							speditor.commit();
						}
						gamemap[android_r][android_c] = MAP_ROAD;
					} else if (gamemap[android_r][android_c] == MAP_SHIELD) {
						if (isSound) {
							soundPool.play(Sound_Box, 0.8f, 0.8f, 1, 0, 1f);
						}
						Shield_Qty++;
						if(!isCustom) {
							speditor.putInt("shield_num", Shield_Qty);
							speditor.commit();
						}
						gamemap[android_r][android_c] = MAP_ROAD;
					}
					if (gamemap[android_r + 1][android_c] == MAP_ROAD || gamemap[android_r + 1][android_c] == MAP_APPLE || gamemap[android_r + 1][android_c] == MAP_EXIT || gamemap[android_r + 1][android_c] == MAP_BOX || gamemap[android_r + 1][android_c] == MAP_SHIELD) {
						android_step_v = 1;
					} else if (gamemap[android_r + 1][android_c] == MAP_WALL) {
						stopMove();
					}
				} else if (android_step_v == 1) { 
					android_step_v = -1; 
					android_r++;
				}
				break;
			// Same as UP along the row, toward column-1.
			case LEFT:
				if (android_step_h == 1) { 
					android_step_h = 0;
				} else if (android_step_h == 0) { 
					if (gamemap[android_r][android_c] == MAP_EXIT && Apple_Qty == 0) {
						stopRound(true);
						break;
					} else if (gamemap[android_r][android_c] == MAP_APPLE) {
						if (isSound) {
							soundPool.play(Sound_Apple, 0.8f, 0.8f, 1, 0, 1f);
						}
						Apple_Qty = Apple_Qty - 1;
						gamemap[android_r][android_c] = MAP_ROAD;
					} else if (gamemap[android_r][android_c] == MAP_BOX) {
						if (isSound) {
							soundPool.play(Sound_Box, 0.8f, 0.8f, 1, 0, 1f);
						}
						addBombQty = (int) (Math.random() * 15 + 1);
						addBombQty = addBombQty > 10?addBombQty-10:addBombQty;
						Intent it = new Intent("notify_box");
						it.putExtra("bomb_num", addBombQty);
						it.putExtra("bomb_x", android_c*unitW);
						it.putExtra("bomb_y", android_r*unitH);
						context.sendBroadcast(it);
						
						box_open++;
						
						Bomb_Qty = Bomb_Qty + addBombQty;
						if(!isCustom) {
							speditor.putInt("bomb_num", Bomb_Qty);
							speditor.commit();
						}
						gamemap[android_r][android_c] = MAP_ROAD;
					} else if (gamemap[android_r][android_c] == MAP_SHIELD) {
						if (isSound) {
							soundPool.play(Sound_Box, 0.8f, 0.8f, 1, 0, 1f);
						}
						Shield_Qty++;
						if(!isCustom){
							speditor.putInt("shield_num", Shield_Qty);
							speditor.commit();
						}
						gamemap[android_r][android_c] = MAP_ROAD;
					}
					if (gamemap[android_r][android_c - 1] == MAP_ROAD || gamemap[android_r][android_c - 1] == MAP_APPLE || gamemap[android_r][android_c - 1] == MAP_EXIT || gamemap[android_r][android_c - 1] == MAP_BOX || gamemap[android_r][android_c - 1] == MAP_SHIELD) {
						android_step_h = -1;
					} else if (gamemap[android_r][android_c - 1] == MAP_WALL) {
						stopMove();
					}
				} else if (android_step_h == -1) { // <--
					android_step_h = 1; // -->
					android_c--;
				}
				break;
			// Same as LEFT, toward column+1.
			case RIGHT:
						if (android_step_h == -1) { 
					android_step_h = 0;
				} else if (android_step_h == 0) {
					if (gamemap[android_r][android_c] == MAP_EXIT && Apple_Qty == 0) {
						stopRound(true);
						break;
					} else if (gamemap[android_r][android_c] == MAP_APPLE) {
						if (isSound) {
							soundPool.play(Sound_Apple, 0.8f, 0.8f, 1, 0, 1f);
						}
						Apple_Qty = Apple_Qty - 1;
						gamemap[android_r][android_c] = MAP_ROAD;
					} else if (gamemap[android_r][android_c] == MAP_BOX) {
						if (isSound) {
							soundPool.play(Sound_Box, 0.8f, 0.8f, 1, 0, 1f);
						}
						addBombQty = (int) (Math.random() * 15 + 1);
						addBombQty = addBombQty > 10?addBombQty-10:addBombQty;
						Intent it = new Intent("notify_box");
						it.putExtra("bomb_num", addBombQty);
						it.putExtra("bomb_x", android_c*unitW);
						it.putExtra("bomb_y", android_r*unitH);
						context.sendBroadcast(it);
						
						box_open++;
						
						Bomb_Qty = Bomb_Qty + addBombQty;
						if(!isCustom) {
							speditor.putInt("bomb_num", Bomb_Qty);
							speditor.commit();
						}
						gamemap[android_r][android_c] = MAP_ROAD;
					} else if (gamemap[android_r][android_c] == MAP_SHIELD) {
						if (isSound) {
							soundPool.play(Sound_Box, 0.8f, 0.8f, 1, 0, 1f);
						}
						Shield_Qty++;
						if(!isCustom) {
							speditor.putInt("shield_num", Shield_Qty);
							speditor.commit();
						}
						gamemap[android_r][android_c] = MAP_ROAD;
					}
					if (gamemap[android_r][android_c + 1] == MAP_ROAD || gamemap[android_r][android_c + 1] == MAP_APPLE || gamemap[android_r][android_c + 1] == MAP_EXIT || gamemap[android_r][android_c + 1] == MAP_BOX || gamemap[android_r][android_c + 1] == MAP_SHIELD) {
						android_step_h = 1;
					} else if (gamemap[android_r][android_c + 1] == MAP_WALL) {
						stopMove();
					}
				} else if (android_step_h == 1) { 
					android_step_h = -1;
					android_c++;
				}
				break;
			} 
		}
	}

	
	///// gesture ////////////////////////////////////////////////////////////////
	private class MyGesture extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Touch handling: the first press starts the round, later presses in the left four columns
		 * act as buttons, and swipes that start further right steer the player.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			boolean ret = false;
			// Starts every enemy task on the shared timer; isStartGame stays true afterwards, so
			// this happens once per round.
			if (!isStartGame) {
				for(BBBird bb:bbs){
					timer.schedule(bb,0,bb_freq);
				}
				isStartGame = true;
				ret = true;
			} else {
				// Converts the press to a cell, 0 to 11 down and 0 to 19 across.
				int er = (int)(e.getY()/unitH);
				int ec = (int)(e.getX()/unitW);
				// Bottom rows 10 and 11: columns 0 and 1 use a shield, columns 2 and 3 drop a bomb
				// on the player's cell.
				if (er >= 10 && ec < 2) {
					if (Shield_Qty > 0) {
						Shield_Qty--;
						if(!isCustom) {
							speditor.putInt("shield_num", Shield_Qty);
							speditor.commit();
						}

						isShieldMode = true;
						atask.lastShieldTime = System.currentTimeMillis();
					}
				} else if (er >= 10 && ec < 4) {
					if (Bomb_Qty > 0) {
						Bomb_Qty--;
						if(!isCustom) {
							speditor.putInt("bomb_num", Bomb_Qty);
							speditor.commit();
						} 
						// Each bomb gets its own task, first run now and then every bomb_freq ms.
						timer.schedule(new Bomb(android_r, android_c), 0, bomb_freq);
					}
				} else {
					// Panel rows 0 and 1 toggle sound, 2 and 3 music, 4 and 5 step up, 6 and 7
					// step left or right, 8 and 9 step down.
					if (er <= 1 && ec <= 3) {
						isSound = !isSound;
						speditor.putBoolean("sound", isSound);
						speditor.commit();
					} else if (er <= 3 && ec <= 3) {
						isMusic = !isMusic;
						speditor.putBoolean("music", isMusic);
						speditor.commit();
						Intent intent = new Intent("music");
						context.sendBroadcast(intent);
					} else if (er >= 4 && er <= 5 && ec <= 3) {
						// One press makes one third-cell step, then clears the status so the tick
						// does not carry on.
						atask.move(UP);
						atask.nowStatus = STOP;
					} else if (er >= 6 && er <= 7 && (ec >= 0 && ec <= 1)) {
						atask.move(LEFT);
						atask.nowStatus = STOP;
					} else if (er >= 6 && er <= 7 && (ec >= 2 && ec <= 3)) {
						atask.move(RIGHT);
						atask.nowStatus = STOP;
					} else if (er >= 8 && er <= 9 && ec <= 3) {
						atask.move(DOWN);
						atask.nowStatus = STOP;
					} else {
						// A press on the field returns true, so the detector keeps getting the
						// gesture and can report scrolls; button presses return false, and the
						// rest of those gestures is not delivered to this view.
						ret = true;
					}
				}
			}
			return ret;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}

		/**
		 * distanceX and distanceY are the previous minus the current position, so a positive
		 * distanceX means the finger moved left and a positive distanceY means it moved up. Only
		 * swipes that began at column 4 or beyond steer, equal magnitudes are ignored, and
		 * goDirection runs on every scroll event.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			int ec = (int) (e1.getX() / unitW);
			if (ec >= 4) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					if (distanceX > 0) { 
						atask.goDirection(LEFT);
					} else {
						atask.goDirection(RIGHT);
					}
				} else if (Math.abs(distanceX) < Math.abs(distanceY)) {
					if (distanceY > 0) { 
						atask.goDirection(UP);
					} else {
						atask.goDirection(DOWN);
					}
				}
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		/**
		 * A quick tap on the field, including the one that starts the round, stops the player.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			atask.goDirection(STOP);
			return super.onSingleTapUp(e);
		}
	}

	/**
	 * True if (rr, cc) is one of the box bricks, list indexes 3 to box_count+2; with box_count 3
	 * it checks indexes 3, 4 and 5.
	 */
	private boolean checkOpenBox(int rr, int cc) {
		boolean ret = false;
		for(int i=0;i<box_count;i++) {
			if (bricks.get(i+3).get("r") == rr && bricks.get(i+3).get("c") == cc) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	/**
	 * Shield bricks follow the boxes at indexes box_count+3 to box_count+shield_count+2, which is
	 * 6 to 8 with three boxes.
	 */
	private boolean checkGetShield(int rr, int cc) {
		boolean ret = false;
		for(int i=box_count;i<box_count+shield_count;i++) {
			if (bricks.get(i+3).get("r") == rr && bricks.get(i+3).get("c") == cc) {
				ret = true;
				break;
			}
		}
		return ret;
	}
}
