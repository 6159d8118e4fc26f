/*
 * Checks MainMenu through the shared gamedata preferences. Each test seeds values before building
 * the activity and clicks its views. It then reads back the grid adapter's items, the resource
 * each image was created from, the latest dialog and the preferences.
 */
package tw.telvaro.android.games.bombking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 4: the main menu, its settings, clearing saved data and the help screen. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gamedata", Context.MODE_PRIVATE);
	}

	/**
	 * Each grid item is a map whose level_img entry holds the icon's drawable id.
	 */
	private static int icon(GridView gv, int level) {
		return (Integer) ((Map<?, ?>) gv.getAdapter().getItem(level)).get("level_img");
	}

	/**
	 * The drawable resource id the image was created from.
	 */
	private static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void gridShowsSavedProgressAndPlaysEntrance() {
		// This is saved before the menu is built, so the grid reads it when it is created.
		prefs().edit().putInt("user_level", 62).commit();
		// a device's grid is in touch mode when the menu first lays it out
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).setup();
		MainMenu menu = controller.get();
		GridView gv = menu.findViewById(R.id.gv);
		// 64 levels, numbered 0 to 63.
		assertEquals(64, gv.getAdapter().getCount());
		assertEquals(R.drawable.bomb_ed, icon(gv, 62));
		assertEquals(R.drawable.bomb_yet, icon(gv, 63));
		// Level 63 must be scrolled into view, so the first visible item is not 0.
		assertTrue(gv.getFirstVisiblePosition() > 0);
		assertEquals(63, gv.getLastVisiblePosition());
		View entrance = menu.findViewById(R.id.mainmenu);
		assertEquals(1, shadowOf(entrance).getAnimations().size());
		// Stopping and restarting plays the entrance animation again, as a second animation on the
		// same view.
		controller.stop().restart();
		assertEquals(2, shadowOf(entrance).getAnimations().size());
	}

	@Test
	public void soundAndMusicTogglesFlipImageAndSave() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		ImageView sound = menu.findViewById(R.id.sound);
		ImageView music = menu.findViewById(R.id.music);
		assertEquals(R.drawable.sound_off, imageOf(sound));
		sound.performClick();
		assertEquals(R.drawable.sound_on, imageOf(sound));
		// A default opposite to the expected value proves the key was written.
		assertTrue(prefs().getBoolean("sound", false));
		music.performClick();
		assertEquals(R.drawable.music_on, imageOf(music));
		assertTrue(prefs().getBoolean("music", false));
		music.performClick();
		assertEquals(R.drawable.music_off, imageOf(music));
		assertFalse(prefs().getBoolean("music", true));
	}

	@Test
	public void clearDataAsksThenResetsOnYesOnly() {
		prefs().edit().putInt("user_level", 5).putInt("bomb_num", 3).putInt("shield_num", 1).commit();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.eraser).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No closes the dialog and leaves user_level at 5.
		dialog.findViewById(R.id.img_clear_no).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(5, prefs().getInt("user_level", 0));

		menu.findViewById(R.id.eraser).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.img_clear_yes).performClick();
		assertFalse(dialog.isShowing());
		// Yes resets progress to 0 and the counts to 40 bombs and 7 shields, and the grid shows
		// level 1 with bomb_yet again.
		assertEquals(0, prefs().getInt("user_level", -1));
		assertEquals(40, prefs().getInt("bomb_num", -1));
		assertEquals(7, prefs().getInt("shield_num", -1));
		assertEquals(R.drawable.bomb_yet, icon((GridView) menu.findViewById(R.id.gv), 1));
	}

	@Test
	public void helpOpensHowToAndExitClosesIt() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.help).performClick();
		// Help starts HowTo. Robolectric only records the intent, so HowTo is built from it.
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(HowTo.class.getName(), started.getComponent().getClassName());
		HowTo howTo = Robolectric.buildActivity(HowTo.class, started).setup().get();
		ImageView picture = howTo.findViewById(R.id.himg);
		// One click on the picture shows h1.
		picture.performClick();
		assertEquals(R.drawable.h1, imageOf(picture));
		howTo.findViewById(R.id.hexit).performClick();
		assertTrue(howTo.isFinishing());
	}
}
