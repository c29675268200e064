/*
 * Builds and shows an About dialog entirely in code, with no layout resource. A vertical
 * LinearLayout holds an icon-and-version row, optional registration lines, a developer contact
 * block and a stack of action buttons. The single static method captures the activity and the
 * dialog in click listeners, so each button can open another screen and then hide this dialog.
 * RoundcubeSupport.notifyEnabled decides which branch appears: when true the registered account
 * and code lines are shown, and when false only the unlock button is, so the two are never shown
 * together.
 */
package jalneria.roundcube;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This class provides a dialog summarizing this application and its author info
 */
class AboutDialog {

    /**
     * Displays the about dialog to the parent activity
     * @param activity The activity that requested the display (any activity will do)
     */
    @SuppressWarnings("deprecation")
    static void showAboutDialog(final roundcubeActivity activity) {
        // Need this to get the device independent pixel ratio
        final float dipRatio = activity.getResources().getDisplayMetrics().density;

        // Set up the dialog itself
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(activity.getText(R.string.app_about));

        // Set up the view that will go into the dialog
        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // This is the top part that shows app icon and version
        LinearLayout topLayout = new LinearLayout(activity);
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView logo = new ImageView(activity);
        // Every gap is scaled from dp to pixels by screen density; e.g. at density 2.0, 5 dp
        // becomes 10 px, and the truncating int cast turns 5 × 1.5 = 7.5 into 7.
        int padding = (int) (5.0f * dipRatio);
        logo.setPadding(padding, padding, padding, padding);
        logo.setImageResource(R.drawable.ic_launcher);
        topLayout.addView(logo);

        // Try to get application version. Display any old thing if can't read for some reason
        String appVersion = "N/A";
        // The lookup uses the app's own package name; if it throws NameNotFoundException, the
        // stack trace is printed and the label keeps the "N/A" fallback, so the dialog still
        // opens.
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView textView = new TextView(activity);
        // The 15 dp top padding sits the version text lower than the icon's 5 dp padding.
        textView.setPadding(padding, (int) (15.0f * dipRatio), padding, 0);
        textView.setText(activity.getString(R.string.about_version) + ' ' + appVersion);
        textView.setTextAppearance(activity,
                android.R.style.TextAppearance_Medium);
        topLayout.addView(textView);
        mainLayout.addView(topLayout);

        // Text that shows the registered account
        TextView appType = new TextView(activity);
        appType.setPadding(padding, 0, padding, 0);
        // The text is always built from Settings2.unlockAccount; only the notifyEnabled check
        // below decides whether the line is added.
        appType.setText(activity.getString(R.string.about_reg) + ": " + Settings2.unlockAccount);
        if (RoundcubeSupport.notifyEnabled) {
            mainLayout.addView(appType);
        }

        // Text that shows the user registration code
        TextView appRegCode = new TextView(activity);
        appRegCode.setPadding(padding, 0, padding, 0);
        appRegCode.setText(activity.getString(R.string.about_regcode) + ": " + Settings2.unlockSecret);
        // Tapping the registration code reopens the unlock prompt with a null second argument,
        // then hides this dialog.
        appRegCode.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                // Display the unlock dialog if the user clicks here
                UnlockPrompt.showUnlockDialog(activity, null);
                dialog.hide();
            }
        });
        if (RoundcubeSupport.notifyEnabled) {
            mainLayout.addView(appRegCode);
        }

        // Developer name and contact details
        TextView devText = new TextView(activity);
        devText.setPadding(padding, 0, padding, 0);
        devText.setText(activity.getString(R.string.about_dev));
        mainLayout.addView(devText);
        TextView devEmail = new TextView(activity);
        devEmail.setPadding(padding, 0, padding, 0);
        devEmail.setText(activity.getString(R.string.about_email));
        devEmail.setTextAppearance(activity, android.R.style.TextAppearance_Medium);
        devEmail.setMinHeight((int) (30.0f * dipRatio));
        // Linkify turns the email address inside the about_email string into a tappable mail link,
        // and the 30 dp minimum height gives that link a taller touch area.
        Linkify.addLinks(devEmail, Linkify.EMAIL_ADDRESSES);
        mainLayout.addView(devEmail);

        // The share button
        Button shareButton = new Button(activity);
        shareButton.setText(activity.getString(R.string.share));
        shareButton.setBackgroundResource(R.drawable.button);
        // These params (full width, wrap height, 5 dp margins) are reused by the rate and unlock
        // buttons too, so changing them changes all three.
        LinearLayout.LayoutParams shareButtonLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        shareButtonLayout.setMargins(padding, padding, padding, padding);
        shareButton.setLayoutParams(shareButtonLayout);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SEND with text/plain carries the store link as EXTRA_TEXT, and the
                // chooser lets the user pick the receiving app.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String textMessage = "https://play.google.com/store/apps/details?id=jalneria.rc";
                intent.putExtra(android.content.Intent.EXTRA_TEXT, textMessage);
                // If startActivity throws, e.g. ActivityNotFoundException when no app can take the
                // share, an error toast is shown and this dialog stays open.
                try {
                    // This should invoke an app chooser asking the user where to share
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
                    dialog.hide();
                } catch (Exception ex) {
                    // No app available to share with
                    RoundcubeSupport.showToast(activity, RoundcubeSupport.MessageType.ERROR,
                            activity.getString(R.string.no_share));
                }
            }
        });
        mainLayout.addView(shareButton);

        // The rate button
        Button rateButton = new Button(activity);
        rateButton.setText(activity.getString(R.string.rate_rate));
        rateButton.setBackgroundResource(R.drawable.button);
        rateButton.setLayoutParams(shareButtonLayout); // Same params
        rateButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                // Open the store page so the user can rate the app
                AppRater.openPlayStore(activity);
                // openPlayStore reports its own failure with a toast, so the dialog is hidden
                // whether or not the store opened.
                dialog.hide();
            }
        });
        mainLayout.addView(rateButton);


        // The app unlock button
        Button unlockButton = new Button(activity);
        unlockButton.setText(activity.getString(R.string.unlock_app));
        unlockButton.setBackgroundResource(R.drawable.button);
        unlockButton.setLayoutParams(shareButtonLayout); // Same params
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View view) {
                // Move to the "Unlock app" dialog
                UnlockPrompt.showUnlockDialog(activity, null);
                dialog.hide();
            }
        });
        // The unlock button is added only when notifyEnabled is false, the opposite condition to
        // the registration lines above.
        if (!RoundcubeSupport.notifyEnabled) {
            // Don't show if unlocked already
            mainLayout.addView(unlockButton);
        }

        // That will do with the dialog
        dialog.setContentView(mainLayout);
        dialog.show();
    }
}
