/*
 * Shows help images in one image view: each tap on the image moves to the next drawable in imgs
 * and wraps to the first after the last one, and a tap on the exit text closes the activity.
 */
package tw.telvaro.android.games.bombking;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HowTo extends Activity {

	private TextView hexit;
	private int [] imgs = {R.drawable.h1};
	private int now = 0;
	private ImageView himg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howto);
		
		himg = (ImageView) findViewById(R.id.himg);
		himg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// wrap around to the first image after the last one
				if (now == imgs.length-1){
					// Setting -1 lets the pre-increment below land on index 0. With the one entry
					// in imgs, now goes 0 to -1 to 0, so a tap shows the same image again.
					now = -1;
				}
				himg.setImageResource(imgs[++now]);
			}
		});
		
		hexit = (TextView) findViewById(R.id.hexit);
		hexit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
