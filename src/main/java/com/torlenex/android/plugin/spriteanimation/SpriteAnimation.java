/*
 * Shows a looping sprite animation in an overlay window over the activity that UnityPlayer reports
 * as current, using frames decoded from the app's assets. Callers queue bitmaps with SetImage, set
 * size, padding and gravity through the setters, then call Start. Start builds an ImageView inside
 * a LinearLayout on the UI thread, adds that layout to the window manager, and starts a Timer
 * whose task moves to the next frame. All state is static and is shared by the calling thread, the
 * Timer thread and the UI thread. The padding, gravity and image setters clear the two
 * isInitialized flags so that the next Start rebuilds the view, and Stop cancels the timer, goes
 * back to the first frame and removes the window.
 */
package com.torlenex.android.plugin.spriteanimation;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Apart from onDestroy, every member is static, so one frame list, one view and one timer exist
 * per process.
 */
public class SpriteAnimation extends Activity {


	private static Activity						activity			= null;				//	unityからコンテキストを取得
	private static Timer						timer				= null;				//	アニメーション時間の間隔を定義
	private static ImageView					imageView			= null;				//	実際にimageを表示するView
	private static LinearLayout					layout				= null;				//	imageViewを格納しているLayout
	/**
	 * Frames in display order. ChangeBitmap reads this list on the Timer thread, so every method
	 * that changes or replaces it is synchronized on the class.
	 */
	private static List<Bitmap>					imageList			= new ArrayList<>();	//	スプライトアニメーションを発生させるイメージのリスト
	/**
	 * Index into imageList of the frame on screen. The timer advances it and Stop sets it back to
	 * 0.
	 */
	private static int							currentIndex		= 0;				//	表示しているイメージのインデックス
	private static WindowManager				winMng				= null;
	/**
	 * Target frame size in pixels. If both are 0, frames keep their decoded size; if only one is
	 * 0, that side is taken from the first image.
	 */
	private static int							imageWidth			= 0;
	private static int							imageHeight			= 0;
	/**
	 * Used both as the delay before the first frame change and as the period. It is read only when
	 * the timer is created, so a new value applies from the next Start.
	 */
	private static long							animeIntervalMiliSec= 1000;				//	アニメーション間隔
	private static int							paddingLeft			= 0;
	private static int							paddingTop			= 0;
	private static int							paddingRight		= 0;
	private static int							paddingBottom		= 0;
	private static int							gravitySetting		= 0;				//  GravityのFlagをbitで管理
	private static boolean						isInitializedImageView	= false;			//	このアプリケーション上で、ImageViewの初期化が行われたか
	private static boolean						isInitializedLayout		= false;			//  このアプリケーション上で、Layoutの初期化が行われたか
	/**
	 * Guards Start and Stop, so a second Start without a Stop creates no second timer.
	 */
	private static boolean						isAnimating				= false;			//	現在アニメーション中であるか
	
	//	画像を切り替える処理
	private static synchronized void ChangeBitmap () {
		//	イメージが1枚もない場合は処理を行わない
		if (imageList.size () == 0) return;
		
		//	最後の画像まで行ったら最初に戻る
		currentIndex ++;
		// Called on the Timer thread. The index wraps after the last image, so with 3 images it
		// goes 0, 1, 2, 0. The frame is taken here, under the lock that the methods changing the
		// list hold, and the view itself is only touched on the UI thread.
		if (currentIndex >= imageList.size ()) currentIndex = 0;
		final Bitmap bitmap = imageList.get (currentIndex);
		
		GetActivity ().runOnUiThread (new Runnable () {
			@Override
			public void run () {
				//	画像を差し替える
				// A Start with no frames builds no view, yet its timer runs once frames are added.
				if (imageView == null) return;
				imageView.setImageBitmap (bitmap);
				imageView.invalidate ();
			}
		});
	}
	
	//	画像を削除する
	public static synchronized void ClearImage () {
		// Removes frames only. The view keeps its current bitmap and the timer keeps running, with
		// ChangeBitmap returning early until frames are added again.
		imageList.clear ();
	}

	//	一定時間ごとにイベントを発生させる
	private static void CreateTimerTask () {
		//	画像切り替え処理のイベント発行
		TimerTask timerTask = new TimerTask () {
			@Override
			public void run () {
				ChangeBitmap ();
			}
		};
		
		// A new Timer is made for each Start because a cancelled java.util.Timer cannot be
		// scheduled again.
		timer = new Timer ();
		// At fixed rate, late ticks are run back to back to catch up; with 1000 ms, the frame
		// changes 1 s, 2 s and 3 s after Start.
		timer.scheduleAtFixedRate (timerTask, animeIntervalMiliSec, animeIntervalMiliSec);
	}
	
	//	画像表示用Windowの作成
	private static void CreateWindow () {
		// The manager is kept in winMng, and Stop and onDestroy read a non-null value as meaning
		// the layout is on screen.
		winMng = (WindowManager) GetActivity ().getSystemService (Context.WINDOW_SERVICE);
		// The window fills the screen, takes no touches or focus, so input stays with the windows
		// beneath, and is translucent so that only the frame pixels show.
		winMng.addView (
				layout,
				new WindowManager.LayoutParams (
						WindowManager.LayoutParams.MATCH_PARENT, 
						WindowManager.LayoutParams.MATCH_PARENT, 
						WindowManager.LayoutParams.TYPE_TOAST,
						WindowManager.LayoutParams.FLAG_FULLSCREEN | 
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | 
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT));
	}

