/*
 * Runs the main menu. It keeps the sound and music toggles and level progress in the "gamedata"
 * preferences, and shows a 64-cell level grid in which levels up to user_level are unlocked.
 * Starting a game goes from toPrePlay, which offers an optional choice of level file, to
 * toGameView, where the player picks one of three characters. That starts Play for a result with
 * the chosen level, character index and custom file name. On return, onActivityResult reads the
 * preferences again and rebuilds the grid. The clear-data dialog resets progress the same way.
 */
package tw.telvaro.android.games.bombking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MainMenu extends Activity {

	private ImageView eraser, help,editor,myplay ;
	private ImageView music,sound;
	private boolean isSound = false;
	private boolean isMusic = false;
	private int [] resMusic = {R.drawable.music_off,R.drawable.music_on};
	private int [] resSound = {R.drawable.sound_off,R.drawable.sound_on};
	private GridView gv;
	private SharedPreferences sp;
	private SharedPreferences.Editor speditor;
	private AlertDialog alert;
	/**
	 * play_level is the level handed to Play. user_level is the highest unlocked level read from
	 * preferences.
	 */
	private int play_level,user_level;
	private boolean isPlayCustom;
    /**
     * CustomFile keeps its last chosen name and is sent to Play even when isPlayCustom is false.
     */
    private String CustomFile;
    /**
     * Entry 0 is the current-stage label and the rest are file names from savePath, so a dialog
     * index above 0 maps straight to a file name.
     */
    private String [] openlist;
    private AlertDialog openDialog;
    private File rootPath ;
    private File savePath ;
	private View v;
	private Animation an;
	private Resources res;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainmenu);
		v = findViewById(R.id.mainmenu);
		an = AnimationUtils.loadAnimation(this, R.anim.a_mainmenu);
		rootPath = Environment.getExternalStorageDirectory() ;
        savePath = new File(rootPath,"/Android/data/"+this.getPackageName()+"/levels");
        // If the directory still does not exist after this, savePath.list() returns null in
        // toPrePlay and the play button goes straight to the current stage.
        if(!savePath.exists()){
        	savePath.mkdirs();
        }
		res = getResources();
		sp = getSharedPreferences("gamedata", MODE_PRIVATE);
		speditor = sp.edit();
		// The defaults apply when nothing is stored yet, so a fresh install starts at level 0 with
		// sound and music off.
		isSound = sp.getBoolean("sound", false);
		isMusic = sp.getBoolean("music", false);
		user_level = sp.getInt("user_level", 0);
		gv = (GridView) findViewById(R.id.gv);
		sound = (ImageView) findViewById(R.id.sound);
		// In resSound and resMusic, index 0 is the off image and index 1 the on image, so the
		// boolean picks its drawable as 1 or 0.
		sound.setImageResource(resSound[isSound?1:0]);
		sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSound = !isSound;
				sound.setImageResource(resSound[isSound?1:0]);
				// The value is written at once so that onCreate and onActivityResult read back the
				// same value later.
				speditor.putBoolean("sound", isSound);
				speditor.commit();
			}
		});
		music = (ImageView) findViewById(R.id.music);
		music.setImageResource(resMusic[isMusic?1:0]);
		music.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isMusic = !isMusic;
				music.setImageResource(resMusic[isMusic?1:0]);
				speditor.putBoolean("music", isMusic);
				speditor.commit();
			}
		});
		myplay = (ImageView) findViewById(R.id.play);
		myplay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toPrePlay();
			}
		});
		editor = (ImageView) findViewById(R.id.editor);
		editor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainMenu.this,MapEditor.class);
				startActivity(intent);
			}
		});
		eraser = (ImageView) findViewById(R.id.eraser);
		eraser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toClearData();
			}
		});
		help = (ImageView) findViewById(R.id.help);
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent ihelp = new Intent(MainMenu.this,HowTo.class);
				startActivity(ihelp);
			}
		});
		reloadMenu();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The animation replays each time the menu becomes visible again, including on return from
		// Play, HowTo or MapEditor.
		v.startAnimation(an);
	}
	
	private void toBuyGameItem(){
		View dialog = LayoutInflater.from(this).inflate(R.layout.buy_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialog);
		builder.setTitle("Buy BombKing Item");
		builder.setCancelable(true);
		alert = builder.create();
		alert.show();
	}
	
	private void toClearData(){
		View dialog = LayoutInflater.from(this).inflate(R.layout.clear_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialog);
		builder.setTitle(R.string.clear_data);
		builder.setCancelable(false);
		alert = builder.create();
		ImageView clear_yes = (ImageView) dialog.findViewById(R.id.img_clear_yes);
		clear_yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
				// The progress reset also writes the item counts 40 and 6+1. reloadMenu then
				// redraws the grid with only level 0 unlocked.
				speditor.putInt("user_level", 0);
				speditor.putInt("bomb_num", 40);
				speditor.putInt("shield_num", 7);
				speditor.commit();
				reloadMenu();
			}
		});
		ImageView clear_no = (ImageView) dialog.findViewById(R.id.img_clear_no);
		clear_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		alert.show();
	}
	
	private void toPrePlay(){
        String [] temp = savePath.list();
        // The array is one slot longer than the file list for the label. For example, two saved
        // files give a length of 3, and a null list gives a length of 1.
        openlist = new String [temp==null? 1:temp.length+1];
        openlist [0] = res.getString(R.string.now_stage);
        if (openlist.length==1){
        	// With no saved files, the game always starts at the highest unlocked level, replacing
        	// any level picked earlier from the grid.
        	play_level = user_level;
        	isPlayCustom = false;
        	toGameView();
        }else{
        	System.arraycopy(temp, 0, openlist, 1, temp.length);
        	AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
            builder.setTitle(res.getString(R.string.editor_load_data));
            builder.setSingleChoiceItems(openlist, -1, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int index) {
                   openDialog.dismiss();
                   // Index 0 keeps play_level as it is, which reloadMenu or the last grid tap set.
                   if (index==0){
                	   isPlayCustom = false;
                	   toGameView();
                   }
                   else{
                	   isPlayCustom = true;
                	   // Only the bare file name from list() is passed, not a full path.
                	   CustomFile = openlist[index];
                	   toGameView();
                   }
                }
            });
            openDialog = builder.create();
            openDialog.show();
        }
	}
	
	/**
	 * All three character images start Play the same way and differ only in the bombking extra:
	 * fox 0, lion 1, panda 2. play_level, isPlayCustom and CustomFile are read when the image is
	 * tapped, not when the dialog is built.
	 */
	private void toGameView(){
		View dialog = LayoutInflater.from(this).inflate(R.layout.android_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialog);
		builder.setTitle(R.string.select_a_bombking);
		builder.setCancelable(true);
		alert = builder.create();
		ImageView fox = (ImageView) dialog.findViewById(R.id.dialog_img_fox);
		fox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
				Intent intent = new Intent(MainMenu.this,Play.class);
				intent.putExtra("play_level", play_level);
				intent.putExtra("bombking", 0);
				intent.putExtra("isCustom", isPlayCustom);
				intent.putExtra("CustomFile", CustomFile);
				// Request code 0 is never checked. onActivityResult refreshes the menu on any
				// return, whatever the result code.
				startActivityForResult(intent,0);
			}
		});
		ImageView lion = (ImageView) dialog.findViewById(R.id.dialog_img_lion);
		lion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
				Intent intent = new Intent(MainMenu.this,Play.class);
				intent.putExtra("play_level", play_level);
				intent.putExtra("bombking", 1);
				intent.putExtra("isCustom", isPlayCustom);
				intent.putExtra("CustomFile", CustomFile);
				startActivityForResult(intent,0);
			}
		});
		ImageView panda = (ImageView) dialog.findViewById(R.id.dialog_img_panda);
		panda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.cancel();
				Intent intent = new Intent(MainMenu.this,Play.class);
				intent.putExtra("play_level", play_level);
				intent.putExtra("bombking", 2);
				intent.putExtra("isCustom", isPlayCustom);
				intent.putExtra("CustomFile", CustomFile);
				startActivityForResult(intent,0);
			}
		});
		alert.show();
	}
	
	/**
	 * The toggles and progress are read from preferences again so that the icons and grid match
	 * whatever was stored while Play ran.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		isSound = sp.getBoolean("sound", false);
		isMusic = sp.getBoolean("music", false);
		music.setImageResource(resMusic[isMusic?1:0]);
		sound.setImageResource(resSound[isSound?1:0]);
		reloadMenu();
	} 
	
	private void reloadMenu(){
		String[] from = new String[]{"level_img","level_txt"};
		int[] to = new int[]{R.id.level_img,R.id.level_txt};
		user_level = sp.getInt("user_level", 0);
		// play_level defaults to the highest unlocked level until a tap on an unlocked level in the
		// grid changes it.
		play_level = user_level;
		HashMap<String, Object> map1;
		ArrayList<HashMap<String, Object>> item = new ArrayList<HashMap<String,Object>>();
		// Each of the 64 cells, levels 0 to 63, gets bomb_ed if its index is at most user_level
		// and bomb_yet otherwise. For example, user_level 5 unlocks cells 0 to 5.
		for (int i=0;i<=63;i++){
			if(i<=user_level){
				map1 = new HashMap<String, Object>();
				map1.put(from[0], R.drawable.bomb_ed);
				// The level number itself is stored and shown as the cell's text.
				map1.put(from[1], i);
				item.add(map1);
			}else{
				map1 = new HashMap<String, Object>();
				map1.put(from[0], R.drawable.bomb_yet);
				map1.put(from[1], i);
				item.add(map1);
			}
		}
		SimpleAdapter adapter = new SimpleAdapter(this, item, R.layout.menuitem, from, to);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only unlocked levels set play_level and open the character dialog. A tap on a
				// locked level starts nothing.
				if (position<=user_level){
					play_level = position;
					isPlayCustom = false;
					toGameView();
				}
			}
		});
		// The grid scrolls so the current level sits three cells after the first one shown. For
		// example, user_level 10 selects cell 7, and a level of 3 or lower selects cell 0.
		gv.setSelection(user_level>3?user_level-3:0);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
	}

}
