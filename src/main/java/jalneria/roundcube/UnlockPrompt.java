/*
 * Shows an unlock dialog once at least three days have passed since the stored launch date, and
 * records the date again each time it is built. checkUnlockPrompt only stores the current time on
 * the first run, so the dialog first appears on a later launch. The dialog's buttons start the
 * payment flow in the activity, either the normal way or the manual way, and then close the
 * dialog. Which text and buttons it shows depends on the notifyEnabled flag.
 */
package jalneria.roundcube;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class UnlockPrompt {

    static void checkUnlockPrompt (final roundcubeActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("roundcube", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A value of 0 means no launch date has been saved yet.
        Long launchDate = prefs.getLong("launch_date", 0L);
        if (launchDate == 0) {
            editor.putLong("launch_date", System.currentTimeMillis());
            editor.apply();
        }
        if (launchDate != 0) {
            // 3 * 24 * 3600 is 259200 as an int, and multiplying by 1000L makes it a long:
            // 259,200,000 ms, which is three days.
            if (System.currentTimeMillis() >= launchDate + 3 * 24 * 3600 * 1000L) showUnlockDialog(activity, editor);
        }
    }

    static void showUnlockDialog (final roundcubeActivity activity, SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(activity.getString(R.string.unlock_app));
        LinearLayout l1 = new LinearLayout(activity);
        l1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout l2 = new LinearLayout(activity);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        float d = activity.getResources().getDisplayMetrics().density;
        ImageView imageView = new ImageView(activity);
        int margin = (int) ((5 * d));
        imageView.setPadding(margin, margin, margin, margin);
        imageView.setImageResource(R.drawable.ic_launcher);
        l2.addView(imageView);
        TextView dialogText1 = new TextView(activity);
        dialogText1.setPadding(margin, margin, margin, margin);
        dialogText1.setText(activity.getString(R.string.unlock_text1));
        l2.addView(dialogText1);
        l1.addView(l2);
        TextView dialogText2 = new TextView(activity);
        dialogText2.setPadding(margin, margin, margin, margin);
        dialogText2.setText(activity.getString(R.string.unlock_text2));
        // The second text and the manual unlock button appear only when notifyEnabled is off; when
        // it is on, the main button is labelled as a donation instead of a payment.
        if (!RoundcubeSupport.notifyEnabled) l1.addView(dialogText2);

        Button btnPayment = new Button(activity);
        if (RoundcubeSupport.notifyEnabled)
            btnPayment.setText(activity.getString(R.string.donate) + " ($4.10)");
        else
            btnPayment.setText(activity.getString(R.string.payment) + " ($4.10)");
        btnPayment.setBackgroundResource(R.drawable.button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, margin, margin, margin);
        btnPayment.setLayoutParams(params);
        btnPayment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.startPaymentFlow(false);
                dialog.dismiss();
            }
        });
        l1.addView(btnPayment);

        Button btnPaymentManual = new Button(activity);
        btnPaymentManual.setText(activity.getString(R.string.manual_unlock));
        btnPaymentManual.setBackgroundResource(R.drawable.button);
        btnPaymentManual.setLayoutParams(params);
        btnPaymentManual.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.startPaymentFlow(true);
                dialog.dismiss();
            }
        });
        if (!RoundcubeSupport.notifyEnabled) l1.addView(btnPaymentManual);
        // Storing a new launch date whenever the dialog is built means the prompt returns three
        // days later; passing a null editor leaves the date unchanged.
        if (editor != null) {
            editor.putLong("launch_date", System.currentTimeMillis());
            editor.commit();
        }
        dialog.setContentView(l1);
        // The dialog is not shown if the activity is already finishing, but the launch date has
        // been reset by then.
        if (!activity.isFinishing()) dialog.show();
    }
}
