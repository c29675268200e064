/*
 * Holds the mail-search options in static fields, moves them to and from preferences, and lets the
 * user edit them in a dialog built in code. loadSearchPrefs has to run before the dialog or the
 * script builder is used, because the Boolean fields are null until it does. Both dialog buttons
 * copy the widget states back into the fields, broadcast an ACTION_MAIN intent whose "message"
 * extra says which action was chosen, and dismiss the dialog. buildSearchScript turns the fields
 * into a javascript: URL that fills the page's quick-search box, sets each search modifier and
 * runs the search command.
 */
package jalneria.roundcube;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

class SearchSettings {

    private static String searchTerm;
    private static Boolean searchSubject, searchBody, searchFrom, searchTo, searchCc, searchBcc;

    /**
     * Defaults when nothing is saved: subject, from, to, cc and bcc are on, body text is off, and
     * the term is empty.
     */
    static void loadSearchPrefs(SharedPreferences prefs) {
        searchSubject = prefs.getBoolean("search_subject", true);
        searchFrom = prefs.getBoolean("search_from", true);
        searchTo = prefs.getBoolean("search_to", true);
        searchCc = prefs.getBoolean("search_cc", true);
        searchBcc = prefs.getBoolean("search_bcc", true);
        searchBody = prefs.getBoolean("search_text", false);
        searchTerm = prefs.getString("search_search", "");
    }

    /**
     * Only writes to the editor; the caller must apply or commit it.
     */
    static void saveSearchPrefs(SharedPreferences.Editor e) {
        e.putBoolean("search_subject", searchSubject);
        e.putBoolean("search_from", searchFrom);
        e.putBoolean("search_to", searchTo);
        e.putBoolean("search_cc", searchCc);
        e.putBoolean("search_bcc", searchBcc);
        e.putBoolean("search_text", searchBody);
        e.putString("search_search", searchTerm);
    }

    static void showSearchDialog(final Context context) {
        float density =  context.getResources().getDisplayMetrics().density;
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(context.getText(R.string.search));
        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        final CheckBox subject = new CheckBox(context);
        subject.setText(context.getString(R.string.search_subject));
        // setChecked unboxes the Boolean fields, so these lines throw if loadSearchPrefs has not
        // run.
        subject.setChecked(searchSubject);
        l.addView(subject);

        final CheckBox from = new CheckBox(context);
        from.setText(context.getString(R.string.search_from));
        from.setChecked(searchFrom);
        l.addView(from);

        final CheckBox to = new CheckBox(context);
        to.setText(context.getString(R.string.search_to));
        to.setChecked(searchTo);
        l.addView(to);

        final CheckBox cc = new CheckBox(context);
        cc.setText(context.getString(R.string.search_cc));
        cc.setChecked(searchCc);
        l.addView(cc);

        final CheckBox bcc = new CheckBox(context);
        bcc.setText(context.getString(R.string.search_bcc));
        bcc.setChecked(searchBcc);
        l.addView(bcc);

        final CheckBox body = new CheckBox(context);
        body.setText(context.getString(R.string.search_text));
        body.setChecked(searchBody);
        l.addView(body);

        final EditText text = new EditText(context);
        text.setText(searchTerm);
        text.setHint(R.string.search_search);
        text.setInputType(InputType.TYPE_CLASS_TEXT);
        l.addView(text);

        Button btnlogin = new Button(context);
        btnlogin.setText(context.getString(R.string.button_search));
        btnlogin.setBackgroundResource(R.drawable.button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts 5 dp to pixels; at a density of 2.0 the margin is 10 px.
        int margin = (int) ((5 * density));
        params.setMargins(margin, margin, margin, margin);
        btnlogin.setLayoutParams(params);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The chosen options are stored before the broadcast, so a receiver that builds
                // the script sees the new values.
                searchSubject = subject.isChecked();
                searchFrom = from.isChecked();
                searchTo = to.isChecked();
                searchCc = cc.isChecked();
                searchBcc = bcc.isChecked();
                searchBody = body.isChecked();
                searchTerm = text.getText().toString();
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.putExtra("message", "search");
                context.sendBroadcast(i);
                dialog.dismiss();
            }
        });
        l.addView(btnlogin);

        Button btnClear = new Button(context);
        btnClear.setText(context.getString(R.string.button_clearsearch));
        btnClear.setBackgroundResource(R.drawable.button);
        btnClear.setLayoutParams(params);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing also saves the current checkbox states and term; only the broadcast
                // message differs from the search button.
                searchSubject = subject.isChecked();
                searchFrom = from.isChecked();
                searchTo = to.isChecked();
                searchCc = cc.isChecked();
                searchBcc = bcc.isChecked();
                searchBody = body.isChecked();
                searchTerm = text.getText().toString();
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.putExtra("message", "reset-search");
                context.sendBroadcast(i);
                dialog.dismiss();
            }
        });
        l.addView(btnClear);
        dialog.setContentView(l);
        dialog.show();
    }

    /**
     * Example: ("from", true) yields cb.value='from';cb.checked=true;rcmail_ui.set_searchmod(cb);
     * and name is inserted unescaped, so callers pass only fixed names.
     */
    private static String buildCheckboxScript (String name, Boolean status) {
        String result = "";
        result += "cb.value='" + name + "';";
        result += "cb.checked=" + (status ? "true" : "false") + ";";
        result += "rcmail_ui.set_searchmod(cb);";
        return result;
    }


    /**
     * The script reuses one element, cb, for every modifier call, setting its value and checked
     * state before each call.
     */
    static String buildSearchScript() {
        // escape the term so it stays inside the single-quoted JavaScript string
        String term = searchTerm == null ? null : searchTerm.replace("\\", "\\\\").replace("'", "\\'");
        String script = "";
        script += "javascript:";
        script += "qsb=document.getElementById('quicksearchbox');";
        script += "if (qsb!=undefined) {qsb.value='" + term + "'};";
        script += "cb=document.createElement('checkbox');";
        // The text modifier is always switched off first, and it is switched back on at the end
        // only when body search is selected.
        script += buildCheckboxScript("text", false);
        script += buildCheckboxScript("subject", searchSubject);
        script += buildCheckboxScript("from", searchFrom);
        script += buildCheckboxScript("to", searchTo);
        script += buildCheckboxScript("cc", searchCc);
        script += buildCheckboxScript("bcc", searchBcc);
        if (searchBody) script += buildCheckboxScript("text", searchBody);
        script += "rcmail.command('search');";
        return script;
    }
}
