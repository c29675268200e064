/*
 * Starts ACRA crash reporting when the application process is created, configured by the
 * annotation below.
 */
package jalneria.roundcube;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * On a crash the user sees a toast; the report carries version, device, custom data, stack trace
 * and the last 500 logcat lines with timestamps, limited to the app's own tag at debug level, and
 * it is sent in dev mode too.
 */
@ReportsCrashes(
        formKey = "",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
        logcatArguments = { "-t", "500", "-v", "time", "roundcube:d", "*:s" },
        sendReportsInDevMode = true,
        mailTo = "crash-reports@mail.example"
)
public class myApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        // ACRA.init has to run after super.onCreate, so that crashes from the rest of the app's
        // startup are reported.
        ACRA.init(this);
    }
}
