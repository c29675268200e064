package jalneria.roundcube;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Static helpers and the state that the screens share.
 */
class RoundcubeSupport {

    enum MessageType { MYTOAST, MYTOAST2, ERROR }

    interface FolderSelectListener {
        void onFolderSelected(int index);
    }

    static class CharsetInfo {
        final String name;
        CharsetInfo(String name) {
            this.name = name;
        }
    }

    static final List<FolderInfo> folders = new ArrayList<FolderInfo>();
    // the list filter options of the mailbox page
    static final List<Pair<String, String>> filters = new ArrayList<Pair<String, String>>();
    static final List<Pair<String, String>> messageButtons = new ArrayList<Pair<String, String>>();
    static final List<CharsetInfo> charsets = new ArrayList<CharsetInfo>();
    static final int fileChooserRequest = 1;
    private static final String[][] charsetGroups = {
            {"UTF-8", "UTF-16"},
            {"ISO-8859-1", "ISO-8859-15", "windows-1252"},
            {"ISO-8859-2", "windows-1250"},
            {"KOI8-R", "windows-1251", "ISO-8859-5"},
            {"Shift_JIS", "EUC-JP", "GBK", "Big5", "EUC-KR"},
            {"ISO-8859-7", "windows-1253", "ISO-8859-9", "windows-1254"}};

    static boolean notifyEnabled = false, connected = false;
    static messageActivity messageActivity;
    // serverUrl: the page that messageActivity or urlActivity opens; mailtoAddress: for the To field;
    // composeSubject and composeBody: handed to composeBodyActivity and back
    static String serverUrl = "", mailtoAddress = "", composeSubject = "", composeBody = "";

    private static final String TAG = "roundcube";

    static void logDebug(String text) {
        Log.d(TAG, text);
    }

    static void showToast(Activity activity, MessageType type, String text) {
        if (type == MessageType.MYTOAST2 && activity == messageActivity) {
            messageActivity.enqueueNotice(text);
            return;
        }
        Toast.makeText(activity, text, type == MessageType.ERROR ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    static String decodeUrl(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    static String getBaseUrl() {
        if (serverUrl.startsWith("http://") || serverUrl.startsWith("https://")) return serverUrl;
        int query = serverUrl.indexOf('?');
        return Settings2.defaultUrl + (query > -1 ? serverUrl.substring(query) : serverUrl);
    }

    static String findMessageButtonScript(String name, String command) {
        for (Pair<String, String> button : messageButtons) {
            // the onclick may return, so it runs as a function body
            if (Arrays.asList(button.first.split(" ")).contains(name)) return "(function(){" + button.second + "})();";
        }
        return "rcmail.command('" + command + "');";
    }

    // the file name of a Content-Disposition header, quoted or not, URL-decoded; null when it names none
    static String attachmentFileName(String contentDisposition) {
        int index = contentDisposition.indexOf("filename=");
        if (index < 0) return null;
        boolean quoted = contentDisposition.startsWith("\"", index + 9);
        String name = contentDisposition.substring(index + (quoted ? 10 : 9)) + (quoted ? "" : ";");
        int end = name.indexOf(quoted ? "\"" : ";");
        return end < 0 ? null : decodeUrl(name.substring(0, end));
    }

    static void showSslDialog(Context context, final SslErrorHandler handler) {
        if (Settings2.sslProceed) {
            handler.proceed();
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(R.string.ssl_error)
                .setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    static void showItemDialog(String title, Context context, DialogInterface.OnClickListener listener, List<String> items) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items.toArray(new String[0]), listener)
                .show();
    }

    static void showFolderPicker(String title, Activity activity, final FolderSelectListener listener, boolean includeSelected) {
        final List<Integer> indexes = new ArrayList<Integer>();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < folders.size(); i++) {
            if (!includeSelected && folders.get(i).selected) continue;
            indexes.add(i);
            names.add(folders.get(i).name);
        }
        showItemDialog(title, activity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                listener.onFolderSelected(indexes.get(position));
            }
        }, names);
    }

