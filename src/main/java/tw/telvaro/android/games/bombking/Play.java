/*
 * Hosts one round of the game. It reads the sound, music and unlocked-level settings from the
 * gamedata preferences, passes them and the launch extras to the GameView, and loops a randomly
 * chosen background track. The view reports back through Win, Fail, notify_box and music
 * broadcasts, which an inner receiver handles; it is registered in onCreate and unregistered in
 * onDestroy. The end of a round shows a toast and a dialog that cannot be cancelled, whose buttons
 * restart the level, leave, or go on to the next level. A win on a built-in level below 63 raises
 * the saved unlocked level.
 */
package tw.telvaro.android.games.bombking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

public class Play extends Activity {
	private static SharedPreferences sp;
	private static SharedPreferences.Editor speditor;
	
	private GameView gview;
	private static Animation stopAnim;
	private static Animation bombAnim;
	private Animation loserAnim;
	private Toast toast;
	
	private boolean isPlayCustom;
	private String CustomFile;
	
	/**
	 * play_level is the level being played; user_level is the highest level unlocked.
	 */
	private static int play_level, user_level;
	private static boolean isMusic, isSound;
	private MediaPlayer bgmusic;
	/**
	 * Ten images indexed by n-1 in notifyBox, so bomb counts from 1 to 10 have an image.
	 */
	private static int[] bomb_num_imgs = {
		R.drawable.c01, R.drawable.c02, R.drawable.c03, R.drawable.c04, R.drawable.c05,
		R.drawable.c06, R.drawable.c07, R.drawable.c08, R.drawable.c09, R.drawable.c10,
	};
	private static int[] loser_imgs = {
		R.drawable.loser, R.drawable.loser2, R.drawable.loser3, R.drawable.loser4
	};
	private static int[] winner_imgs = {
		R.drawable.winner, R.drawable.winner2
	};
	private static int[] bgms = {
		R.raw.bg00, R.raw.bg01, R.raw.bg02
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		sp = getSharedPreferences("gamedata", MODE_PRIVATE);
		speditor = sp.edit();
		isSound = sp.getBoolean("sound", false);
		isMusic = sp.getBoolean("music", false);
		user_level = sp.getInt("user_level", 0);
		
		stopAnim = AnimationUtils.loadAnimation(this, R.anim.loser);
		bombAnim = AnimationUtils.loadAnimation(this, R.anim.a2);
		
		gview = (GameView) findViewById(R.id.gameview);
		// Math.random()*3 truncated gives index 0, 1 or 2.
		bgmusic = MediaPlayer.create(this, bgms[(int)(Math.random()*bgms.length)]);
		
		Intent intent = getIntent();
		play_level = intent.getIntExtra("play_level", 0);
		// The view gets the level, the sound and music flags and the launch extras through its
		// fields.
		gview.play_level = play_level;
		gview.isSound = isSound;
		gview.isMusic = isMusic;
		gview.bombking = intent.getIntExtra("bombking", 0);
		// The custom flag is kept here too, because custom maps never unlock levels or offer a
		// next level.
		gview.isCustom = isPlayCustom = intent.getBooleanExtra("isCustom", false);
		gview.CustomFile = intent.getStringExtra("CustomFile");
		listener = new MyListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Win");
		filter.addAction("Fail");
		filter.addAction("notify_box");
		filter.addAction("music");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(listener, filter);
		
		loserAnim = AnimationUtils.loadAnimation(this, R.anim.a_loser);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again after onStop, so music that was paused resumes here when it is
		// enabled.
		if (isMusic) {
			bgmusic.setVolume(0.5f, 0.5f);
			bgmusic.setLooping(true);
			bgmusic.start();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The music pauses while Play is out of sight; onStart plays it again.
		if (bgmusic.isPlaying()) bgmusic.pause();
	}
	
	void notifyBox(int n, int x, int y) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.notify_bomb, (ViewGroup) findViewById(R.id.notify_lasyout));
		ImageView image = (ImageView) layout.findViewById(R.id.bomb_num_img);
		image.setImageResource(bomb_num_imgs[n-1]);
		image.startAnimation(bombAnim);
		toast = new Toast(getApplicationContext());
		// The image appears at the x and y pixel position sent with the broadcast, measured from
		// the top-left.
		toast.setGravity(Gravity.LEFT | Gravity.TOP, x, y);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
	void stopRound(boolean isWin) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_lasyout));
		ImageView image = (ImageView) layout.findViewById(R.id.toast_img);
		if (isWin) {
			image.setImageResource(winner_imgs[(int) (Math.random()*winner_imgs.length)]);
			// For example, winning level 5 with user_level 5 saves 6, while user_level 10 stays
			// the same. The receiver makes this same check first, so this second check changes
			// nothing.
			if (!isPlayCustom && play_level + 1 > user_level && play_level < 63) {
				user_level = play_level + 1;
				speditor.putInt("user_level", user_level);
				speditor.commit();
			}
		}else {
			image.setImageResource(loser_imgs[(int) (Math.random() * loser_imgs.length)]);
		}
		image.startAnimation(stopAnim);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
		showDialog(isWin);
	}
	
	private AlertDialog alert;
	private void showDialog(boolean isWin) {
		
		View dialog = LayoutInflater.from(this).inflate(R.layout.stop_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialog);
		builder.setTitle(R.string.next_title);
		// Not cancelable, so the round only moves on through one of the three buttons.
		builder.setCancelable(false);
		alert = builder.create();
		ImageView restart = (ImageView) dialog.findViewById(R.id.stop_restart);
		restart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
				// Replays the same level.
				gview.initGame();
			}
		});
		ImageView back = (ImageView) dialog.findViewById(R.id.stop_back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alert.dismiss();
				finish();
			}
		});
		ImageView next = (ImageView) dialog.findViewById(R.id.stop_next);
		// Level 63 is the last, so its win offers no next level.
		if (isWin && !isPlayCustom && play_level < 63) {
			next.setEnabled(true);
			// The next button is dimmed to alpha 64 and disabled when it does not apply.
			next.setAlpha(255);
		}else {
			next.setEnabled(false);
			next.setAlpha(64);
		}
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alert.dismiss();
				// Moves the level forward before rebuilding the game; the win has already raised
				// user_level.
				play_level = play_level+1;
				gview.play_level = play_level;
				gview.initGame();
			}
		});
		alert.show();
	}
	
	@Override
	protected void onDestroy() {
		// Play can be destroyed without finish(), so the receiver is let go here.
		unregisterReceiver(listener);
		// Stops the view's timer so no scheduled tasks run after the activity is gone.
		if (gview.timer != null) {
			gview.timer.purge();
			gview.timer.cancel();
			gview.timer = null;
		}
		if (bgmusic.isPlaying()) bgmusic.stop();
		// The player is released after stopping and the field is cleared.
		bgmusic.release();
		bgmusic = null;
		super.onDestroy();
	}

	private MyListener listener;
	private class MyListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String status = intent.getAction();
			if (status.equals("Win")) {
				if (!isPlayCustom && play_level + 1 > user_level && play_level < 63) {
					user_level = play_level + 1;
					speditor.putInt("user_level", user_level);
					speditor.commit();
				}
				stopRound(true);
			}else if (status.equals("Fail")) {
				stopRound(false);					
			}else if (status.equals("notify_box")) {
				// If an extra is missing, the defaults are one bomb at the top-left corner.
				notifyBox(
					intent.getIntExtra("bomb_num", 1),
					intent.getIntExtra("bomb_x", 0),
					intent.getIntExtra("bomb_y", 0)
				);
			}else if(status.equals("music")) {
				// The broadcast carries no value, so the new setting is read from the view's flag.
				isMusic = gview.isMusic;
				if (isMusic) {
					bgmusic.start();
				}else {
					bgmusic.pause();
				}
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}
}
