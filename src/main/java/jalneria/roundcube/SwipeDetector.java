/*
 * Turns a touch sequence on a view into either a four-direction swipe or a click. onTouch records
 * time and position at ACTION_DOWN. At ACTION_UP it checks movement along the dominant axis
 * against distance and speed thresholds taken from ViewConfiguration. Passing both calls the
 * matching SwipeListener callback; failing either calls performClick.
 */
package jalneria.roundcube;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * This class is used to detect swipe gestures on a particular view
 * and dispatch events to the activity
 */
class SwipeDetector implements View.OnTouchListener {
    private final SwipeListener listener;
    private final float minSwipeDistance;
    private final int minFlingVelocity;
    private long downTime;
    private float downX;
    private float downY;

    SwipeDetector(Context context, SwipeListener swipeListener) {
        listener = swipeListener;
        ViewConfiguration config = ViewConfiguration.get(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Minimum travel in pixels is the already scaled paging touch slop, multiplied again by
        // density.
        minSwipeDistance = config.getScaledPagingTouchSlop() * metrics.density;
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    private void onRightToLeftSwipe(View view) {
        RoundcubeSupport.logDebug("ActivitySwipeDetector.RightToLeftSwipe!");
        listener.onRightToLeftSwipe(view);
    }

    private void onLeftToRightSwipe(View view) {
        RoundcubeSupport.logDebug("ActivitySwipeDetector.LeftToRightSwipe!");
        listener.onLeftToRightSwipe(view);
    }

    private void onTopToBottomSwipe(View view) {
        RoundcubeSupport.logDebug("ActivitySwipeDetector.onTopToBottomSwipe!");
        listener.onTopToBottomSwipe(view);
    }

    private void onBottomToTopSwipe(View view) {
        RoundcubeSupport.logDebug("ActivitySwipeDetector.onBottomToTopSwipe!");
        listener.onBottomToTopSwipe(view);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // Returning true for ACTION_DOWN makes Android deliver the later ACTION_UP to this
            // listener.
            case MotionEvent.ACTION_DOWN: {
                downTime = System.currentTimeMillis();
                downX = event.getX();
                downY = event.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {
                long timeDelta = System.currentTimeMillis() - downTime;
                float upX = event.getX();
                float upY = event.getY();

                // Deltas are down minus up, so a negative deltaX means the finger moved right and
                // a negative deltaY means it moved down.
                float deltaX = downX - upX;
                float deltaXAbs = Math.abs(deltaX);
                float deltaY = downY - upY;
                float deltaYAbs = Math.abs(deltaY);
                // Equal horizontal and vertical movement goes to the vertical branch.
                if (deltaXAbs > deltaYAbs) {
                    // The speed test needs travel above minFlingVelocity pixels per second over
                    // the gesture time, using integer division; e.g. 250 ms at 100 px/s needs more
                    // than 25 px.
                    if ((deltaXAbs > minSwipeDistance) && (deltaXAbs > ((timeDelta * minFlingVelocity) / 1000))) {
                        if (deltaX < 0) {
                            onLeftToRightSwipe(view);
                            return true;
                        }
                        if (deltaX > 0) {
                            onRightToLeftSwipe(view);
                            return true;
                        }
                    } else { // Not a swipe - process it as click
                        return view.performClick();
                    }
                } else {
                    if ((deltaYAbs > minSwipeDistance) && (deltaYAbs > ((timeDelta * minFlingVelocity) / 1000))) {
                        if (deltaY < 0) {
                            onTopToBottomSwipe(view);
                            return true;
                        }
                        if (deltaY > 0) {
                            onBottomToTopSwipe(view);
                            return true;
                        }
                    } else { // Not a swipe - process it as click
                        return view.performClick();
                    }
                }
            }
        }
        // Moves, cancels and other actions are not consumed.
        return false;
    }
}
