/*
 * Plays frame animations in an ImageView on a fixed 100 ms tick. A background thread posts a
 * message to a Handler each tick, and the Handler calls updateImage to show the current frame of
 * the current state and advance the frame index. setAnimState switches the state and restarts its
 * frames. While the activity is capturing, each shown frame is also drawn over a copy of the
 * background bitmap, JPEG-encoded and handed to the activity, and the capture button icon
 * alternates.
 */
package com.brivania.talking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvitix.altafhussain.R;

import java.io.ByteArrayOutputStream;

public class AnimationPlayer {
	public final static int ANIM_STATE_STAND				 = 0;
	public final static int ANIM_STATE_TALK				 = 1;
	public final static int ANIM_STATE_LISTEN 				 = 2;
	public final static int ANIM_STATE_IDLE				 = 3;
	public final static int ANIM_STATE_CAKE				 = 4;
	public final static int ANIM_STATE_MILK				 = 5;
	public final static int ANIM_STATE_GAS				 = 6;
	public final static int ANIM_STATE_LAUGH				 = 7;
	
	public final static int ANIM_COUNT = 8;
	
	protected static final int ANIM_UPDATE_IDENTIFIER = 0x101;
	protected static final int IMAGE_UPDATE_INTERVAL = 100;
	
	/**
	 * Frame count per animation, indexed by the ANIM_STATE constants. STAND has 0 because it
	 * reuses TALK frame 2. No count may exceed the 10 slots of drAnim's second dimension.
	 */
	private final static int[] nFrameCounts = {0, 3, 4, 3, 8, 10, 6, 8};
	private int 	nAnimCurState = ANIM_STATE_STAND;	// current animation state
	Drawable[][] drAnim = new Drawable[ANIM_COUNT][10];	// 8 animations of up to 10 frames each
	/**
	 * First frame resource of each state. Later frames are fetched by adding the frame number to
	 * this id, so each animation's frames must have consecutive resource ids.
	 */
	int[] nIds = {0, R.drawable.talk_01, R.drawable.listen_01, R.drawable.idle_02, R.drawable.cake_00006, 
			R.drawable.milk_00003, R.drawable.trim_00002, R.drawable.smile_00002};
	
	
	int 	nIndex;
	ImageView imgTarget;
	Canvas canvas;
	Bitmap bg;
	MainScreenActivity mActivity;
	
	boolean bCaptureIconFlag = false;
	// the 100 ms tick, interrupted when the activity is destroyed
	Thread thRefresh;
	
	public AnimationPlayer(MainScreenActivity context) {
		nIndex = 0;
		imgTarget =(ImageView) context.findViewById(R.id.canvas);
		bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);
		mActivity = context;
		
		//load animations
		for (int i = 0; i < ANIM_COUNT; ++i) {
			if (i == ANIM_STATE_STAND) {
				continue;
			}
			
            try {
				for (int j = 0; j< nFrameCounts[i]; ++j) {
					drAnim[i][j] = context.getResources().getDrawable(nIds[i] + j);
				}
			} catch (Exception e) {
				// If a frame fails to load, the toast shows the animation index, and that
				// animation's remaining frames stay null.
				Toast.makeText(context, "i =" + i , Toast.LENGTH_SHORT).show();
			}
		}
		
		thRefresh = new Thread(new RefreshRunner());
		thRefresh.start();
		
	}
	
	/**
	 * Restarts the new state at frame 0 and sets three extra loops for CAKE. The action type
	 * groups STAND and IDLE as 0, LISTEN and TALK as 1, and the rest as 2.
	 */
	void setAnimState(int nState) {
		nAnimCurState = nState;
		nIndex = 0;
		nCount = 3;
		if (nAnimCurState == ANIM_STATE_STAND || nAnimCurState == ANIM_STATE_IDLE) {
			nActionType = 0;
		}
		else if (nAnimCurState == ANIM_STATE_LISTEN || nAnimCurState == ANIM_STATE_TALK) {
			nActionType = 1;
		}
		else {
			nActionType = 2;
		}
	}
	
	int getActionType() {
		return nActionType;
	}
	
	int getAnimState() {
		return nAnimCurState;
	}
	
	class RefreshRunner implements Runnable{
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				Message message = new Message();
				message.what = ANIM_UPDATE_IDENTIFIER;
				myGUIUpdateHandler.sendMessage(message);
				
				try {
					Thread.sleep(IMAGE_UPDATE_INTERVAL);
				} catch (InterruptedException e) {
					// sleep clears the interrupt flag, so it is set again to let the while check
					// end the loop.
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	/**
	 * The Handler is bound to the thread that builds the player, so updateImage runs there. As a
	 * field initializer it exists before the constructor starts the refresh thread.
	 */
	Handler myGUIUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ANIM_UPDATE_IDENTIFIER:
				updateImage();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private int nCount;
	protected int nActionType = 0;
	/**
	 * Shows the current frame before advancing. TALK wraps around (0,1,2,0...), and other states
	 * stop on their last frame.
	 */
	public void updateImage() {
		
		Drawable drTemp = null;
		if (nAnimCurState == ANIM_STATE_STAND) {
			drTemp = drAnim[ANIM_STATE_TALK][2];
		}
		else {
			drTemp = drAnim[nAnimCurState][nIndex];
			
			if (nIndex != nFrameCounts[nAnimCurState] - 1) {
				++nIndex;
			}
			else {
				// reset
				if (nAnimCurState == ANIM_STATE_TALK) {
					nIndex = 0;
				}
				else if (nAnimCurState == ANIM_STATE_CAKE) {
					if (nCount != 0) {
						// CAKE (8 frames) plays 0..7, then jumps back two to replay 5,6,7 while
						// nCount lasts: with nCount 3, that is three replays before it holds on
						// frame 7.
						nIndex -= 2;
						--nCount;
					}
				}
			}
		}
		
		imgTarget.setImageDrawable(drTemp);
		//generate frame for talking
		if (mActivity.isCapturing()) {
			// The copy must be mutable for the Canvas to draw on it. The frame is drawn with the
			// bounds the drawable already has.
			Bitmap originBitmap = bg.copy(Bitmap.Config.ARGB_8888, true);
			canvas = new Canvas(originBitmap);
			drTemp.draw(canvas);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			originBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			//save current screen
			originBitmap.recycle();
			mActivity.setFrameBuf(outputStream.toByteArray());
			// Alternating each tick makes the record icon switch every 100 ms while capturing.
			bCaptureIconFlag = !bCaptureIconFlag;
			if (bCaptureIconFlag) {
				mActivity.btnCapture.setImageResource(R.drawable.rec1);
			}
			else {
				mActivity.btnCapture.setImageResource(R.drawable.rec2);
			}
		}
	}
}
