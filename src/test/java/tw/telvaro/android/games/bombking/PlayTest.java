/*
 * Plays levels through GameDriver and checks each round's result in the gamedata preferences, the
 * stop dialog and the latest toast's images. Every test first gives ShadowMediaPlayer its media
 * info and destroys its game afterwards. The game's state changes while the test thread sleeps, so
 * tests wait by sleeping and by stopDialog's polling.
 */
package tw.telvaro.android.games.bombking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.telvaro.android.games.bombking.GameDriver.DOWN;
import static tw.telvaro.android.games.bombking.GameDriver.RIGHT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Job 5: playing a campaign level, and the rules of a round. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
	private GameDriver game;

	@Before
	public void host() {
		// the host's part: a device can play the app's sounds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void close() {
		if (game != null) game.controller.destroy();
	}

	/**
	 * Static so that MapEditorTest reads the same preferences.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gamedata", Context.MODE_PRIVATE);
	}

	/** The stop dialog, once the round's end has reached Play. */
	static AlertDialog stopDialog() throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 seconds), idling the looper each round
		// until the latest dialog has stop_next; on timeout it returns whatever dialog is latest.
		for (int i = 0; i < 200 && (ShadowAlertDialog.getLatestAlertDialog() == null
				|| ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.stop_next) == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void winningALevelUnlocksTheNextAndNextLoadsIt() throws Exception {
		game = GameDriver.campaign(0);
		assertEquals(0, game.view.play_level);
		// a swipe steers the player, a tap in the play area stops it
		int col = game.col();
		game.swipe(5, 10, RIGHT);
		// Waits up to 40 × 50 ms, which is 2 seconds, for the column to change.
		for (int i = 0; i < 40 && game.col() == col; i++) Thread.sleep(50);
		game.tap(5, 10);
		Thread.sleep(300);
		// Two readings 300 ms apart that match show the player has stopped.
		int stoppedAt = game.col();
		Thread.sleep(300);
		assertTrue(stoppedAt > col);
		assertEquals(stoppedAt, game.col());

		int[][] map = game.map();
		// Visits every cell holding 9, the value custom writes for A, going by the map as it was
		// read once.
		for (int r = 1; r < 11; r++)
			for (int c = 5; c < 19; c++)
				if (map[r][c] == 9) game.walkTo(r, c);
		int exitR = (Integer) game.get("exit_r0"), exitC = (Integer) game.get("exit_c0");
		game.blast(exitR, exitC);
		// The blasted brick at the exit leaves the value 4.
		assertEquals(4, game.map()[exitR][exitC]);
		game.walkTo(exitR, exitC);
		game.step(RIGHT);

		AlertDialog dialog = stopDialog();
		// Winning level 0 saves user_level 1.
		assertEquals(1, prefs().getInt("user_level", 0));
		assertTrue(List.of(R.drawable.winner, R.drawable.winner2).contains(toastImage(R.id.toast_img)));
		assertTrue(dialog.findViewById(R.id.stop_next).isEnabled());
		dialog.findViewById(R.id.stop_next).performClick();
		assertEquals(1, game.view.play_level);
		assertEquals(2, game.map()[2][6]); // level 1's first pillar
	}

	@Test
	public void winningTheLastLevelOffersNoNextLevel() throws Exception {
		// Level 63 must be unlocked for campaign to start it.
		prefs().edit().putInt("user_level", 63).commit();
		game = GameDriver.campaign(63);
		game.play.sendBroadcast(new Intent("Win")); // as GameView does at the exit
		assertFalse(stopDialog().findViewById(R.id.stop_next).isEnabled());
		// Winning the last level leaves user_level at 63.
		assertEquals(63, prefs().getInt("user_level", 0));
	}

	@Test
	public void lockedLevelStartsNothingThenOrLater() throws Exception {
		// With level 4 unlocked, tapping level 40 shows no dialog. Play then offers current stage
		// as item 0, which starts level 4.
		prefs().edit().putInt("user_level", 4).commit();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		new File(GameDriver.levels(), "mymap").createNewFile(); // the menu made the folder
		((GridView) menu.findViewById(R.id.gv)).performItemClick(null, 40, 40);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		menu.findViewById(R.id.play).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_img_fox).performClick();
		assertEquals(4, shadowOf(menu).getNextStartedActivity().getIntExtra("play_level", -1));
	}

	@Test
	public void blastOpensBrickStopsAtWallAndLosesOnApple() throws Exception {
		// Inner row k is map row k, and character i is column i + 5. The player is at (3, 6) with
		// a brick above at (2, 6), a wall at (3, 7) hides the brick at (3, 8), and the apple is
		// two rows down at (5, 6).
		game = GameDriver.custom("blast",
				"..............",
				".b............",
				".P#b..........",
				"..............",
				".A............",
				"..............",
				"..............",
				"..............",
				"bbbbbbbbbbbbbb",
				"..............");
		// The bomb is laid where the player stands, (3, 6), and (4, 5) is a diagonal shelter off
		// its row and column.
		game.bomb();
		game.walkTo(4, 5);
		game.awaitBlast(3, 6);
		int[][] map = game.map();
		assertNotEquals(1, map[2][6]);
		assertEquals(2, map[3][7]);
		assertEquals(1, map[3][8]);
		// The blast reaching the apple two rows down loses the round.
		assertNotEquals(9, map[5][6]);
		AlertDialog dialog = stopDialog();
		assertTrue(List.of(R.drawable.loser, R.drawable.loser2, R.drawable.loser3, R.drawable.loser4)
				.contains(toastImage(R.id.toast_img)));
		assertFalse(dialog.findViewById(R.id.stop_next).isEnabled());
	}

	@Test
	public void birdCatchesThePlayerUnlessShielded() throws Exception {
		String wall = "#####bbbbbbbbb", open = "..............";
		// The player at (4, 5), two road cells and the bird at (4, 8) lie in a corridor walled
		// above, below and at column 9, with the border at column 4.
		game = GameDriver.custom("bird", open, open, wall, "P..B##########", wall, open, open, open, open, open);
		// the screen is drawing the bird when the bird's timer thread catches the player
		List<?> birds = (List<?>) game.get("bbs");
		Object bird1 = game.get("bbbird1"), bird2 = game.get("bbbird2");
		// Each draw of a bird bitmap is held for up to 10 seconds while the bird list is not
		// empty, so the catch happens during a draw.
		game.view.draw(new Canvas(Bitmap.createBitmap(game.view.getWidth(), game.view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				for (int i = 0; i < 200 && (bitmap == bird1 || bitmap == bird2) && !birds.isEmpty(); i++) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				super.drawBitmap(bitmap, left, top, paint);
			}
		});
		AlertDialog caught = stopDialog();
		assertFalse(caught.findViewById(R.id.stop_next).isEnabled());
		// Restart replays the map, and the tap starts the round. With a shield up, the same dialog
		// is still the latest 3 seconds later.
		caught.findViewById(R.id.stop_restart).performClick();
		game.tap(5, 10);
		game.shield();
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(caught, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void boxAddsBombsAndShowsTheCount() throws Exception {
		String row = "bbbbbbbbbbbbb.", open = "..............";
		game = GameDriver.custom("box", "P.............", open, row, open, open, row, open, open, open, open);
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> box = ((List<HashMap<String, Integer>>) game.get("bricks")).get(3);
		game.blast(box.get("r"), box.get("c"));
		// 3 is the value a blasted brick leaves when it holds a box.
		assertEquals(3, game.map()[box.get("r")][box.get("c")]);
		game.walkTo(box.get("r"), box.get("c"));
		game.step(game.row() == 3 ? GameDriver.UP : DOWN);
		// The 10 starting bombs, less the one laid by blast, make 9.
		int added = (Integer) game.get("Bomb_Qty") - 9;
		assertTrue(added >= 1 && added <= 10);
		// Count images are taken as consecutive ids from c01: adding 3 shows c01 + 2.
		assertEquals(R.drawable.c01 + added - 1, toastImage(R.id.bomb_num_img));
	}

	@Test
	public void savedBombAndShieldCountsCarryOver() {
		prefs().edit().putInt("bomb_num", 12).putInt("shield_num", 3).commit();
		game = GameDriver.campaign(0);
		assertEquals(12, game.get("Bomb_Qty"));
		assertEquals(3, game.get("Shield_Qty"));
		game.shield();
		game.bomb();
		// The shield and the bomb are each spent and saved at once.
		assertEquals(11, prefs().getInt("bomb_num", 0));
		assertEquals(2, prefs().getInt("shield_num", 0));
		game.controller.destroy();
		// Destroying Play unregisters its Win receiver.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("Win")));
		game = GameDriver.campaign(0);
		// A new game loads the saved 11 and 2.
		assertEquals(11, game.get("Bomb_Qty"));
		assertEquals(2, game.get("Shield_Qty"));
	}

	@Test
	public void panelSoundAndMusicButtonsFlipSaveAndPlayMusic() {
		game = GameDriver.campaign(0);
		MediaPlayer music = (MediaPlayer) GameDriver.field(game.play, "bgmusic");
		// Panel cell (0, 0) toggles sound, and (2, 0) toggles music.
		game.tap(0, 0);
		assertTrue(prefs().getBoolean("sound", false));
		game.tap(2, 0);
		assertTrue(prefs().getBoolean("music", false));
		assertTrue(music.isPlaying());
		// Music pauses while Play is stopped and plays again after a restart.
		game.controller.pause().stop();
		assertFalse(music.isPlaying()); // another app is in front
		game.controller.restart().resume();
		assertTrue(music.isPlaying());
		game.tap(2, 0);
		assertFalse(prefs().getBoolean("music", true));
		assertFalse(music.isPlaying());
	}

	static int toastImage(int id) {
		ImageView image = ShadowToast.getLatestToast().getView().findViewById(id);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}
}
