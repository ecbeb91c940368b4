/*
 * Drives a tap-to-listen song recognition screen around the SoundRecognizer singleton. mStatus is
 * the shared state: the action view toggles it between scanning and stopped, and updateUI redraws
 * the prompt text and rotating rings from it. Results arrive as local broadcasts; a success stores
 * the track and shows it, a failure stops scanning. Tapping the result area then opens
 * StarMainPageActivity with the track's artist name. Pausing cancels recognition, and destruction
 * also unregisters the receiver.
 */
package com.elvevik.star;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.elvevik.fenvolin.util.SoundRecognizer;
import com.fenvolin.star.R;
import com.brirebex.musicclient.DoresoMusicTrack;

public class VoiceActivity extends BaseActivity implements View.OnClickListener {
	public static final String ACTION_RECORD_SUCCESS = "action_record_SUCCESS";
	public static final String ACTION_RECORD_FAIL = "action_record_fail";

	private static final int STATUS_SCANNING = 0;
	private static final int STATUS_STOP = 1;

	private int mStatus = STATUS_STOP;
	private DoresoMusicTrack mCurrentDoresoMusicTrack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature is only allowed before setContentView, so this order must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice);

		findViewById(R.id.action).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.infotv).setOnClickListener(this);
		findViewById(R.id.root).setOnClickListener(this);
		findViewById(R.id.musicname).setOnClickListener(this);

		registerBroadcast();
	}

	private void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_RECORD_SUCCESS);
		intentFilter.addAction(ACTION_RECORD_FAIL);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered here and unregistered in onDestroy, so both result actions reach
		// mRecordBroadcast only while the activity exists.
		getLocalBroadcastManager().registerReceiver(mRecordBroadcast,
				intentFilter);
	}

	private void onAction() {
		if (mStatus == STATUS_STOP) {
			startRecord();
		} else if (mStatus == STATUS_SCANNING) {
			cancelRecord();
		}
		updateUI();
	}

	@Override
	protected void onPause() {
		super.onPause();
		cancelRecord();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getLocalBroadcastManager().unregisterReceiver(mRecordBroadcast);
		stopRecord();
	}

	private void startRecord() {
		try {
			// The state is set before the call and rolled back if starting throws, so a failed
			// start leaves the screen stopped.
			mStatus = STATUS_SCANNING;
			SoundRecognizer.getInstance().startRecognize();
		} catch (Exception e) {
			mStatus = STATUS_STOP;
		}
		updateUI();
	}

	private void cancelRecord() {
		try {
			// Exceptions from cancelling are ignored; the state and stored track are cleared
			// either way, so a later tap on the result area opens nothing.
			mStatus = STATUS_STOP;
			SoundRecognizer.getInstance().cancelRecognize();
		} catch (Exception e) {

		}
		mCurrentDoresoMusicTrack = null;
		updateUI();
	}

	private void stopRecord() {
		try {
			mStatus = STATUS_STOP;
			SoundRecognizer.getInstance().cancelRecognize();
		} catch (Exception e) {

		}
		mCurrentDoresoMusicTrack = null;
		updateUI();
	}

	private void switchStarMainPage() {

		// Does nothing until a success broadcast has stored a track.
		if (mCurrentDoresoMusicTrack != null) {
			Intent intent = new Intent(VoiceActivity.this,
					StarMainPageActivity.class);
			intent.putExtra("starName", mCurrentDoresoMusicTrack.getArtistName());
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action:
			onAction();
			break;
		case R.id.back:
			finish();
			break;
		case R.id.root:
		case R.id.infotv:
		case R.id.musicname:
			switchStarMainPage();
			break;
		default:
			break;
		}
	}

	private void updateUI() {
		if ( isFinishing()) {
			return ;
		}
		TextView infoTV = (TextView) findViewById(R.id.infotv);
		infoTV.setText(mStatus == STATUS_SCANNING ? "搜索中……" : "轻触开始");

		View out = findViewById(R.id.out);
		View out1 = findViewById(R.id.out1);
		View action = findViewById(R.id.action);

		out.clearAnimation();
		out1.clearAnimation();
		action.clearAnimation();

		// Each call first clears all three animations, so scanning restarts them from the
		// beginning and stopping leaves every ring still; the stopped state also empties and hides
		// the artist line.
		if (mStatus == STATUS_SCANNING) {
			Animation rotateAnim = AnimationUtils.loadAnimation(this,
					R.anim.rotate);
			out.startAnimation(rotateAnim);

			rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_1);
			out1.startAnimation(rotateAnim);

			rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_1);
			action.startAnimation(rotateAnim);

		} else {
			TextView musicTV = (TextView) findViewById(R.id.musicname);
			musicTV.setText("");
			musicTV.setVisibility(View.GONE);
		}

	}

	private RecordBroadcastReceiver mRecordBroadcast = new RecordBroadcastReceiver();

	private class RecordBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// With this filter, any action other than the fail action is the success action.
			if (ACTION_RECORD_FAIL.equals(intent.getAction())) {
				onRecordFail();
			} else {
				onRecordSuccess(intent);
			}
		}
	}

	private void onRecordFail() {
		// The no-result toast appears only if scanning was still running, so a failure after a
		// cancel stays silent.
		if (mStatus == STATUS_SCANNING) {
			Toast.makeText(this, "未检测到结果", Toast.LENGTH_SHORT).show();
		}
		mStatus = STATUS_STOP;
		cancelRecord();
		updateUI();
	}

	private void onRecordSuccess(Intent intent) {
		// A missing "data" track is ignored. mStatus stays scanning and only the outer ring stops;
		// the info line shows the track name and the music line the artist.
		DoresoMusicTrack track = intent.getParcelableExtra("data");
		if (track != null) {
			mCurrentDoresoMusicTrack = track;

			TextView starNameTV = (TextView) findViewById(R.id.infotv);

			TextView musicNameTV = (TextView) findViewById(R.id.musicname);

			musicNameTV.setVisibility(View.VISIBLE);

			starNameTV.setText(track.getName());
			musicNameTV.setText(track.getArtistName());

			View out = findViewById(R.id.out);
			out.clearAnimation();
		}
	}
}
