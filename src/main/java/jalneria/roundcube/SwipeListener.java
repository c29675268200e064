package jalneria.roundcube;

import android.view.View;

/**
 * The four swipe directions on one view; implementers must handle all four.
 */
interface SwipeListener {
    void onBottomToTopSwipe(View v);
    void onLeftToRightSwipe(View v);
    void onRightToLeftSwipe(View v);
    void onTopToBottomSwipe(View v);
}
