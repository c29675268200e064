/*
 * Decides when to ask the user to rate the app and shows that prompt. maybeShowRatePrompt counts
 * launches in the "apprater" preferences and records the first-launch time. Once both thresholds
 * are met it builds the dialog with showRateDialog, passing its own editor so the dialog's buttons
 * can later reset the counters or set the never-again flag. openPlayStore is shared with the about
 * dialog and shows a toast when no app can open the market URI.
 */
package jalneria.roundcube;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This class manages the rate prompt dialog
 */
class AppRater {

    /**
     * Rate the app if required conditions are met
     * @param activity The calling activity. This also invokes the Rate It dialog.
     */
    static void maybeShowRatePrompt(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once "dontshowagain" is set, counting stops and the prompt never appears again.
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        // The count rises on every call, so the threshold counts launches only if this is called
        // once per launch.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // The first-launch time is written only once; the local variable still holds 0 for the
        // rest of this call.
        if (date_firstLaunch == 0) {
            editor.putLong("date_firstlaunch", System.currentTimeMillis());
        }

        // Wait at least 8 days and 20 launches before prompting
        if (launch_count >= 20 && (System.currentTimeMillis() >= date_firstLaunch + (24 * 60 * 60 * 1000 * 8))) {
            // The 8-day span is 24 × 60 × 60 × 1000 × 8 = 691,200,000 ms, which fits in an int. A
            // 20th launch on day 5 does not prompt, but a 21st launch on day 9 does.
            showRateDialog(activity, editor);
        }

        // apply runs after showRateDialog returns, because the dialog only shows here and its
        // buttons write later; it saves this call's count and first-launch time asynchronously.
        editor.apply();
    }

    /**
     * Launch the Google Play store.
     * That way the user can rate the app
     */
    static void openPlayStore(Activity activity) {
        try {
            // The market: scheme needs a store app to handle it; without one startActivity throws
            // and the catch shows an error toast.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + activity.getPackageName())));
        } catch (Exception ex) {
            RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.ERROR, activity.getString(R.string.no_google_play));
        }
    }

    /**
     * Shows the Rate Dialog
     *
     * @param editor SharedPreferences editor
     */
    @SuppressWarnings("deprecation")
    private static void showRateDialog(final Activity activity, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(activity.getString(R.string.app_rate));

        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topLayout = new LinearLayout(activity);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        float dipRatio = activity.getResources().getDisplayMetrics().density;


        ImageView iv = new ImageView(activity);
        int padding = (int) (5.0f * dipRatio);
        iv.setPadding(padding, padding, padding, padding);
        iv.setImageResource(R.drawable.ic_launcher);
        topLayout.addView(iv);

        TextView tv = new TextView(activity);
        tv.setText(activity.getString(R.string.rate_text1) + " '" + activity.getString(R.string.app_name) + "' " + activity.getString(R.string.rate_text2));
        tv.setPadding(padding, padding, padding, padding);
        topLayout.addView(tv);

        ll.addView(topLayout);

        Button rateButton = new Button(activity);
        rateButton.setText(activity.getString(R.string.rate_rate));
        rateButton.setBackgroundResource(R.drawable.button);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(padding, padding, padding, padding);
        rateButton.setLayoutParams(layoutParams);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                openPlayStore(activity);
                dialog.dismiss();
            }
        });
        ll.addView(rateButton);

        Button remindLaterButton = new Button(activity);
        remindLaterButton.setText(activity.getString(R.string.rate_remind));
        remindLaterButton.setLayoutParams(layoutParams);
        remindLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remind-later restarts both thresholds, setting the count to 0 and measuring the
                // 8 days from now. commit writes synchronously through the same editor handed over
                // by maybeShowRatePrompt.
                if (editor != null) {
                    editor.putLong("launch_count", 0);
                    editor.putLong("date_firstlaunch", System.currentTimeMillis());
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(remindLaterButton);

        Button noRemindButton = new Button(activity);
        noRemindButton.setText(activity.getString(R.string.rate_noremind));
        noRemindButton.setLayoutParams(layoutParams);
        noRemindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the flag that makes maybeShowRatePrompt return at once on every later
                // launch.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        ll.addView(noRemindButton);

        dialog.setContentView(ll);
        dialog.show();
    }
}
