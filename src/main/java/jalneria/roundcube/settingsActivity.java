package jalneria.roundcube;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Edits the four account slots, one at a time, and the options; Save stores them through Settings2.
 */
public class settingsActivity extends Activity {

    private static final int[] themes = {android.R.style.Theme_Holo, android.R.style.Theme_Holo_Light,
            android.R.style.Theme_DeviceDefault, android.R.style.Theme_DeviceDefault_Light};

    private LinearLayout layout;
    Spinner accountSpinner, downloadSpinner, themeSpinner;
    EditText name, url, username, password, authUsername, authPassword, host;
    EditText notification, listWidth, subjectHeight, buttonWidth, buttonHeight, encoding;
    CheckBox repeatNotification, playSound, doubleRow, sslProceed;
    private int shownAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings2.applyTheme(this, true);

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        String[] accountNames = new String[Settings2.accountCount];
        for (int i = 0; i < Settings2.accountCount; i++) accountNames[i] = Settings2.accounts[i].getDisplayName();
        accountSpinner = addSpinner(R.string.account, accountNames, Settings2.currentAccount);
        name = addField(R.string.account_name, InputType.TYPE_CLASS_TEXT);
        url = addField(R.string.url, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        username = addField(R.string.username, InputType.TYPE_CLASS_TEXT);
        password = addField(R.string.password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        authUsername = addField(R.string.auth_username, InputType.TYPE_CLASS_TEXT);
        authPassword = addField(R.string.auth_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        host = addField(R.string.host, InputType.TYPE_CLASS_TEXT);
        shownAccount = Settings2.currentAccount;
        showAccount();
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == shownAccount) return;
                keepAccount();
                shownAccount = position;
                showAccount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        notification = addNumber(R.string.notification, Settings2.notification);
        repeatNotification = addCheckBox(R.string.repeat_notification, Settings2.repeatNotification);
        playSound = addCheckBox(R.string.play_notification_sound, Settings2.playNotificationSound);
        downloadSpinner = addSpinner(R.string.download_mode, getResources().getStringArray(R.array.download_modes), Settings2.downloadManager);
        int theme = 0;
        for (int i = 0; i < themes.length; i++) if (themes[i] == Settings2.theme) theme = i;
        themeSpinner = addSpinner(R.string.theme, getResources().getStringArray(R.array.themes), theme);
        doubleRow = addCheckBox(R.string.double_row, Settings2.doubleRow);
        listWidth = addNumber(R.string.list_width, Settings2.listWidth);
        subjectHeight = addNumber(R.string.subject_height, Settings2.subjectHeight);
        buttonWidth = addNumber(R.string.button_width, Settings2.buttonWidth);
        buttonHeight = addNumber(R.string.button_height, Settings2.buttonHeight);
        encoding = addField(R.string.encoding, InputType.TYPE_CLASS_TEXT);
        encoding.setText(Settings2.encoding);
        sslProceed = addCheckBox(R.string.ssl_proceed, Settings2.sslProceed);

        Button save = new Button(this);
        save.setText(R.string.save);
        save.setBackgroundResource(R.drawable.button);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClick();
            }
        });
        layout.addView(save);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    private void addLabel(int label) {
        TextView text = new TextView(this);
        text.setText(label);
        layout.addView(text);
    }

    private EditText addField(int label, int inputType) {
        addLabel(label);
        EditText field = new EditText(this);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    private EditText addNumber(int label, int value) {
        EditText field = addField(label, InputType.TYPE_CLASS_NUMBER);
        field.setText(Integer.toString(value));
        return field;
    }

    private CheckBox addCheckBox(int label, boolean value) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        box.setChecked(value);
        layout.addView(box);
        return box;
    }

    private Spinner addSpinner(int label, String[] items, int selected) {
        addLabel(label);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items));
        spinner.setSelection(selected);
        layout.addView(spinner);
        return spinner;
    }

    private void showAccount() {
        AccountConfig account = Settings2.accounts[shownAccount];
        name.setText(account.name);
        url.setText(account.url);
        username.setText(account.username);
        password.setText(account.password);
        authUsername.setText(account.authUsername);
        authPassword.setText(account.authPassword);
        host.setText(account.host);
    }

    private void keepAccount() {
        AccountConfig account = Settings2.accounts[shownAccount];
        account.name = name.getText().toString().trim();
        account.url = url.getText().toString().trim();
        account.normalizeUrl();
        account.username = username.getText().toString().trim();
        account.password = password.getText().toString();
        account.authUsername = authUsername.getText().toString().trim();
        account.authPassword = authPassword.getText().toString();
        account.host = host.getText().toString().trim();
    }

    // an empty number field keeps the old value
    private static int number(EditText field, int old) {
        String text = field.getText().toString().trim();
        return text.length() == 0 ? old : Integer.parseInt(text);
    }

    private void saveClick() {
        keepAccount();
        Settings2.currentAccount = shownAccount;
        Settings2.notification = number(notification, Settings2.notification);
        Settings2.repeatNotification = repeatNotification.isChecked();
        Settings2.playNotificationSound = playSound.isChecked();
        Settings2.downloadManager = downloadSpinner.getSelectedItemPosition();
        Settings2.theme = themes[themeSpinner.getSelectedItemPosition()];
        Settings2.doubleRow = doubleRow.isChecked();
        Settings2.listWidth = number(listWidth, Settings2.listWidth);
        Settings2.subjectHeight = number(subjectHeight, Settings2.subjectHeight);
        Settings2.buttonWidth = number(buttonWidth, Settings2.buttonWidth);
        Settings2.buttonHeight = number(buttonHeight, Settings2.buttonHeight);
        if (encoding.getText().length() > 0) Settings2.encoding = encoding.getText().toString().trim();
        Settings2.sslProceed = sslProceed.isChecked();
        SharedPreferences.Editor editor = getSharedPreferences("roundcube", MODE_PRIVATE).edit();
        Settings2.saveSettings(this, editor);
        editor.apply();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) finish();
        return true;
    }
}