    static void loadCharsets(int group) {
        charsets.clear();
        for (String name : charsetGroups[group - 1]) charsets.add(new CharsetInfo(name));
    }

    static void showCharsetDialog(String title, Context context, DialogInterface.OnClickListener listener) {
        List<String> names = new ArrayList<String>();
        for (CharsetInfo charset : charsets) names.add(charset.name);
        showItemDialog(title, context, listener, names);
    }

    static void openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            showToast(activity, MessageType.ERROR, activity.getString(R.string.no_app));
        }
    }

    static void saveFile(Activity activity, String filename, byte[] data, boolean open) {
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Roundcube"), filename);
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            logDebug("saveFile." + e.getMessage());
            showToast(activity, MessageType.ERROR, activity.getString(R.string.file_error) + ": " + filename);
            return;
        }
        if (!open) return;
        String extension = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
        String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent);
    }

    // AES-GCM with a key digested from the key string (and the device's ANDROID_ID when flag is set);
    // the text is Base64 of the IV followed by the cipher text.
    private static Cipher cipher(Context context, String key, boolean flag, int mode, byte[] iv) throws Exception {
        String material = key;
        if (flag) material += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(material.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    static String encrypt(Context context, String key, String data, boolean flag) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(context, key, flag, Cipher.ENCRYPT_MODE, iv).doFinal(data.getBytes("UTF-8"));
            byte[] result = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(sealed, 0, result, iv.length, sealed.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            logDebug("encrypt." + e.getMessage());
            return "";
        }
    }

    static String decrypt(Context context, String key, String data, boolean flag) {
        try {
            byte[] raw = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = cipher(context, key, flag, Cipher.DECRYPT_MODE, Arrays.copyOf(raw, 12));
            return new String(cipher.doFinal(raw, 12, raw.length - 12), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static final Pattern unreadCount = Pattern.compile("set_unread_count\\(\\\\?\"INBOX\\\\?\",\\s*(\\d+)");

    static PostResult fetchMessageCount(String url, String cookie) {
        PostResult result = new PostResult();
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            // https through the platform's socket factory, as a plain SocketFactory (the form the platform's class has)
            SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
            if (Settings2.sslProceed) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                factory = new SslContextSocketFactory(context);
                factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            }
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", factory, 443));
            HttpPost post = new HttpPost(url);
            post.setHeader("Cookie", cookie);
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            String page = EntityUtils.toString(response.getEntity());
            client.getConnectionManager().shutdown();
            if (status != 200) {
                result.count = -status;
                result.message = "HTTP " + status;
            } else if (page.contains("login-form")) {
                result.count = -100;
                result.message = "signed out";
            } else {
                Matcher matcher = unreadCount.matcher(page);
                result.count = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
                result.message = "";
            }
        } catch (Exception e) {
            result.count = -1;
            result.message = String.valueOf(e.getMessage());
        }
        return result;
    }

    static void updateBadge(Context context, int count) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", roundcubeActivity.class.getName());
        context.sendBroadcast(intent);
    }

    static void clearNotifications(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(R.string.app_name);
    }

    private static PendingIntent serviceIntent(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, MyService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void startService(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("roundcube", Context.MODE_PRIVATE).edit();
        editor.putString("service_url", Settings2.defaultUrl + "?_task=mail&_mbox=INBOX");
        editor.putString("service_cookie", encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", Settings2.cookie, false));
        editor.putString("service_account_name", Settings2.countActiveAccounts() > 1 ? Settings2.getCurrentAccount().getDisplayName() : "");
        editor.apply();
        long interval = Settings2.notification * 60000L;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, serviceIntent(context));
    }

    static void cancelService(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(serviceIntent(context));
        context.stopService(new Intent(context, MyService.class));
    }
}
