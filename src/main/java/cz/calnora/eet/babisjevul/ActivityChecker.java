/*
 * Shows the Checker singleton's description of message state and lets the user send pending
 * messages. The send button is enabled only while notSentToBackoffice is positive. After a send,
 * the description and the button state are rebuilt.
 */
package cz.calnora.eet.babisjevul;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ActivityChecker extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checker);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final CharSequence chs = Checker.getInstance().createDescription(this, true);
        final TextView textView = (TextView) findViewById(R.id.textView);
        textView.setText(chs);
        final Button buttonSend = (Button) findViewById(R.id.button_send);
        // For example, a count of 0 leaves the button disabled.
        buttonSend.setEnabled(Checker.getInstance().notSentToBackoffice > 0);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processMessages(textView, buttonSend);
            }
        });
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like the back key.
        onBackPressed();
        return true;
    }


    private void processMessages(final TextView textView, final Button buttonSend) {
        new TaskLongOperation(this, R.string.Send) {
            CharSequence chs;

            @Override
            protected String doInBackground(String... params) {
                // Both sending and rebuilding the description run in the background, so
                // onPostExecute only updates the views.
                WorkerChecker.processMessages(getApplicationContext());
                chs = Checker.getInstance().createDescription(ActivityChecker.this.getApplicationContext(), true);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Passes null, so the superclass gets no result text to show.
                super.onPostExecute(null);

                // display textView with description again
                textView.setText(chs);
                // Checked again after sending, so the button turns off once no unsent messages
                // remain.
                buttonSend.setEnabled(Checker.getInstance().notSentToBackoffice > 0);
            }
        }.execute();
    }
}
