/*
 * Runs a full-screen tile editor for game levels. The screen is split into a 12-row by 20-column
 * grid: columns 0 to 3 hold the title and a palette, and the rest shows the map, which is drawn
 * from an int grid. Touches pass through a GestureDetector to onDown and onScroll. These either
 * pick a tile kind, start a save or an open, or write the chosen kind into an inner map cell, and
 * then redraw. onDraw paints the grid and also counts bricks and the player, and saveData relies
 * on those counts from the last draw. Maps are stored as comma-separated rows of tile numbers in a
 * levels folder on external storage.
 */
package tw.telvaro.android.games.bombking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class MapEditor extends Activity {
	private Resources res;
	private int screenW, screenH;
	/**
	 * Pixel size of one grid cell. Every bitmap is scaled to it and every touch is divided by it
	 * to find its cell; for example, a 1280x720 screen gives cells of 64 by 60.
	 */
	private float unitW, unitH;
	private int rows = 12, cols = 20;
	/**
	 * Kept in a field so the file list's click handler can close the dialog once a map has loaded.
	 */
	private AlertDialog openDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
		// These must be set before the view is built, because its constructor scales every bitmap
		// to one cell.
		unitW = (float)screenW / cols;
		unitH = (float)screenH / rows;
		setContentView(new MyMapEditor(this));
	}
	
	private class MyMapEditor extends View implements OnGestureListener {
		/**
		 * Tile kinds indexed [row][col]. The values are the MAP_ constants below, and files store
		 * these same numbers.
		 */
		private int[][] map = new int[rows][cols];
		private final int
			MAP_ROAD = 0,
			MAP_BRICK = 1,
			MAP_WALL = 2,
			MAP_BOMB = 6,
			MAP_BBBIRD = 7,
			MAP_ANDROID = 8,
			MAP_APPLE = 9
		;
		/**
		 * Recomputed on every onDraw pass, so they describe the map as it was last drawn; saveData
		 * reads them.
		 */
		private boolean isAndroid = false;
		private int iBricks = 0;
		
		private Context c;
		private File rootPath, savePath;
		private GestureDetector gDetector;
		private Paint txtPaint, namePaint;
		private Matrix matrix;
		private Bitmap android_2, bbbird, brick, wall, apple;
		private Bitmap save, eraser, point, open;
		
		private String savename;
		
		private int drawMode;
		
		public MyMapEditor(Context context) {
			super(context);
			c = context;
			setBackgroundResource(R.drawable.bg);
			rootPath = Environment.getExternalStorageDirectory();
			savePath = new File(rootPath, "/Android/data/" + getPackageName() + "/levels");
			if (!savePath.exists()) savePath.mkdirs();
			
			gDetector = new GestureDetector(this);
			
			txtPaint = new Paint();
			txtPaint.setColor(Color.WHITE);
			txtPaint.setStrokeWidth(1);
			txtPaint.setTextSize(48);
			txtPaint.setStyle(Paint.Style.FILL_AND_STROKE);

			namePaint = new Paint();
			namePaint.setColor(Color.GREEN);
			namePaint.setStrokeWidth(1);
			namePaint.setTextSize(36);
			namePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			
			// Shared by every fitBitmap call and reset at the start of each call.
			matrix = new Matrix();
			android_2 = fitBitmap(R.drawable.android_lion);
			bbbird = fitBitmap(R.drawable.enemy1);
			brick = fitBitmap(R.drawable.brick_dig);
			wall = fitBitmap(R.drawable.bricks);
			apple = fitBitmap(R.drawable.apple);
			save = fitBitmap(R.drawable.save);
			eraser = fitBitmap(R.drawable.eraser);
			point = fitBitmap(R.drawable.point);
			open = fitBitmap(R.drawable.open);
			
			// An empty name marks a map that has not been saved; onDraw then shows the new-data
			// label instead.
			savename = "";
			drawMode = MAP_BRICK;
			
			// Builds the fixed border: column 4 and the last column are walls, and so are the top
			// and bottom rows between them. This leaves rows 1 to 10 and columns 5 to 18 editable,
			// and columns 0 to 3 free for the palette.
			for (int r=0; r<map.length; r++) {
				for (int c=0; c<map[r].length; c++) {
					if (c==4 || c==cols-1) {
						map[r][c] = MAP_WALL;
					}else if (c>=4){
						if (r == 0 || r==rows-1) {
							map[r][c] = MAP_WALL;
						}
					}
				}
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			// Counts start from zero here so they match only the cells drawn in this pass.
			isAndroid = false;
			iBricks = 0;
			
			for (int r=0; r<map.length; r++) {
				for (int c=0; c<map[r].length; c++) {
					switch (map[r][c]) {
					case MAP_BRICK:	// 地磚，易毀
						iBricks ++;
						canvas.drawBitmap(brick, c*unitW, r*unitH, null);
						break;
					case MAP_WALL:	// 牆壁，不易毀
						canvas.drawBitmap(wall, c*unitW, r*unitH, null);
						break;
					// Bomb cells are neither drawn nor counted.
					case MAP_BOMB:
						break;
					case MAP_BBBIRD:	// BB鳥
						canvas.drawBitmap(bbbird, c*unitW, r*unitH, null);
						break;
					case MAP_ANDROID:	// Android 預設機器人
						isAndroid = true;
						canvas.drawBitmap(android_2, c*unitW, r*unitH, null);
						break;
					case MAP_APPLE:	// 蘋果
						canvas.drawBitmap(apple, c*unitW, r*unitH, null);
						break;
					}
				}
			}
			
			// Text baselines sit at the bottom of rows 0 and 1.
			canvas.drawText(res.getString(R.string.editor_title), 0 * unitW, 1*unitH, txtPaint);
			canvas.drawText((savename.equals("")) ? res.getString(R.string.editor_newdata) : savename, 0 * unitW, 2*unitH, namePaint);			
			// Each palette icon sits half a cell into a 2x2 block of cells, matching the ranges
			// onDown tests; for example, the player icon at (0.5, 2.5) lies in rows 2-3, columns
			// 0-1.
			canvas.drawBitmap(android_2, (int) (0.5*unitW), (int)(2.5*unitH), null);
			canvas.drawBitmap(bbbird, (int) (2.5*unitW), (int)(2.5*unitH), null);
			canvas.drawBitmap(brick, (int) (0.5*unitW), (int)(4.5*unitH), null);
			canvas.drawBitmap(wall, (int) (2.5*unitW), (int)(4.5*unitH), null);
			canvas.drawBitmap(apple, (int) (0.5*unitW), (int)(6.5*unitH), null);
			canvas.drawBitmap(eraser, (int) (2.5*unitW), (int)(6.5*unitH), null);
			canvas.drawBitmap(save, (int) (0.5*unitW), (int)(8.5*unitH), null);
			canvas.drawBitmap(open, (int) (2.5*unitW), (int)(8.5*unitH), null);
			// The pointer is drawn over the icon of the current mode; road mode shares the
			// eraser's spot.
			switch (drawMode) {
			case MAP_ANDROID:
				canvas.drawBitmap(point, (int)(0.5*unitW), (int)(2.5 * unitH), null);
				break;
			case MAP_BBBIRD:
				canvas.drawBitmap(point, (int)(2.5*unitW), (int)(2.5 * unitH), null);
				break;
			case MAP_BRICK:
				canvas.drawBitmap(point, (int)(0.5*unitW), (int)(4.5 * unitH), null);
				break;
			case MAP_WALL:
				canvas.drawBitmap(point, (int)(2.5*unitW), (int)(4.5 * unitH), null);
				break;
			case MAP_APPLE:
				canvas.drawBitmap(point, (int)(0.5*unitW), (int)(6.5 * unitH), null);
				break;
			case MAP_ROAD:
				canvas.drawBitmap(point, (int)(2.5*unitW), (int)(6.5 * unitH), null);
				break;
			}
			
		}

		/**
		 * Scales a resource image to exactly one cell. For example, a 128x128 image with 64x60
		 * cells is scaled by 0.5 and 0.46875.
		 */
		private Bitmap fitBitmap(int i) {
			Bitmap temp = BitmapFactory.decodeResource(res, i);
			int bmp_bw = temp.getWidth();
			int bmp_bh = temp.getHeight();
			matrix.reset();
			matrix.postScale((unitW / bmp_bw), (unitH / bmp_bh));
			return Bitmap.createBitmap(temp, 0, 0, bmp_bw, bmp_bh, matrix, true);
		}
		
		private void saveData() {
			LayoutInflater inflater = LayoutInflater.from(MapEditor.this);
			// a map can only be saved with the player placed and at least 18 bricks
			if (isAndroid && iBricks >= 18) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MapEditor.this);
				final View dview = inflater.inflate(R.layout.dialog_save, null);
				EditText et = (EditText) dview.findViewById(R.id.savename);
				// The name box is filled in with the last opened file's name, so saving again
				// overwrites that file unless the name is changed.
				et.setText(openname != null ? openname : "");
				builder.setTitle(res.getString(R.string.editor_custom_name));
				builder.setView(dview);
				builder.setCancelable(true);
				builder.setPositiveButton(res.getString(R.string.editor_save), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						EditText et = (EditText) dview.findViewById(R.id.savename);
						outputFile(et.getText().toString().trim());
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}else {
				// A map without the player or with fewer than 18 bricks gets an error toast and no
				// dialog.
				View layout = inflater.inflate(R.layout.toast_err_data, (ViewGroup) findViewById(R.id.toast_err_data));
				Toast toast = new Toast(MapEditor.this);
				toast.setGravity(Gravity.CENTER_VERTICAL, (int) (2 * unitW), 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		}

		private void outputFile(String filename) {
			try {
				// Writes 12 lines of 20 numbers each. The first line of a fresh map is four 0s
				// followed by sixteen 2s.
				BufferedWriter bw = new BufferedWriter(new FileWriter(savePath.getAbsolutePath() + "/" + filename));
				for (int r=0; r<rows; r++) {
					for (int c=0; c<cols; c++) {
						// The last column ends the line with a newline; every other column is
						// followed by a comma.
						bw.write(map[r][c] + (c==cols-1 ? "\n" : ","));
					}
				}
				bw.flush();
				bw.close();
				// The name shows as the map's only once the map is saved under it.
				savename = filename;
				Toast.makeText(MapEditor.this, res.getString(R.string.editor_save_ok), Toast.LENGTH_SHORT).show();
			}catch (Exception e) {
				// An empty name or a failed write saves nothing, and says so.
				Toast.makeText(MapEditor.this, res.getString(R.string.editor_save_fail), Toast.LENGTH_SHORT).show();
			}
		}
		
		private String openname;
		private String[] openlist;
		private void openData() {
			// Lists the names of the files in the levels folder, and these names become the
			// dialog's items.
			openlist = savePath.list();
			AlertDialog.Builder builder = new AlertDialog.Builder(MapEditor.this);
			builder.setTitle(res.getString(R.string.editor_load_data));
			// With -1 no item starts selected, and picking an item loads it at once.
			builder.setSingleChoiceItems(openlist, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int index) {
					// openname is set before reading so that a later save dialog offers this name.
					openname= openlist[index];
					savename = openname;
					try {
						BufferedReader reader = new BufferedReader(new FileReader(savePath.getAbsolutePath() + "/" + openname));
						String line;
						int i=0, j=0;
						while ((line = reader.readLine()) != null) {
							// Each line fills row i, one cell per comma-separated number, starting
							// again at column 0.
							for (String cell : line.split(",")) {
								map[i][j++] = Integer.parseInt(cell);
							}
							i++;
							j=0;
						}
						reader.close();
						// The dialog closes only after a full read; if reading throws, the stack
						// trace is printed and the list stays open.
						openDialog.dismiss();
						postInvalidate();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			openDialog = builder.create();
			openDialog.show();
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every touch goes to the detector, which calls onDown and onScroll below.
			return gDetector.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent event) {
			// Truncation maps a point to its cell; for example, x = 200 with unitW = 64 gives
			// column 3.
			int touch_c = (int)(event.getX() / unitW);
			int touch_r = (int)(event.getY() / unitH);
			
			// Palette hits change only the mode and return false, so the gesture ends there.
			if (touch_r >= 2 && touch_r <= 3 && touch_c >= 0 && touch_c <= 1){
				drawMode = MAP_ANDROID;
				postInvalidate();
			}else if (touch_r >= 2 && touch_r <= 3 && touch_c >= 2 && touch_c <= 3){
				drawMode = MAP_BBBIRD;
				postInvalidate();
			}else if (touch_r >= 4 && touch_r <= 5 && touch_c >= 0 && touch_c <= 1){
				drawMode = MAP_BRICK;
				postInvalidate();
			}else if (touch_r >= 4 && touch_r <= 5 && touch_c >= 2 && touch_c <= 3){
				drawMode = MAP_WALL;
				postInvalidate();
			}else if (touch_r >= 6 && touch_r <= 7 && touch_c >= 0 && touch_c <= 1){
				drawMode = MAP_APPLE;
				postInvalidate();
			}else if (touch_r >= 6 && touch_r <= 7 && touch_c >= 2 && touch_c <= 3){
				drawMode = MAP_ROAD;
				postInvalidate();
			}else {
				if (touch_r >= 8 && touch_r <= 9 && touch_c >= 0 && touch_c <= 1){
					saveData();
				}else if (touch_r >= 8 && touch_r <= 9 && touch_c >= 2 && touch_c <= 3){
					openData();
				}else if (touch_r > 0 && touch_r < rows-1 && touch_c > 4 && touch_c < cols-1) {
					// only one player may exist on the map
					if (drawMode == MAP_ANDROID) 
						search:
						for (int r=1; r<rows-1; r++)
							for (int c=4; c<cols-1; c++)
								if (map[r][c] == MAP_ANDROID) {
									// The old player cell becomes road before the new one is
									// placed, and the search stops at the first match.
									map[r][c] = MAP_ROAD;
									break search;
								}
					map[touch_r][touch_c] = drawMode;
				}
				postInvalidate();
				// Returning true for the down event keeps the rest of this gesture coming, so
				// dragging on paints more cells through onScroll.
				return true;
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {
			
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent event, float arg2, float arg3) {
			// The second event is the current position, so painting follows the finger.
			int touch_c = (int)(event.getX() / unitW);
			int touch_r = (int)(event.getY() / unitH);
			// Same editable bounds and single-player rule as a tap in onDown.
			if (touch_r > 0 && touch_r < rows-1 && touch_c > 4 && touch_c < cols-1) {
				if (drawMode == MAP_ANDROID) 
					search:
					for (int r=1; r<rows-1; r++)
						for (int c=4; c<cols-1; c++)
							if (map[r][c] == MAP_ANDROID) {
								map[r][c] = MAP_ROAD;
								break search;
							}
				map[touch_r][touch_c] = drawMode;
			}
			postInvalidate();
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}
		
	}
}
