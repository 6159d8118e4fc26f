/*
 * Paints maps in MapEditor with touches sent through its window, saves them and opens them again
 * from the levels folder, and plays custom maps through GameDriver. The editor's map is read by
 * reflection from the first child of the content view, after each drag has idled the looper and
 * drawn that view. Any game a test starts is destroyed after it.
 */
package tw.telvaro.android.games.bombking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Job 6, the map editor, and job 7, playing a custom map. */
@RunWith(RobolectricTestRunner.class)
public class MapEditorTest {
	private MapEditor editor;
	private GameDriver game;

	@After
	public void close() {
		if (game != null) game.controller.destroy();
	}

	private View editorView() {
		return ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A touch down at cell (r, c), moved cell by cell to column toC, then up. */
	private void drag(int r, int c, int toC) {
		// Events run from column c to toC + 1: DOWN at c, MOVE up to toC, and UP at toC + 1
		// clamped to toC, 10 ms apart. Cells are 40 pixels, so cell (2, 5) is touched at (220,
		// 100), and a tap is DOWN then UP on one cell.
		long start = SystemClock.uptimeMillis();
		View window = editor.getWindow().getDecorView();
		for (int x = c; x <= toC + 1; x++) {
			int action = x == c ? MotionEvent.ACTION_DOWN : x > toC ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int cell = Math.min(x, toC);
			MotionEvent e = MotionEvent.obtain(start, start + 10L * (x - c), action, cell * 40 + 20, r * 40 + 20, 0);
			window.dispatchTouchEvent(e);
			e.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		View view = editorView(); // the device redraws the view
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void tap(int r, int c) {
		drag(r, c, c);
	}

	private int[][] map() {
		return (int[][]) GameDriver.field(editorView(), "map");
	}

	@Test
	public void paintsSavesAndOpensAMap() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.editor).performClick();
		editor = Robolectric.buildActivity(MapEditor.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// Cell (2, 0) picks the player and (5, 6) places it; (4, 0) picks bricks.
		tap(2, 0); // player
		tap(5, 6);
		tap(4, 0); // brick
		// 14 bricks across row 2 and 4 in row 3 make 18; the refusal test paints 3 in row 3, which
		// makes 17.
		drag(2, 5, 18);
		drag(3, 5, 8);
		int[][] painted = map();
		// 8 is the same value GameDriver.custom writes for P.
		assertEquals(8, painted[5][6]);
		assertEquals(1, painted[2][18]);

		tap(8, 0); // save
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // with no name
		// Idling lets the toast appear.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(editor.getString(R.string.editor_save_fail), ShadowToast.getTextOfLatestToast());
		tap(8, 0);
		save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) save.findViewById(R.id.savename)).setText("mine");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> lines = Files.readAllLines(new File(GameDriver.levels(), "mine").toPath());
		assertEquals(12, lines.size());
		// Row 5 holds the four leading zeros, the border value 2 at columns 4 and 19, and the
		// player's 8 at column 6.
		assertEquals("0,0,0,0,2,0,8,0,0,0,0,0,0,0,0,0,0,0,0,2", lines.get(5));
		assertEquals("0,0,0,0,2,1,1,1,1,1,1,1,1,1,1,1,1,1,1,2", lines.get(2));

		// A fresh activity, so the map it holds after opening is compared with the one that was
		// saved.
		editor = Robolectric.buildActivity(MapEditor.class).setup().get();
		tap(8, 2); // open
		// Item 0 is taken to be mine, the only map saved in this test.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertArrayEquals(painted, map());
	}

	@Test
	public void refusesToSaveWithFewerThan18Bricks() {
		editor = Robolectric.buildActivity(MapEditor.class).setup().get();
		tap(2, 0);
		tap(5, 6);
		tap(4, 0);
		drag(2, 5, 18);
		drag(3, 5, 7);
		tap(8, 0);
		assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_err_data));
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no name is asked, so nothing is written
	}

	@Test
	public void customMapStartsWith10BombsAndUnlocksNothing() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		PlayTest.prefs().edit().putInt("shield_num", 2).commit(); // the campaign's
		// Each brick row covers columns 5 to 17 and leaves column 18 open.
		String row = "bbbbbbbbbbbbb.", open = "..............";
		game = GameDriver.custom("mymap", "P............A", open, row, open, open, row, open, open, open, open);
		AlertDialog list = null;
		// The last list dialog shown is play's map list.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof AlertDialog && ((AlertDialog) shown).getListView() != null) list = (AlertDialog) shown;
		assertEquals("current stage", list.getListView().getItemAtPosition(0));
		assertEquals("mymap", list.getListView().getItemAtPosition(1));
		// The custom map starts with 10 bombs and 7 shields, not the 2 saved above.
		assertEquals(10, game.get("Bomb_Qty"));
		assertEquals(7, game.get("Shield_Qty"));

		game.walkTo(1, 18);
		game.blast((Integer) game.get("exit_r0"), (Integer) game.get("exit_c0"));
		game.walkTo((Integer) game.get("exit_r0"), (Integer) game.get("exit_c0"));
		// From an exit in row 3 the step goes up into open row 2; otherwise it goes down.
		game.step(game.row() == 3 ? GameDriver.UP : GameDriver.DOWN);
		AlertDialog stop = PlayTest.stopDialog();
		assertTrue(List.of(R.drawable.winner, R.drawable.winner2).contains(PlayTest.toastImage(R.id.toast_img)));
		// A custom win offers no next level and saves neither progress nor the bomb count.
		assertFalse(stop.findViewById(R.id.stop_next).isEnabled());
		assertEquals(0, PlayTest.prefs().getInt("user_level", 0));
		assertFalse(PlayTest.prefs().contains("bomb_num"));
		stop.findViewById(R.id.stop_back).performClick();
		assertTrue(game.play.isFinishing());

		game = GameDriver.custom("bare", "P.............", open, open, open, open, open, open, open, open, open);
		assertTrue(game.play.isFinishing()); // a map without bricks is refused
		assertEquals(game.play.getString(R.string.editor_err_data), ShadowToast.getTextOfLatestToast());
	}
}
