/*
 * Edits a message subject and body passed through static fields of RoundcubeSupport. onCreate
 * fills the fields from decoded copies of those values and presets a cancelled result. Only
 * okClick writes the text back and returns RESULT_OK.
 */
package jalneria.roundcube;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

/**
 * This is the editor for the subject and body of a message
 */
public class composeBodyActivity extends Activity {

    private EditText subjectField;
    private EditText bodyField;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Apply the app theme
        Settings2.applyTheme(this, true);

        setContentView(R.layout.compose_body);

        // Fill the fields with the current subject and body
        subjectField = (EditText) findViewById(R.id.subject);
        bodyField = (EditText) findViewById(R.id.body);
        subjectField.setText(RoundcubeSupport.decodeUrl(RoundcubeSupport.composeSubject));
        bodyField.setText(RoundcubeSupport.decodeUrl(RoundcubeSupport.composeBody));

        // Assume no update unless user clicks OK
        setResult(RESULT_CANCELED);
    }

    /**
     * Method to handle click on "Save" button
     * @param myView The view that was clicked
     */
    public void okClick(View myView) {
        // Stores the field text as typed into the shared fields that onCreate read; callers should
        // read them only after RESULT_OK.
        RoundcubeSupport.composeSubject = subjectField.getText().toString();
        RoundcubeSupport.composeBody = bodyField.getText().toString();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The home/up button finishes with the preset RESULT_CANCELED, leaving the shared fields
        // unchanged. true is returned for every item, so no item reaches default handling.
        if (menuItem.getItemId() == android.R.id.home)
        {
            finish();
        }
        return true;
    }


}