	//	Unityからアクティビティを取得
	private static Activity GetActivity () {
		// Cached on first use, so a later change of the current activity is not picked up.
		if (activity == null) activity = UnityPlayer.currentActivity;
		return activity;
	}
	
	//	ImageViewを初期化
	private static boolean InitializeImageView () {
		//	イメージが1枚もない場合は、処理を行わない
		if (imageList.size () == 0) return false;
		
		//	もしすでに設定が終えられていたら、処理をしない
		if (isInitializedImageView) return true;
		
		// A new view is made on each rebuild, showing the frame at currentIndex with the current
		// padding and a fully transparent background.
		imageView = new ImageView (GetActivity ());
		
		imageView.setImageBitmap (imageList.get (currentIndex));
		imageView.setLayoutParams (new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		imageView.setPadding (paddingLeft, paddingTop, paddingRight, paddingBottom);
		imageView.setBackgroundColor (Color.argb (0, 0, 0, 0));
		
		isInitializedImageView = true;
		return true;
	}
	
	//	Layoutを初期化
	private static void InitializeLayout () {
		//	すでに初期化されている場合は、処理をしない
		if (isInitializedLayout) return;
		
		// The layout wraps its content inside a full-screen window, and the gravity flags, when
		// set, place the ImageView within that window.
		layout = new LinearLayout (GetActivity ());
		layout.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.setOrientation (LinearLayout.HORIZONTAL);
		
		//	Gravityがセットされている場合は、それを設定する
		if (gravitySetting != 0) layout.setGravity (gravitySetting);
		layout.setBackgroundColor (Color.argb (0, 0, 0, 0));
		layout.setSystemUiVisibility (
			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
			View.SYSTEM_UI_FLAG_FULLSCREEN |
			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		);
		
		// Must run after InitializeImageView, because it adds whatever view imageView holds at
		// that moment.
		layout.addView (imageView);
		isInitializedLayout = true;
	}
	
	//	Layoutの位置設定をリセットする
	public static void ResetGravity () {
		// Clearing both flags makes the next Start rebuild the view and layout with no gravity. A
		// window already on screen keeps its placement.
		gravitySetting = 0;
		isInitializedImageView = false;
		isInitializedLayout = false;
	}
	
	//	画像のリサイズ
	public static synchronized void ResizeImage () {
		// Returns when there is no target size or no frames. Every frame gets the scale that maps
		// the first image to the target. For example, a 64x32 first image with a target width of
		// 128 and height 0 gives a height of 32 and a scale of 2.0 by 1.0.
		if (imageWidth == 0  &&  imageHeight == 0) return;
		if (imageList.size () == 0) return;
		
		Matrix matrix = new Matrix ();
		List<Bitmap> templist = new ArrayList<Bitmap> ();
		
		if (imageWidth  == 0) imageWidth  = imageList.get (0).getWidth ();
		if (imageHeight == 0) imageHeight = imageList.get (0).getHeight ();
		matrix.postScale ((float)imageWidth  / (float)imageList.get (0).getWidth (), 
						  (float)imageHeight / (float)imageList.get (0).getHeight ());
		
		for (Bitmap image : imageList) {
			templist.add (Bitmap.createBitmap (image, 0, 0, image.getWidth(), image.getHeight(), matrix, true));
		}
		
		// The list is swapped whole while the class lock is held, so ChangeBitmap never sees a
		// partly built list.
		imageList = templist;
		isInitializedImageView = false;
		isInitializedLayout = false;
	}
	
	//	アニメーション間隔の設定
	public static void SetAnimeIntervalMiliSec (long _animeIntervalMiliSec) {
		animeIntervalMiliSec = _animeIntervalMiliSec;
	}
	
	//	Layoutの位置設定
	public static void SetGravity (String param) {
		// Flags are OR'd, so repeated calls add up until ResetGravity. An unmatched string adds
		// nothing but still forces a rebuild of the view and the layout.
		if (param.equals ("LEFT")) gravitySetting = gravitySetting | Gravity.LEFT;
		if (param.equals ("TOP")) gravitySetting = gravitySetting | Gravity.TOP;
		if (param.equals ("RIGHT")) gravitySetting = gravitySetting | Gravity.RIGHT;
		if (param.equals ("BOTTOM")) gravitySetting = gravitySetting | Gravity.BOTTOM;
		if (param.equals ("CENTER")) gravitySetting = gravitySetting | Gravity.CENTER;
		if (param.equals ("START")) gravitySetting = gravitySetting | Gravity.START;
		if (param.equals ("END")) gravitySetting = gravitySetting | Gravity.END;
		
		isInitializedImageView = false;
		isInitializedLayout = false;
	}

	//	画像を追加する
	public static synchronized void SetImage (String imgName) {
		// If the asset cannot be opened, the exception text is shown in a toast and nothing is
		// added.
		AssetManager as = GetActivity ().getAssets ();
		BufferedInputStream buf = null;
		
		try {
			buf = new BufferedInputStream (as.open (imgName));
			Bitmap bitmap = BitmapFactory.decodeStream (buf);
			
			//	画像サイズが指定されている場合は、それに合わせてリサイズする
			if (imageWidth == 0  &&  imageHeight == 0) {
				imageList.add (bitmap);
			} else {
				// A zero dimension is filled from the first image, which is this one while the list
				// is empty. Each new bitmap is then scaled to exactly that size, so a 50x50 image
				// with a target of 100x80 gets a scale of 2.0 by 1.6.
				Bitmap first = imageList.isEmpty () ? bitmap : imageList.get (0);
				if (imageWidth  == 0) imageWidth  = first.getWidth ();
				if (imageHeight == 0) imageHeight = first.getHeight ();
				Matrix matrix = new Matrix ();
				matrix.postScale ((float)imageWidth  / (float)bitmap.getWidth (), 
								  (float)imageHeight / (float)bitmap.getHeight ());
				imageList.add (Bitmap.createBitmap (bitmap, 0, 0,  bitmap.getWidth(), bitmap.getHeight(), matrix, true));
			}
			
			isInitializedImageView = false;
			isInitializedLayout = false;
		} catch (IOException e) {
			SpriteAnimation.ShowToast (e.toString());
		} finally {
			try {
				//	アセットを開けなかった場合はストリームがない
				if (buf != null) buf.close ();
			} catch (Exception e) {
				SpriteAnimation.ShowToast (e.toString());
			}
		}
	}

	//	画像の高さを設定する
	public static void SetImageHeight (int _imageHeight) {
		// Affects only images added later or the next ResizeImage. Frames already in the list stay
		// as they are, and the view is not marked for rebuild.
		imageHeight = _imageHeight;
	}
	
	//	画像の幅を設定する
	public static void SetImageWidth (int _imageWidth) {
		imageWidth = _imageWidth;
	}
	
	//	ImageViewのPaddingを設定
	public static void SetPaddingBottom (int _paddingBottom) {
		paddingBottom = _paddingBottom;
		// Padding shows when the ImageView and the layout holding it are rebuilt on the next Start.
		isInitializedImageView = false;
		isInitializedLayout = false;
	}
	
	public static void SetPaddingLeft (int _paddingLeft) {
		paddingLeft = _paddingLeft;
		isInitializedImageView = false;
		isInitializedLayout = false;
	}
	
	public static void SetPaddingRight (int _paddingRight) {
		paddingRight = _paddingRight;
		isInitializedImageView = false;
		isInitializedLayout = false;
	}
	
	public static void SetPaddingTop (int _paddingTop) {
		paddingTop = _paddingTop;
		isInitializedImageView = false;
		isInitializedLayout = false;
	}
	
	//	Toastを表示
	private static void ShowToast (final String ShowText) {
		// Toasts must be shown from the UI thread, so the message is posted there.
		GetActivity ().runOnUiThread (new Runnable () {
			@Override
			public void run () {
				Toast.makeText (GetActivity (), ShowText, Toast.LENGTH_SHORT).show ();
			}
		});
	}

	//	アニメーション開始
	public static void Start () {
		if (isAnimating == false) {
			isAnimating = true;
			
			// The view is built on the UI thread, while the timer is created straight away on the
			// calling thread. Its first tick comes after one interval, and ChangeBitmap skips
			// drawing until a view exists.
			GetActivity ().runOnUiThread (new Runnable () {
				@Override
				public void run () {
					// With no frames, nothing is shown. The flags stay true after Stop, so a later
					// Start with no setter calls in between adds the same layout again.
					if (InitializeImageView ()) {
						InitializeLayout ();
						CreateWindow ();
					}
				}
			});
			
			CreateTimerTask ();
		}
	}

	//	アニメーション終了
	public static void Stop () {
		if (isAnimating) {
			// Resetting the index makes the next Start begin from the first frame, which the UI
			// task also puts back on the view.
			currentIndex = 0;
			
			GetActivity ().runOnUiThread (new Runnable () {
				@Override
				public void run () {
					if (imageView != null) {
						if (imageList.size () > 0) {
							imageView.setImageBitmap (imageList.get (currentIndex));
						}
					}
					// The window is removed only if CreateWindow ran, which a non-null winMng
					// shows.
					if (winMng != null) {
						((WindowManager)GetActivity ()
							.getApplicationContext ()
							.getSystemService (Context.WINDOW_SERVICE))
							.removeView (layout);
						winMng = null;
					}
				}
			});
			
			// Cancelling and clearing the timer lets the next Start create a fresh one.
			if (timer != null) {
				timer.cancel ();
				timer = null;
			}
			
			isAnimating = false;
		}
	}
	
	@Override
	protected void onDestroy () {
		// Removes the overlay if it is still showing when this activity is destroyed.
		if (winMng != null) {
			winMng.removeView (layout);
			winMng = null;
		}
		super.onDestroy ();
	}
}
