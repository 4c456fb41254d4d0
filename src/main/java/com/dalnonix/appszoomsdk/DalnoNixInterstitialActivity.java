/*
 * Shows a full-screen interstitial ad built in code from a JSON string passed in the intent extra
 * "jsonObject". It picks an image by orientation, sizes it from the JSON width and height,
 * downloads it through the shared image loader or an AsyncTask, slides it in, and reports
 * "ad_show" and "ad_close" events with the intent's "tag". A 10-second countdown timer guards both
 * the image load and the click-through, and closes the activity if neither finishes in time. The
 * shared `loading` flag keeps the click, close, swipe and back handlers inactive until the
 * creative has shown, and again once a click starts. A click loads "click_url" in a hidden WebView
 * whose client turns Play Store links into store intents; action 2 launches the installed package
 * named "pkg" instead.
 */
package com.dalnonix.appszoomsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DalnoNixInterstitialActivity extends Activity {


	private RelativeLayout rootInterstitial;
	private AnimationSet onClickAnimation;
	private AnimationSet backgroundAnimation;
	private AnimationSet slideInAnimation;
	private AnimationSet loaderAnimation;
	private ImageView creativeView;
	private RelativeLayout centerBlock;
	private WebView myWebView;
	private View loaderImage;
	private RelativeLayout loaderLayout;
	/**
	 * True while the background fade or the slide-in animation runs; the back key does nothing
	 * while it is set.
	 */
	private boolean animationRunning = false;
	private JSONObject jsonObject;
	/**
	 * 2 means launch the installed app named by "pkg"; any other value loads "click_url". Defaults
	 * to 1 when the JSON has no "action".
	 */
	private int mAction;
	/**
	 * Watchdog started for the image download and restarted on each click; on expiry it stops the
	 * WebView and closes the activity.
	 */
	private CountDownTimer mCountDownTimer;
	/**
	 * Starts true, becomes false once the creative has slid in, and becomes true again when a
	 * click starts loading the click URL.
	 */
	private boolean loading = true;
	/**
	 * Passed unchanged to every trackEvent call.
	 */
	private String tag;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String jsonString = null;

		Intent intent = getIntent();

		jsonString = intent.getStringExtra("jsonObject");
		tag = intent.getStringExtra("tag");

		try {
			// finish() does not return from onCreate; with a null string, jsonObject stays null
			// and the has() call below throws NullPointerException, which the second catch
			// handles.
			if (jsonString != null)
				jsonObject = new JSONObject(jsonString);
			else
				finish();

			if (jsonObject.has("action")) {
				mAction = jsonObject.getInt("action");
			}
			else {
				mAction = 1;
			}

			// Orientation is read once here; both the layout size and the image choice follow it.
			int currentOrientation = getResources().getConfiguration().orientation;

			// Must run first: it creates creativeView, centerBlock, loaderLayout and
			// slideInAnimation, which setInterstitialData and its callbacks use.
			setMyContentView(currentOrientation);
			setInterstitialData(currentOrientation);


		} catch (JSONException e) {
			DalnoNix.Log("Error: JSON error",3);
			DalnoNix.LogException(e);
			finishInterstitial();
		} catch(NullPointerException n) {
			DalnoNix.Log("Error: JSON error",3);
			DalnoNix.LogException(n);
			finishInterstitial();
		}
	}

	/**
	 * Builds the view tree. The order of addView calls sets z-order: WebView at the bottom, then
	 * loader, credit text, and centerBlock (creative plus close button) on top.
	 */
	private void setMyContentView(final int orientation) {
		rootInterstitial = new RelativeLayout(this);
		rootInterstitial.setBackgroundColor(Color.parseColor("#2a2a32"));
		// A nonzero background resource replaces the plain color.
		if (DalnoNix.getAdBackground() != 0)
			rootInterstitial.setBackgroundResource(DalnoNix.getAdBackground());
		RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		centerBlock = new RelativeLayout(this);
		centerBlock.setLayoutParams(rootLayoutParams);

		// Must come before setCloseButton, which aligns the button to this view's id through the
		// creativeView field.
		creativeView = setCreativeView(orientation);

		onClickAnimation = prepareOnClickAnimation();
		backgroundAnimation = prepareBackgroundAnimation();

		View closeButton = setCloseButton();

		this.loaderLayout = setLoaderLayout();

		// Sized 0x0 and invisible; the WebView only follows the click URL so its client can catch
		// store redirects.
		RelativeLayout.LayoutParams layoutParamsWebview = new RelativeLayout.LayoutParams(0,0);
		myWebView = new WebView(this);
		myWebView.setLayoutParams(layoutParamsWebview);
		myWebView.setWebViewClient(new AZWebViewClient());
		myWebView.setVisibility(View.INVISIBLE);

		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);

		// Powered By
		RelativeLayout.LayoutParams poweredByParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		poweredByParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		poweredByParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		poweredByParams.setMargins(0, 0, 0, convertDpToPixel(6));

		TextView poweredBy = new TextView(this);
		poweredBy.setLayoutParams(poweredByParams);
		poweredBy.setText("Powered by Dalnonix");
		poweredBy.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
		poweredBy.setTextColor(Color.parseColor("#9a9aa0"));

		centerBlock.addView(creativeView);
		centerBlock.addView(closeButton);

		rootInterstitial.addView(myWebView);
		rootInterstitial.addView(loaderLayout);

		rootInterstitial.addView(poweredBy);
		rootInterstitial.addView(centerBlock);

		setContentView(rootInterstitial, rootLayoutParams);
		// Posting defers the spinner and fade-in until after the content view is set. loaderImage
		// exists even when its bitmap is missing, so the post always has a target.
		loaderImage.post(new Starter());	
	}

	private void setInterstitialData(final int orientation) {

		// 10 s total; ticks are ignored. Cancelled when the image arrives or a store link opens.
		mCountDownTimer = new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				myWebView.stopLoading();
				DalnoNix.Log("Error: Interstitial timeout",3);
				finishInterstitial();
			}
		}.start();

		try {


			final String imageUrl;

			// Portrait prefers "img_vert" and falls back to "img_hori"; landscape below does the
			// reverse. If neither exists, imageUrl is null and goes to DownloadImageTask, whose
			// download fails and closes the activity.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {

				if (jsonObject.has("img_vert")) {
					imageUrl = jsonObject.getJSONObject("img_vert").getString("url");
				}
				else if (jsonObject.has("img_hori")) {
					imageUrl = jsonObject.getJSONObject("img_hori").getString("url");
				}
				else {
					imageUrl = null;
				}

				// The cached loader's success callback repeats DownloadImageTask.onPostExecute:
				// slide in, cancel the timer, track the show, then unlock the handlers.
				if (DalnoNix.useCache && imageUrl != null) {
					DalnoNix.getImageLoader().DisplayImage(imageUrl, creativeView, new AZImageLoader.ImageLoaderCallbacks() {
						@Override
						public void onLoaded() {

							centerBlock.startAnimation(slideInAnimation);
							mCountDownTimer.cancel();
							DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_show", jsonObject);
							loading = false;

						}

						@Override
						public void onImageError(String url) {

							mCountDownTimer.cancel();

							// An error only closes the ad when no image is showing yet; if a
							// drawable is already set, the ad stays.
							if (creativeView.getDrawable() == null) {
								DalnoNix.Log("Error: Creativity error from ImageLoader. Url: " + imageUrl,3);
								finishInterstitial();
							}
						}
					});
				}
				else {
					new DownloadImageTask(creativeView).execute(imageUrl);
				}

			} else {

				// Mirror of the portrait branch with the preference order swapped.
				if (jsonObject.has("img_hori")) {
					imageUrl = jsonObject.getJSONObject("img_hori").getString("url");
				}
				else if (jsonObject.has("img_vert")) {
					imageUrl = jsonObject.getJSONObject("img_vert").getString("url");
				}
				else {
					imageUrl = null;
				}

				if (DalnoNix.useCache && imageUrl != null) {
					DalnoNix.getImageLoader().DisplayImage(imageUrl, creativeView, new AZImageLoader.ImageLoaderCallbacks() {
						@Override
						public void onLoaded() {

							centerBlock.startAnimation(slideInAnimation);
							mCountDownTimer.cancel();
							DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_show", jsonObject);
							loading = false;

						}

						@Override
						public void onImageError(String url) {

							mCountDownTimer.cancel();

							if (creativeView.getDrawable() == null) {
								DalnoNix.Log("Error: Creativity error from ImageLoader. Url: " + imageUrl,3);
								finishInterstitial();
							}
						}
					});
				}
				else {
					new DownloadImageTask(creativeView).execute(imageUrl);
				}
			}

		} catch (JSONException j) {

			DalnoNix.Log("Error: JSON error",3);
			DalnoNix.LogException(j);
			finishInterstitial();

		} catch (NullPointerException n) {

			DalnoNix.Log("Error: NullPointer error",3);
			DalnoNix.LogException(n);
			finishInterstitial();

		}

		creativeView.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {

				// Clicks do nothing until the creative has shown, and nothing while a
				// click-through is already loading.
				if (!loading) {

					// action 2 launches the installed app instead of opening the click url
					if (mAction != 2) {

						// Setting loading blocks further clicks and closes. The restarted timer
						// gives the click-through 10 s before the activity closes.
						loading = true;
						
						mCountDownTimer.start();

						loaderLayout.setVisibility(View.VISIBLE);
						// Raises the loader above centerBlock, which fades to 20% opacity below.
						loaderLayout.bringToFront();

						centerBlock.startAnimation(onClickAnimation);

						try {
							String url = jsonObject.getString("click_url");
							if (url.startsWith("market://")) {
								// Opened as the web view's client opens a page's store links
								new AZWebViewClient().shouldOverrideUrlLoading(myWebView, url);
							}
							else {
								myWebView.loadUrl(url);
							}
						} catch (JSONException e) {
							creativeView.bringToFront();
							DalnoNix.LogException(e);
							DalnoNix.Log("Error: JSON error",3);
							finishInterstitial();
						}
					}
					else {
						try {
							// Returns null when the package isn't installed; then nothing
							// launches, but the activity still closes below.
							Intent mIntent = getPackageManager().getLaunchIntentForPackage(jsonObject.getString("pkg"));
							if (mIntent != null) {
								try {
									mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(mIntent);
								} catch (ActivityNotFoundException err) {
									DalnoNix.Log("Cannot launch app " + jsonObject.getString("pkg"), 1);
								}
							}
						} catch (JSONException e) {
							DalnoNix.Log("Cannot launch app", 1);
						}
						
						finishInterstitial();
					}
				}
			}
		});

		// Swiping the creative drags the whole centerBlock. Dismissal follows the same loading
		// gate as the close button.
		creativeView.setOnTouchListener(new AZSwipeDismissTouchListener(
				centerBlock,
				null,
				new AZSwipeDismissTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(Object token) {
						return (!loading);
					}

					@Override
					public void onDismiss(View view, Object token) {   
						// Removes the creative before closing, so the swiped-away block does not
						// reappear during the finish.
						rootInterstitial.removeView(centerBlock);
						loaderLayout.setVisibility(View.INVISIBLE);
						DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_close", jsonObject);
						finishInterstitial();
					}
				}));

	}


	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Sizes the creative to keep the JSON aspect ratio. Portrait fills the width, with height =
	 * h*(screenWidth-2*margin)/w. Example: 1080 px wide at 480 dpi gives margin 60 px, and a
	 * 600x1000 image gets height 1000*960/600 = 1600. Landscape fills the height less the status
	 * bar, with width = w*(height-2*margin)/h. Multiplying before dividing keeps integer
	 * precision.
	 */
	private ImageView setCreativeView(final int orientation) {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		final int screenWidth = display.getWidth();
		final int screenHeight = display.getHeight();

		// Only the landscape branch uses the status-bar-adjusted height.
		final int statusBarHeight = getStatusBarHeight(this);
		final int screenHeightNoSB = screenHeight-statusBarHeight;

		ImageView creativeView = new ImageView(this);


		try {

			int margin;

			if (DalnoNix.isTablet()) {				// TABLET
				margin = convertDpToPixel(24);
			} else {								// PHONE
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					margin = convertDpToPixel(20);
				} else {
					margin = convertDpToPixel(24);
				}
			}

			RelativeLayout.LayoutParams params;

			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				int creativeHeight;
				if (jsonObject.has("img_vert")) {
					creativeHeight = jsonObject.getJSONObject("img_vert").getInt("h") * (screenWidth - margin*2) / jsonObject.getJSONObject("img_vert").getInt("w");
				}
				else {
					creativeHeight = jsonObject.getJSONObject("img_hori").getInt("h") * (screenWidth - margin*2) / jsonObject.getJSONObject("img_hori").getInt("w");
				}
				params = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,creativeHeight);

			} else {
				int creativeWidth;
				if (jsonObject.has("img_hori")) {
					creativeWidth = jsonObject.getJSONObject("img_hori").getInt("w") * (screenHeightNoSB - margin*2) / jsonObject.getJSONObject("img_hori").getInt("h");
				}
				else {
					creativeWidth = jsonObject.getJSONObject("img_vert").getInt("w") * (screenHeightNoSB - margin*2) / jsonObject.getJSONObject("img_vert").getInt("h");
				}
				params = new RelativeLayout.LayoutParams(
						creativeWidth,LayoutParams.MATCH_PARENT);
			}

			params.setMargins(margin, margin, margin, margin);

			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			creativeView.setLayoutParams(params);
			creativeView.setAdjustViewBounds(true);
			creativeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The close button's ALIGN_TOP and ALIGN_RIGHT rules refer to this id.
			creativeView.setId(7777);

		} catch (JSONException j) {

			DalnoNix.LogException(j);
			DalnoNix.Log("Error: JSON error",3);
			finishInterstitial();

		}
		// Starting one full screen height down makes the block slide up from just off the bottom
		// edge.
		slideInAnimation = prepareSlideInAnimation(screenHeight);
		return creativeView;
	}

	/**
	 * A spinner is centered in a round container: 56dp in 96dp on phones, 80dp in 124dp on
	 * tablets. A top margin of (96-56)/2 = 20dp centers it vertically. Without the asset, only the
	 * "loading" text is added.
	 */
	private RelativeLayout setLoaderLayout() {

		int loaderSizeDp = 56;
		int loaderContainerSizeDp = 96;

		if (DalnoNix.isTablet()) {				// TABLET
			loaderSizeDp = 80;
			loaderContainerSizeDp = 124;
		}
		
		
		final RelativeLayout.LayoutParams loaderImageParams = new RelativeLayout.LayoutParams(
				convertDpToPixel(loaderSizeDp), convertDpToPixel(loaderSizeDp));
		loaderImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loaderImageParams.topMargin = convertDpToPixel((loaderContainerSizeDp-loaderSizeDp)/2);

		loaderImage = new View(this);
		Bitmap loaderBitmap = AZUtilities.getBitmapFromAsset(this,"azloader.png");
		if (loaderBitmap != null) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), loaderBitmap);
			loaderImage.setBackgroundDrawable(bitmapDrawable);
			loaderImage.setLayoutParams(loaderImageParams);
		}

		RelativeLayout.LayoutParams bgLoaderParams = new RelativeLayout.LayoutParams(
				convertDpToPixel(loaderContainerSizeDp), convertDpToPixel(loaderContainerSizeDp));
		bgLoaderParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		GradientDrawable backgroundShape = new GradientDrawable();
		backgroundShape.setColor(Color.parseColor("#35353e"));
		// A radius at least half the container side turns the rectangle into a circle.
		backgroundShape.setCornerRadius(convertDpToPixel(124));
		backgroundShape.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		View bgLoader = new View(this);
		bgLoader.setLayoutParams(bgLoaderParams);
		bgLoader.setBackgroundDrawable(backgroundShape);
		bgLoader.setId(7780);

		RelativeLayout.LayoutParams loadingTextParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		loadingTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		loadingTextParams.addRule(RelativeLayout.BELOW, bgLoader.getId());
		loadingTextParams.topMargin = convertDpToPixel(4);

		TextView loadingText = new TextView(this);
		loadingText.setLayoutParams(loadingTextParams);
		loadingText.setText("loading");
		loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		loadingText.setTypeface(null, Typeface.ITALIC);
		loadingText.setTextColor(Color.parseColor("#9a9aa0"));

		RelativeLayout.LayoutParams wrapContentLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		wrapContentLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout loaderLayout = new RelativeLayout(this);
		loaderLayout.setLayoutParams(wrapContentLayout);

		if (loaderBitmap != null) {
			loaderLayout.addView(bgLoader);
			loaderLayout.addView(loaderImage);	
		}
		loaderLayout.addView(loadingText);

		loaderAnimation = prepareLoaderAnimation();

		return loaderLayout;
	}

	/**
	 * Sized 32dp on phones and 40dp on tablets. Negative top and right margins of half the size
	 * center the button on the creative's top-right corner; e.g. 96 px gives a 48 px shift.
	 * Without the asset, a white "X" on a blue circle is used instead.
	 */
	private View setCloseButton() {

		int closeButtonSizePx;

		if (DalnoNix.isTablet()) {				// TABLET
			closeButtonSizePx = convertDpToPixel(40);
		} else {
			closeButtonSizePx = convertDpToPixel(32);
		}

		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				closeButtonSizePx, closeButtonSizePx);
		params.addRule(RelativeLayout.ALIGN_TOP, creativeView.getId());
		params.addRule(RelativeLayout.ALIGN_RIGHT, creativeView.getId());
		params.setMargins(0, -(closeButtonSizePx/2), -(closeButtonSizePx/2), 0);

		Bitmap closeButtonBitmap = AZUtilities.getBitmapFromAsset(this,"azclosebutton.png");

		View closeButton;

		if (closeButtonBitmap != null) {
			ImageView mImage = new ImageView(this);
			closeButton = mImage;
			mImage.setImageBitmap(closeButtonBitmap);
			mImage.setLayoutParams(params);
			mImage.setAdjustViewBounds(true);
			mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Closing is ignored until the creative has shown or while a click-through
					// loads.
					if (!loading) {
						DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_close", jsonObject);
						finishInterstitial();
					}
				}
			});

		} else {
			TextView mTextView = new TextView(this);
			closeButton = mTextView;
			mTextView.setText("X");
			mTextView.setTextColor(Color.WHITE);
			mTextView.setTypeface(null, Typeface.BOLD);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setLayoutParams(params);
			GradientDrawable background = new GradientDrawable();
			background.setCornerRadius(100);
			background.setColor(Color.parseColor("#00BBFB"));
			mTextView.setBackgroundDrawable(background);
			mTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!loading) {
						DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_close", jsonObject);
						finishInterstitial();
					}
				}
			});
		}
		return closeButton;
	}

	/**
	 * Rotates a half turn counterclockwise about the view center each second, restarting forever
	 * at constant speed.
	 */
	private AnimationSet prepareLoaderAnimation() {
		AnimationSet  set = new AnimationSet(true);
		RotateAnimation rotate = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.RESTART);
		set.addAnimation(rotate);
		set.setInterpolator(new LinearInterpolator());
		return set;
	}

	/**
	 * Fades the whole root in over 300 ms. It hides centerBlock at start so the creative first
	 * appears when the slide-in makes it visible.
	 */
	private AnimationSet prepareBackgroundAnimation() {
		AnimationSet  set = new AnimationSet(true);
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(300);
		set.addAnimation(anim);
		set.setFillAfter(true);
		set.setAnimationListener(new Animation.AnimationListener() {  
			public void onAnimationEnd(final Animation animation) {
				animationRunning = false;
			}  
			public void onAnimationRepeat(final Animation animation) {   
			}  
			public void onAnimationStart(final Animation animation) {  
				centerBlock.setVisibility(View.INVISIBLE);
				animationRunning = true;
			}  
		}); 
		return set;
	}

	/**
	 * Slides centerBlock up over 500 ms, and fillAfter keeps it in place. At the end the loader is
	 * removed from layout with GONE, and the click handler shows it again.
	 */
	private AnimationSet prepareSlideInAnimation(final int screenHeight) {

		AnimationSet  set = new AnimationSet(true);

		TranslateAnimation anim = new TranslateAnimation(0,0,screenHeight,0);
		anim.setDuration(500);
		set.addAnimation(anim);
		set.setFillAfter(true);
		set.setAnimationListener(new Animation.AnimationListener() {  
			public void onAnimationEnd(final Animation animation) {
				animationRunning = false;
				loaderLayout.setVisibility(View.GONE);
			}  
			public void onAnimationRepeat(final Animation animation) {   
			}  
			public void onAnimationStart(final Animation animation) {  
				animationRunning = true;
				centerBlock.setVisibility(View.VISIBLE);
			}  
		}); 
		return set;
	}

	/**
	 * Dims the creative to 20% and holds it there while the click URL loads.
	 */
	private AnimationSet prepareOnClickAnimation() {
		AnimationSet  set = new AnimationSet(true);
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.2f);
		anim.setDuration(300);
		set.addAnimation(anim);
		set.setFillAfter(true);
		return set;
	}

	/**
	 * Scales by densityDpi/160 and truncates; e.g. 20dp at 480 dpi gives 60 px.
	 */
	private int convertDpToPixel(final int dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int)(dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
	}


	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Back closes only after the creative has shown and no animation runs. It is consumed
		// either way, so it never falls through to the default finish.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			if ((!animationRunning && !loading)) {
				DalnoNix.trackEvent(this, tag, "ad_close", jsonObject);
				finishInterstitial();
			}
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_HOME)
				&& (event.getRepeatCount() == 0)) {
			// Home uses the opposite condition: it closes only while loading or animating,
			// stopping any pending page load first.
			if (animationRunning || loading) {
				myWebView.stopLoading();
				DalnoNix.trackEvent(this, tag, "ad_close", jsonObject);
				finishInterstitial();
			}
		}

		return super.onKeyUp(keyCode, event);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}



	/**
	 * Looks up the platform's status bar dimension by name, and returns 0 when the resource isn't
	 * found.
	 */
	private static int getStatusBarHeight(final Activity mActivity) {
		int result = 0;
		int resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = mActivity.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private void finishInterstitial() {
		finish();
		// Called right after finish(), this suppresses the exit transition.
		overridePendingTransition(0,0);
	}

	/**
	 * Started by the post in setMyContentView.
	 */
	class Starter implements Runnable {
		public void run() {
			loaderImage.startAnimation(loaderAnimation);
			rootInterstitial.startAnimation(backgroundAnimation);
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Any failure, including a null or malformed URL or a network error, is logged and yields
		 * null. decodeStream also returns null for data it can't decode.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				DalnoNix.LogException(e);
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			// The timer is cancelled in both outcomes. A null result closes the activity at once.
			mCountDownTimer.cancel();
			if (result != null) {
				bmImage.setImageBitmap(result);
				centerBlock.startAnimation(slideInAnimation);
				DalnoNix.trackEvent(DalnoNixInterstitialActivity.this, tag, "ad_show", jsonObject);
				loading = false;
			}
			else {
				DalnoNix.Log("Error: Creativity error from AsyncTask.",3);
				finishInterstitial();
			}
		}
	}

	private class AZWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			DalnoNix.Log("URL: " + url,1);

			if (url != null && url.startsWith("http://play.google.com/store/apps/")) {
				url = url.replaceFirst("http://play.google.com/store/apps/", "market://");
			}

			if (url != null && url.startsWith("https://play.google.com/store/apps/")) {
				url = url.replaceFirst("https://play.google.com/store/apps/", "market://");
			}

			if (url != null && url.startsWith("market://")) {
				mCountDownTimer.cancel();
				try {
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException anfe) {
					url = url.replaceFirst("market://", "https://play.google.com/store/apps/");
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				finishInterstitial();
				return true;
			}
			// Other URLs load in the WebView, and the restarted timer keeps running, so a redirect
			// chain that never reaches a store link closes the ad after 10 s.
			return false;
		}
	}
}
