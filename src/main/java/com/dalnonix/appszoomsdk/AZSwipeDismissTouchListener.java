package com.dalnonix.appszoomsdk;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The Class AZSwipeDismissTouchListener: moves a view with a sideways drag and dismisses it when the drag
 * goes past a third of its width. A tap is left to the view's click listener.
 */
class AZSwipeDismissTouchListener implements View.OnTouchListener {

	/** The callbacks of a swipe. */
	interface DismissCallbacks {

		/**
		 * Can dismiss.
		 *
		 * @param token the token
		 * @return true if the view may be dismissed now
		 */
		boolean canDismiss(Object token);

		/**
		 * On dismiss, once the view has slid out.
		 *
		 * @param view the view
		 * @param token the token
		 */
		void onDismiss(View view, Object token);
	}

	/** The view to move. */
	private final View mView;

	/** The token handed to the callbacks. */
	private final Object mToken;

	/** The callbacks. */
	private final DismissCallbacks mCallbacks;

	/** The distance a touch moves before it is a drag. */
	private final int mSlop;

	/** The animation time. */
	private final long mAnimationTime;

	/** The x where the touch went down. */
	private float mDownX;

	/** The swiping. */
	private boolean mSwiping;

	/**
	 * Constructor
	 *
	 * @param view the view to move
	 * @param token the token
	 * @param callbacks the callbacks
	 */
	AZSwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
		mView = view;
		mToken = token;
		mCallbacks = callbacks;
		mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
		mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Worked out before the switch. On ACTION_DOWN it uses the old mDownX, and the result is
		// not used.
		float deltaX = event.getRawX() - mDownX;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getRawX();
			mSwiping = false;
			// Returning false on down leaves the touch to the view, so a tap can still become a
			// click.
			return false;
		case MotionEvent.ACTION_MOVE:
			// A drag begins only past the touch slop and only if canDismiss allows it. After that
			// it isn't checked again in the same gesture.
			if (!mSwiping && Math.abs(deltaX) > mSlop && mCallbacks.canDismiss(mToken)) {
				mSwiping = true;
				// The view's own handling of the touch ends here, so no click follows the drag
				MotionEvent cancelEvent = MotionEvent.obtain(event);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
				v.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}
			if (mSwiping) {
				mView.setTranslationX(deltaX);
				// Alpha falls from 1 at rest to 0 at a full width: width 300 with dx 150 gives
				// 0.5. max(1, width) avoids dividing by zero before layout.
				mView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / Math.max(1, mView.getWidth())));
			}
			return mSwiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mSwiping) {
				return false;
			}
			mSwiping = false;
			// A drag past a third of the width dismisses, and the division is in ints: width 300
			// needs more than 100 px. A cancel always springs back.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > mView.getWidth() / 3) {
				mView.animate().translationX(Math.signum(deltaX) * mView.getWidth()).alpha(0).setDuration(mAnimationTime)
						.withEndAction(new Runnable() {
							public void run() {
								// The dismiss is reported only after the slide-out animation has
								// ended.
								mCallbacks.onDismiss(mView, mToken);
							}
						});
			} else {
				mView.animate().translationX(0).alpha(1).setDuration(mAnimationTime);
			}
			return true;
		default:
			return false;
		}
	}
}
