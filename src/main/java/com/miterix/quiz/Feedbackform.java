/*
 * Collects a message and hands it to an e-mail app through an ACTION_SENDTO intent with a mailto
 * Uri, so only mail apps can take it. When an error report is passed in, the title and subject
 * change and the message may be left empty. The report is then appended after a blank line.
 */
package com.miterix.quiz;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.galnovia.quiz.R;

/**
 * Feedback form: the text typed, followed by the error report of a question when one is passed
 * in the "errorReport" extra, is handed to an e-mail app addressed to the developer.
 */
public class Feedbackform extends Activity {

    static final String CONTACT = "info@studyquiz.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedbackform);
        final String errorReport = getIntent().getStringExtra("errorReport");
        if (errorReport != null)
            setTitle("Segnala un errore");
        final EditText text = findViewById(R.id.txtFeedback);

        findViewById(R.id.btnInvia).setOnClickListener(v -> {
            String body = text.getText().toString().trim();
            // An empty message is refused only when there is no error report to send in its place.
            if (body.isEmpty() && errorReport == null) {
                text.setError("Scrivere un messaggio");
                return;
            }
            if (errorReport != null)
                body += "\n\n" + errorReport;
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            mail.putExtra(Intent.EXTRA_EMAIL, new String[]{CONTACT});
            mail.putExtra(Intent.EXTRA_SUBJECT, errorReport != null ? "Segnalazione errore" : "Commenti");
            mail.putExtra(Intent.EXTRA_TEXT, body);
            try {
                startActivity(mail);
                // The form closes only after a mail app has accepted the intent.
                finish();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Nessuna app di posta disponibile", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
