/*
 * Shows a dialog that collects the current password and a new password typed twice, checks the
 * input locally, and submits the change on a background task. The OK button's handler is replaced
 * when the dialog is shown, so onClick can reject input and keep the dialog open. Text edits in
 * either new-password field keep updateConfirmed and the mismatch indicator in step. A valid click
 * starts ChangePasswordOnServer and shows a blocking progress dialog. The task returns an error
 * string, or null on success, and onPostExecute shows a toast and closes the dialog only on
 * success.
 */
package net.dorrilin.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.dorrilin.common.util.ApiJsonObjectRequest;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.VolleyFuture;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordDialogFragment extends DialogFragment implements
		View.OnClickListener, TextWatcher {

	private EditText originalField;
	private EditText updatedField;
	private EditText confirmationField;
	private TextView updatedPasswordMismatch;
	/**
	 * Set by onTextChanged from either new-password field. onClick will not submit while this is
	 * false.
	 */
	private boolean updateConfirmed = false;
	private ProgressDialog progress;
	/**
	 * Kept so onDestroy can cancel a pending request; onPostExecute resets it to null once the
	 * task finishes.
	 */
	private AsyncTask backgroundTask;

	@Override
	@NotNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = LayoutInflater.from(getActivity()).inflate(
				R.layout.change_password, null, false);
		originalField = (EditText) dialogView.findViewById(R.id.current);
		updatedField = (EditText) dialogView.findViewById(R.id.updated);
		confirmationField = (EditText) dialogView.findViewById(R.id.confirm);
		updatedPasswordMismatch = (TextView) dialogView
				.findViewById(R.id.error_message);
		// Both the new-password and confirmation fields are watched, so edits to either one
		// update updateConfirmed.
		updatedField.addTextChangedListener(this);
		confirmationField.addTextChangedListener(this);

		// Both buttons get null listeners here; the positive one is replaced in onShow, because
		// the builder's default handling would close the dialog on every click.
		final AlertDialog dlg = PLUtil.getAlertDialogBuilder(getActivity())
				.setTitle(R.string.Change_Password).setView(dialogView)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null).create();
		// Replace the positive button's click handling so the dialog stays open on validation errors
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button b = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(ChangePasswordDialogFragment.this);
			}
		});
		return dlg;
	}

	@Override
	public void onStart() {
		super.onStart();
		PLUtil.analyticsSendView("Edit Password");
	}

	@Override
	public void onDestroy() {
		if (backgroundTask != null) {
			// With cancel(false) the running doInBackground is not interrupted, but AsyncTask then
			// calls onCancelled instead of onPostExecute, so no toast or dismiss runs after
			// destruction.
			backgroundTask.cancel(false);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		PLUtil.toggleSoftKeyboard(originalField);
		String errorMessage = null;
		String original = originalField.getText().toString();
		String updated = updatedField.getText().toString();
		String confirmed = confirmationField.getText().toString();
		// Checks run in order and only the first failure is reported: an empty current password
		// plus mismatched new ones shows only Supply_current_password.
		if (!PLUtil.validateString(original)) {
			errorMessage = getString(R.string.Supply_current_password);
		} else if (!PLUtil.validateString(updated)
				|| !PLUtil.validateString(confirmed)) {
			errorMessage = getString(R.string.Supply_new_password);
		} else if (!updated.equals(confirmed)) {
			errorMessage = getString(R.string.New_passwords_dont_match);
		} else if (!updateConfirmed) {
			// Reads the flag last set by onTextChanged and reports it with the same message as the
			// equality check.
			errorMessage = getString(R.string.New_passwords_dont_match);
		} else {
			// Varargs order matters: params[0] is the current password and params[1] the new one.
			// The progress dialog is not cancelable (last argument false), so it stays until
			// onPostExecute or onCancelled dismisses it.
			backgroundTask = new ChangePasswordOnServer().execute(original,
					updated);
			progress = ProgressDialog.show(getActivity(), "",
					getString(R.string.Saving_in_progress), true, false);
		}
		if (errorMessage != null) {
			Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// This is a prefix test: the flag stays true while the confirmation is a prefix of the new
		// password. With "abc" and "ab" no error shows, and an empty confirmation never shows one.
		// Full equality is checked only in onClick.
		if (updatedField.getText() != null
				&& updatedField.getText().toString()
						.startsWith(confirmationField.getText().toString())) {
			updateConfirmed = true;
			// Zero for every side clears the compound drawables, removing the error icon.
			confirmationField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
					0);
			updatedPasswordMismatch.setVisibility(View.INVISIBLE);
		} else {
			updateConfirmed = false;
			confirmationField.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.indicator_input_error, 0);
			updatedPasswordMismatch.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	private class ChangePasswordOnServer extends
			AsyncTask<CharSequence, Void, String> {
		@Override
		protected String doInBackground(CharSequence... params) {
			// Stays null when the server result has no "error" key, which onPostExecute treats as
			// success; a null request also leaves it null.
			String errorMessage = null;
			try {
				ApiJsonObjectRequest request = Api.ChangePassword(
						params[0].toString(), params[1].toString(),
						new VolleyFuture<JSONObject>());
				if (request != null) {
					// Blocks this worker thread until the future completes.
					JSONObject result = request.get();
					if (result == null) {
						errorMessage = "Unknown error occurred. Please try again later.";
					} else if (result.has("error")) {
						// Each non-blank "msg" is collected, so [{"msg":"Too
						// short"},{"msg":"Reused"}] becomes "Too short\nReused".
						JSONArray errorArray = result.optJSONArray("error");
						List<String> errors = new ArrayList<String>();
						for (int i = 0; i < errorArray.length(); ++i) {
							JSONObject errorDict = errorArray.optJSONObject(i);
							if (PLUtil.validateString(errorDict
									.optString("msg"))) {
								errors.add(errorDict.optString("msg"));
							}
						}
						errorMessage = Joiner.on("\n").join(errors);
					}
				}
			} catch (InterruptedException e) {
				errorMessage = "Unknown error occurred. Please try again later.";

			} catch (ExecutionException e) {
				errorMessage = "Unknown error occurred. Please try again later.";
			}
			return errorMessage;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Only the progress dialog is closed; no toast is shown.
			progress.dismiss();
		}

		@Override
		protected void onPostExecute(final String errorMessage) {
			// Cleared first so a later onDestroy does not try to cancel a finished task.
			backgroundTask = null;
			progress.dismiss();
			Toast.makeText(
					getActivity(),
					PLUtil.validateString(errorMessage) ? errorMessage
							: getString(R.string.Password_changed),
					Toast.LENGTH_LONG).show();
			// On failure the dialog stays open with the fields kept for another try.
			if (!PLUtil.validateString(errorMessage)) {
				PLUtil.analyticsTrackEvent("Edit Password", "Password changed");
				ChangePasswordDialogFragment.this.dismiss();
			}
		}
	}

}
