/*
 * Drives GameView in Robolectric the way a device would. The static starters go through MainMenu,
 * choosing a campaign level or a custom map file they write, then press the fox image and set up
 * Play from the intent the menu started. Touches reach the view through the window at cell
 * centres, and each is followed by idling the main looper. The map and the player's position are
 * read by reflection from GameView's private fields, and walkTo and blast plan routes over them
 * with a breadth-first search.
 */
package tw.telvaro.android.games.bombking;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayDeque;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays GameView as a device does: draws its frames and sends it touches through the window. */
class GameDriver {
	/**
	 * These index PANEL and STEP, whose row 0 is null, so only 1 to 4 are valid.
	 */
	static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4;
	/**
	 * For each direction, the (row, column) cell of the panel's arrow button.
	 */
	private static final int[][] PANEL = {null, {4, 1}, {8, 1}, {6, 0}, {6, 2}};
	/**
	 * For each direction, the row and column change of one cell; UP lowers the row.
	 */
	private static final int[][] STEP = {null, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
	final ActivityController<Play> controller;
	final Play play;
	final GameView view;
	private final Canvas canvas;

	/** Starts Play as the menu does: a tap on the level in the grid, then the fox. */
	static GameDriver campaign(int level) {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		GridView gv = menu.findViewById(R.id.gv);
		gv.performItemClick(null, level, level);
		return chooseFox(menu);
	}

	/**
	 * Saves a custom map in the levels folder, then plays it from the menu's play image. Each of
	 * the ten rows gives the cells inside the border: . road, # wall, b brick, P player, A apple,
	 * B bird.
	 */
	static GameDriver custom(String name, String... rows) throws IOException {
		levels().mkdirs();
		try (FileWriter out = new FileWriter(new File(levels(), name))) {
			for (int r = 0; r < 12; r++) {
				for (int c = 0; c < 20; c++) {
					// Writes 12 rows of 20 values: columns 0 to 3 are 0, the border is 2, and
					// inner cell (r, c) is the table index of rows[r - 1].charAt(c - 5), so each
					// row string needs 14 characters; 'P' gives 8 and 'A' gives 9.
					int v = c < 4 ? 0 : c == 4 || c == 19 || r == 0 || r == 11 ? 2 : ".b#....BPA".indexOf(rows[r - 1].charAt(c - 5));
					out.write(v + (c == 19 ? "\n" : ","));
				}
			}
		}
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.play).performClick();
		// Play lists the saved maps, and only an item equal to name is clicked.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < list.getListView().getCount(); i++) {
			if (name.equals(list.getListView().getItemAtPosition(i))) shadowOf(list).clickOnItem(i);
		}
		return chooseFox(menu);
	}

	/** The folder where the editor saves custom maps. */
	static File levels() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + R.class.getPackage().getName() + "/levels");
	}

	private static GameDriver chooseFox(MainMenu menu) {
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_img_fox).performClick();
		// Robolectric only records the intent the menu started, so Play is built from that intent
		// here.
		return new GameDriver(Robolectric.buildActivity(Play.class, shadowOf(menu).getNextStartedActivity()).setup());
	}

	GameDriver(ActivityController<Play> controller) {
		this.controller = controller;
		this.play = controller.get();
		view = play.findViewById(R.id.gameview);
		canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
		draw();
		tap(5, 10); // the first touch starts the round
	}

	void draw() {
		view.draw(canvas);
	}

	/** Sends a touch that goes down and up at the centre of cell (r, c). */
	void tap(int r, int c) {
		touch(MotionEvent.ACTION_DOWN, r, c, 0, 0);
		touch(MotionEvent.ACTION_UP, r, c, 0, 0);
	}

	/** Swipes in the play area from cell (r, c) by one cell in the direction. */
	void swipe(int r, int c, int dir) {
		touch(MotionEvent.ACTION_DOWN, r, c, 0, 0);
		touch(MotionEvent.ACTION_MOVE, r, c, STEP[dir][0], STEP[dir][1]);
		touch(MotionEvent.ACTION_UP, r, c, STEP[dir][0], STEP[dir][1]);
	}

	private void touch(int action, int r, int c, int dr, int dc) {
		// Cells are square, a twentieth of the width: in a view 800 pixels wide, the centre of
		// cell (5, 10) is at x 420, y 220.
		float unit = view.getWidth() / 20f;
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, (c + 0.5f + dc) * unit, (r + 0.5f + dr) * unit, 0);
		// Going through the decor view lets the window route the touch, as on a device.
		play.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One cell in the direction: three taps on the panel's arrow button. */
	void step(int dir) {
		for (int i = 0; i < 3; i++) tap(PANEL[dir][0], PANEL[dir][1]);
	}

	void bomb() {
		tap(10, 2);
	}

	void shield() {
		tap(10, 0);
	}

	int[][] map() {
		return (int[][]) get("gamemap");
	}

	int row() {
		return (Integer) get("android_r");
	}

	int col() {
		return (Integer) get("android_c");
	}

	Object get(String name) {
		return field(view, name);
	}

	/**
	 * getDeclaredField searches only the object's own class. Reflection failures become an
	 * AssertionError, so callers declare no checked exception.
	 */
	static Object field(Object target, String name) {
		try {
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean open(int v) {
		return v == 0 || v == 3 || v == 4 || v == 9 || v == 10;
	}

	/** For each cell from which (r, c) can be walked to, the first step of the shortest way. */
	private int[][] waysTo(int r, int c) {
		int[][] map = map();
		int[][] from = new int[12][20];
		ArrayDeque<int[]> queue = new ArrayDeque<>();
		queue.add(new int[] {r, c});
		// -1 marks the target as reached; 0 means unreached, and 1 to 4 give the first step toward
		// the target.
		from[r][c] = -1;
		while (!queue.isEmpty()) {
			int[] cell = queue.poll();
			for (int dir = 1; dir <= 4; dir++) {
				// This is the neighbour against dir, so a step in dir from it lands on this cell:
				// from (4, 5), DOWN is recorded at (3, 5).
				int nr = cell[0] - STEP[dir][0], nc = cell[1] - STEP[dir][1];
				// The player's cell is let in even though it is not open. There is no bounds
				// check, so non-open cells must surround the play area.
				if (from[nr][nc] == 0 && (nr == row() && nc == col() || open(map[nr][nc]))) {
					from[nr][nc] = dir;
					queue.add(new int[] {nr, nc});
				}
			}
		}
		return from;
	}

	/** Walks the shortest way over cells the player may enter (road, box, apple, exit, shield). */
	void walkTo(int r, int c) {
		int[][] from = waysTo(r, c);
		// When the player already stands on the target, the value is -1 and no step is taken.
		if (from[row()][col()] == 0) throw new AssertionError("no way to " + r + "," + c);
		while (row() != r || col() != c) {
			int r0 = row(), c0 = col();
			step(from[r0][c0]);
			if (row() == r0 && col() == c0) throw new AssertionError("stuck at " + r0 + "," + c0);
		}
	}

	/** Lays a bomb beside the brick at (r, c), walks out of the blast's reach and waits for it. */
	void blast(int r, int c) throws InterruptedException {
		int[] bomb = null;
		for (int dir = 1; dir <= 4 && bomb == null; dir++) {
			int br = r + STEP[dir][0], bc = c + STEP[dir][1];
			if (open(map()[br][bc]) && waysTo(br, bc)[row()][col()] != 0) bomb = new int[] {br, bc};
		}
		walkTo(bomb[0], bomb[1]);
		bomb();
		// A shelter is open, reachable from the bomb, and off both the bomb's row and column at
		// distance 2, which makes it diagonal: a bomb at (3, 6) tries (2, 5), (2, 7), (4, 5) and
		// (4, 7).
		for (int sr = 1; sr < 11; sr++)
			for (int sc = 5; sc < 19; sc++)
				if (sr != bomb[0] && sc != bomb[1] && open(map()[sr][sc]) && waysTo(sr, sc)[bomb[0]][bomb[1]] > 0
						&& Math.abs(sr - bomb[0]) + Math.abs(sc - bomb[1]) == 2) {
					walkTo(sr, sc);
					awaitBlast(bomb[0], bomb[1]);
					for (int i = 0; i < 3; i++) draw(); // the opened bricks' flashes
					return;
				}
		throw new AssertionError("no shelter from " + bomb[0] + "," + bomb[1]);
	}

	/** Waits for the bomb at (r, c) to go off, then draws the next frame. */
	void awaitBlast(int r, int c) throws InterruptedException {
		// Polls every 50 ms for up to 5 seconds while the bomb cell holds 5 or more, without
		// idling the looper; a timeout returns without failing.
		long end = System.currentTimeMillis() + 5000;
		while (map()[r][c] >= 5 && System.currentTimeMillis() < end) Thread.sleep(50);
		draw();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
