/*
 * Shows a dialog that lets the signed-in user change their password through Firebase
 * Authentication. showDialog inflates the layout, adds text watchers that strip spaces and tick
 * per-rule indicators as the user types, then builds an AlertDialog whose OK click is bound only
 * after the dialog is shown. onOkClicked checks the fields in order, then re-authenticates with
 * the current password and only after that succeeds calls updatePassword. A blocking progress
 * dialog stays up across both async calls. The compiled passwordPattern is shared by the live
 * feedback and the final check.
 */
package com.miterix.quiz.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.galnovia.quiz.R;

import kotlin.text.Regex;

import java.util.Objects;
import java.util.regex.Pattern;

public abstract class ResetPasswordDialog {
    /**
     * Callers reach showDialog through this single instance; the private constructor means no
     * other instance can be created.
     */
    public static final ResetPasswordCompanion Companion = new ResetPasswordCompanion();
    /**
     * Lookaheads require at least one digit, one uppercase and one lowercase letter, and the body
     * allows 8 to 20 non-whitespace characters. For example, "Abcdefg1" passes, "abcdefg1" fails
     * for lack of an uppercase letter, and "Ab1" fails on length.
     */
    private static final Pattern passwordPattern = Pattern.compile("^(?=.*\\d)(?=.*[A-Z])(?=.*[a-z])([^\\s]){8,20}$");

    public static final class ResetPasswordCompanion {
        private ResetPasswordCompanion() {
        }

        // Rebinds the positive button so that failed validation does not close the dialog
        private static final void bindOkButton(AlertDialog alertDialog, TextInputEditText inputOld, TextInputLayout inputOldPar, TextInputEditText input, TextInputEditText inputCheck, TextInputLayout inputPar, TextInputLayout inputCheckPar, Context context, View pwdLayout, DialogInterface dialogInterface) {
            // The button only exists once the dialog is shown, so this runs from the show
            // listener.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> onOkClicked(inputOld, inputOldPar, input, inputCheck, inputPar, inputCheckPar, context, pwdLayout, alertDialog, view));
        }

