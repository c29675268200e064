package jalneria.roundcube;

import android.view.View;

/**
 * Four click kinds on one view; implementers must handle all four.
 */
interface ViewClickHandler {
    void onPrimaryClick(View v);
    void onSecondaryClick(View v);
    void onTertiaryClick(View v);
    void onQuaternaryClick(View v);
}