        /**
         * Checks stop at the first failure, which sets an error on the matching field and leaves
         * the dialog open. The order is: current password empty, new or confirm text null, new
         * password against the pattern, confirmation equal. Firebase work starts only once all of
         * them pass.
         */
        private static final void onOkClicked(TextInputEditText inputOld, TextInputLayout inputOldPar, TextInputEditText input, TextInputEditText inputCheck, TextInputLayout inputPar, TextInputLayout inputCheckPar, Context context, View pwdLayout, AlertDialog alertDialog, View view) {
            CharSequence text = inputOld.getText();
            if (text == null || text.length() == 0) {
                inputOldPar.setError("Inserire la password attuale");
                return;
            }
            if (input.getText() == null || inputCheck.getText() == null) {
                inputPar.setError("Inserire la nuova password");
                return;
            }
            // An empty new password reaches this check as "" and fails the {8,20} length, so it is
            // reported as not meeting the requirements.
            if (!Companion.matchesPasswordPattern(String.valueOf(input.getText()))) {
                inputPar.setError("La password non rispetta i requisiti");
                return;
            }
            // This comparison runs after the pattern check, so a mismatch error appears only once
            // the new password itself is acceptable.
            if (!String.valueOf(input.getText()).equals(String.valueOf(inputCheck.getText()))) {
                inputCheckPar.setError("La conferma non coincide");
                return;
            }
            // Indeterminate and not cancelable, so the user cannot close it. Both completion
            // callbacks below dismiss it, and so does the branch for no signed-in user.
            final ProgressDialog progress = ProgressDialog.show(context, null, "Caricamento...", true, false);
            progress.show();
            final FirebaseAuth instance = FirebaseAuth.getInstance();
            final FirebaseUser currentUser = instance.getCurrentUser();
            if (currentUser != null) {
                final String oldPass = String.valueOf(inputOld.getText());
                final String newPass = String.valueOf(input.getText());
                String email = currentUser.getEmail();
                // EmailAuthProvider needs the email; requireNonNull throws NullPointerException
                // here when the user has none, before any credential is built.
                Objects.requireNonNull(email);
                AuthCredential credential = EmailAuthProvider.getCredential(email, oldPass);
                // The user has to re-authenticate with the current password before it can be changed
                currentUser.reauthenticate(credential).addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // The update is chained inside the re-authentication callback, so it is
                        // attempted only after a fresh sign-in. The progress dialog is dismissed
                        // first in both outcomes.
                        currentUser.updatePassword(newPass).addOnCompleteListener(updateTask -> {
                            progress.dismiss();
                            if (updateTask.isSuccessful()) {
                                // On success only the dialog closes; on failure it stays open with
                                // a snackbar so the user can try again.
                                alertDialog.dismiss();
                                Log.e("TAG", "Password updated");
                                return;
                            }
                            Log.e("TAG", "Error password not updated");
                            Snackbar.make(pwdLayout.getRootView(), "Si è verificato un errore. Riprova", Snackbar.LENGTH_SHORT).show();
                        });
                        // Returning here keeps the failure handling below from dismissing the
                        // progress dialog while updatePassword is still pending.
                        return;
                    }
                    progress.dismiss();
                    // A wrong current password shows up as an invalid-credentials exception and is
                    // reported on the current-password field; any other failure gets the generic
                    // snackbar.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        inputOldPar.setError("Verifica la password inserita");
                    } else {
                        Snackbar.make(pwdLayout.getRootView(), "Si è verificato un errore. Riprova", Snackbar.LENGTH_SHORT).show();
                    }
                    Exception exception = task.getException();
                    Log.e("TAG", "Error auth failed " + (exception == null ? null : exception.getLocalizedMessage()));
                });
            } else {
                // With no signed-in user there is nothing to re-authenticate, so the progress
                // dialog closes at once.
                progress.dismiss();
                Snackbar.make(pwdLayout.getRootView(), "Si è verificato un errore. Riprova", Snackbar.LENGTH_SHORT).show();
            }
        }

        /**
         * matches() requires the whole string to fit the pattern, not just a substring.
         */
        private final boolean matchesPasswordPattern(String password) {
            return passwordPattern.matcher(password).matches();
        }

        /**
         * Compiles the regex on every call and matches the full string, which is why the indicator
         * patterns take the form ^(?=...)(.*)$.
         */
        private final boolean matchesRegex(String text, String regex) {
            return Pattern.compile(regex).matcher(text).matches();
        }

        /**
         * All fields are wired before the dialog is created, so feedback is active from the first
         * keystroke.
         */
        public final void showDialog(Context context, ResetCallback callback) {
            View pwdLayout = LayoutInflater.from(context).inflate(R.layout.dialog_reset_password, null);
            final TextInputEditText inputOld = pwdLayout.findViewById(R.id.pwd_old);
            final TextInputEditText input = pwdLayout.findViewById(R.id.pwd);
            final TextInputEditText inputCheck = pwdLayout.findViewById(R.id.pwdConfirm);
            final TextInputLayout inputOldPar = pwdLayout.findViewById(R.id.pwd_old_par);
            final TextInputLayout inputPar = pwdLayout.findViewById(R.id.pwd_par);
            final TextInputLayout inputCheckPar = pwdLayout.findViewById(R.id.pwdConfirm_par);
            final CheckedTextView digitCheck = pwdLayout.findViewById(R.id.verify_digit);
            final CheckedTextView lowerCheck = pwdLayout.findViewById(R.id.verify_lower);
            final CheckedTextView upperCheck = pwdLayout.findViewById(R.id.verify_upper);
            final CheckedTextView symbolCheck = pwdLayout.findViewById(R.id.verify_symbol);
            final CheckedTextView lengthCheck = pwdLayout.findViewById(R.id.verify_length);
            inputOld.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    // Spaces are not allowed in passwords, strip them as they are typed
                    String stripped = new Regex(" ").replace(editable.toString(), "");
                    // Text is written back only when a space was removed. setText fires this
                    // watcher again, but that second pass finds no spaces and stops. setSelection
                    // moves the cursor to the end, so "ab c" becomes "abc" with the cursor at 3.
                    if (!editable.toString().equals(stripped)) {
                        inputOld.setText(stripped);
                        inputOld.setSelection(stripped.length());
                    }
                    // The error is set whenever the field is empty and cleared as soon as it holds
                    // any text.
                    if (stripped.length() == 0) {
                        inputOldPar.setError("Inserire la password attuale");
                    } else {
                        inputOldPar.setError(null);
                    }
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
            input.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                    // Spaces are not allowed in passwords, strip them as they are typed
                    String stripped = new Regex(" ").replace(editable.toString(), "");
                    if (!editable.toString().equals(stripped)) {
                        input.setText(stripped);
                        input.setSelection(stripped.length());
                    }
                    // Each indicator is ticked on its own, so partial progress shows; for example,
                    // "abc1" ticks digit and lower but not upper or length.
                    digitCheck.setChecked(matchesRegex(stripped, "^(?=.*\\d)(.*)$"));
                    lowerCheck.setChecked(matchesRegex(stripped, "^(?=.*[a-z])(.*)$"));
                    upperCheck.setChecked(matchesRegex(stripped, "^(?=.*[A-Z])(.*)$"));
                    lengthCheck.setChecked(matchesRegex(stripped, "^.{8,20}$"));
                    // Green helper text appears only when the full pattern passes; otherwise the
                    // helper text is removed.
                    if (matchesPasswordPattern(stripped)) {
                        inputPar.setHelperText("✓ Password is valid");
                        inputPar.setHelperTextTextAppearance(R.style.error_appearance_green);
                        return;
                    }
                    inputPar.setHelperText(null);
                    inputPar.setErrorTextAppearance(R.style.error_appearance);
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
            inputCheck.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable editable) {
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                    // Any mismatch error clears as soon as the confirmation text starts to change.
                    inputCheckPar.setError(null);
                }

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(pwdLayout);
            // Passing null still creates the button; its click handling is attached later from the
            // show listener.
            builder.setPositiveButton("OK", null);
            // Cancel closes the dialog without running any validation.
            builder.setNegativeButton("Cancel", (dialogInterface, which) -> dialogInterface.cancel());
            builder.setOnDismissListener(dialogInterface -> {
            });
            final AlertDialog dialog = builder.create();
            // dialog is final so this lambda can hand the dialog itself to bindOkButton.
            dialog.setOnShowListener(dialogInterface -> bindOkButton(dialog, inputOld, inputOldPar, input, inputCheck, inputPar, inputCheckPar, context, pwdLayout, dialogInterface));
            dialog.show();
        }
    }

    public interface ResetCallback {
    }
}
