/*
 * Lets the user edit an existing delivery address of an account, or create a new one, and save it
 * to the server. When accountLoaded runs it picks the stored address by the ID extra or builds a
 * new one of the requested type, then updateUI fills the fields for that type. The done button
 * checks for blank input and starts UpdateDeliveryAddressTask. That task copies the fields into
 * the shared address object, calls the API, stores the returned ID locally, broadcasts the change
 * and finishes with a result. Discard just finishes, and onDestroy cancels a running save.
 */
package net.dorrilin.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class AccountEditDeliveryAddress extends PLAccountActivity {

    /**
     * Holds -1 when the intent has no ID extra, which means a new address is being created.
     */
    private long deliveryAddressID;
    /**
     * Shared by the UI methods and the save task, and the task writes the entered text into it
     * before sending. Its type, chosen in accountLoaded, decides which fields are shown and read.
     */
    private DeliveryAddress address;
    /**
     * The main input row holds the first address line for ADDRESS, and the phone number or email
     * for the other types.
     */
    private EditText value;
    /**
     * Container of the second-line, city, state and postal inputs, shown only for ADDRESS.
     */
    private View extraFields;
    /**
     * Kept so onDestroy can cancel an unfinished save. Only the most recently started task is
     * held.
     */
    private AsyncTask updateDeliveryAddressTask;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Add/Edit Delivery Address";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_edit_delivery_address);

        View customActionBarView = PLUtil.inflate(R.layout.actionbar_custom_view_done_discard, null);

        customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank input shows an alert and sends nothing. The check reads address, so it
                // relies on accountLoaded having set it.
                if (inputIsEmpty()) {
                    PLUtil.getAlertDialogBuilder(AccountEditDeliveryAddress.this)
                            .setMessage(R.string.You_must_provide_input)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // Stored so the save can be cancelled if the screen is destroyed.
                    updateDeliveryAddressTask = new UpdateDeliveryAddressTask().execute();
                }
            }
        });

        customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            // Turns on the custom view and clears the home icon and title, so the done/discard bar
            // fills the action bar.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            //noinspection ConstantConditions
            actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            actionBar.setDisplayHomeAsUpEnabled(false);
        }


        value = findViewById(R.id.row_text);
        extraFields = findViewById(R.id.extraAddressFields);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updateDeliveryAddressTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no result is
            // stored and the activity is not finished by the task.
            updateDeliveryAddressTask.cancel(true);
        }
    }


    @Override
    protected void accountLoaded() {
        deliveryAddressID = getIntent().getLongExtra("deliveryAddressID", -1);
        // If the ID lookup finds nothing, address stays null and a new address is created, just as
        // when the extra is missing.
        if (deliveryAddressID != -1) {
            address = DatabaseUtil.getDeliveryAddress(deliveryAddressID);
        }

        if (address == null) {
            String typeName = getIntent().getStringExtra("addressType");
            DeliveryAddress.Type type = typeName == null ? null : DeliveryAddress.Type.fromName(typeName);

            // PHONE is used when the type name is missing or fromName yields null.
            if (type == null) {
                type = DeliveryAddress.Type.PHONE;
            }

            // A new address has no ID yet, and the save task reads that null ID as "new".
            this.address = new DeliveryAddress(account, type);
        }

        updateUI();
        showContentChild();
    }


    /**
     * For ADDRESS the input counts as empty only when first line, city, state and postal are all
     * blank after trimming. The second line is not checked, so a postal code alone such as "12345"
     * is enough to save. Other types trim and test only the single field.
     */
    private boolean inputIsEmpty() {
        boolean empty = false;
        int childViewIDs[];

        switch (address.getType()) {

            case ADDRESS:
                childViewIDs = new int[]{
                        R.id.row_text,
                        R.id.addressCity,
                        R.id.addressState,
                        R.id.addressPostal
                };
                for (int id : childViewIDs) {
                    EditText et = findViewById(id);
                    String input = et.getText().toString().trim();
                    if (input.length() > 0) {
                        return false;
                    }
                }
                empty = true;
                break;

            default:
                empty = value.getText().toString().trim().length() == 0;
        }

        return empty;
    }


    /**
     * The main row is always shown. Hint and keyboard type follow the address type, and SMS uses
     * the same settings as PHONE.
     */
    private void updateUI() {
        value.setVisibility(View.VISIBLE);
        value.setText(address.getValue());

        switch (address.getType()) {

            case PHONE:
                value.setHint(R.string.phone_hint);
                value.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                extraFields.setVisibility(View.GONE);
                break;

            case EMAIL:
                value.setHint("john.doe@email.net");
                value.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                extraFields.setVisibility(View.GONE);
                break;

            // Only this type fills the extra inputs from the stored address and makes them
            // visible.
            case ADDRESS:
                value.setHint(R.string.Address);
                value.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                ((EditText) findViewById(R.id.addressLine2)).setText(address.getValue2());
                ((EditText) findViewById(R.id.addressCity)).setText(address.getCity());
                ((EditText) findViewById(R.id.addressState)).setText(address.getState());
                ((EditText) findViewById(R.id.addressPostal)).setText(address.getPostal());

                extraFields.setVisibility(View.VISIBLE);
                break;
            case SMS:
                value.setHint(R.string.phone_hint);
                value.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                extraFields.setVisibility(View.GONE);
                break;
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class UpdateDeliveryAddressTask extends AsyncTask<Void, Void, JSONObject> {

        private ProgressDialog progressDialog;
        /**
         * Recorded before the request, because onPostExecute replaces the ID with the server's.
         */
        private boolean isNewAddress;

        @Override
        protected void onPreExecute() {
            progressDialog = PLUtil.getProgressDialog(AccountEditDeliveryAddress.this, getString(R.string.Saving_in_progress), false);
            progressDialog.show();
            // A null ID means this address has never been saved to the server.
            isNewAddress = address.getId() == null;
        }


        @Override
        protected JSONObject doInBackground(Void... void_) {
            // Copies the current field text into the shared address, so the in-memory model
            // changes whatever the server answers.
            address.setValue(value.getText().toString());

            if (address.getType() == DeliveryAddress.Type.ADDRESS) {
                address.setValue2(((EditText) findViewById(R.id.addressLine2)).getText().toString());
                address.setCity(((EditText) findViewById(R.id.addressCity)).getText().toString());
                address.setState(((EditText) findViewById(R.id.addressState)).getText().toString());
                address.setPostal(((EditText) findViewById(R.id.addressPostal)).getText().toString());
            }

            // A null result is treated by onPostExecute as a failed save with the default message.
            return Api.accountDeliveryAddressUpdate(accountID, address, new VolleyFuture<JSONObject>()).getOrNull();
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();

            if (!isCancelled()) {
                final String defaultError = "An error occurred saving your contact information. Please try again.";
                final String error;

                // The error text is built one of three ways. A null response uses the default
                // message. An "errors" array has its entries joined with newlines, so ["Bad
                // city","Bad postal"] becomes "Bad city\nBad postal", and a non-array "errors"
                // value falls back to the default. Any other response is a success with no error.
                if (result == null) {
                    error = defaultError;
                } else if (result.has("errors")) {
                    JSONArray errors = result.optJSONArray("errors");
                    String errorStr = "";
                    String sep = "";

                    if (errors != null) {
                        for (int i = 0; i < errors.length(); i++) {
                            errorStr += sep;
                            errorStr += errors.optString(i);
                            sep = "\n";
                        }
                    } else {
                        errorStr = defaultError;
                    }

                    error = errorStr;
                } else {
                    error = null;
                }

                // When validateString accepts the error, an alert is shown and the screen stays
                // open for another try.
                if (PLUtil.validateString(error)) {
                    PLUtil.getAlertDialogBuilder(AccountEditDeliveryAddress.this)
                            .setMessage(error)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    assert result != null;
                    if (result.has("deliveryAddressID")) {

                        // If the server returns an ID different from the stored one, the old local
                        // row is deleted first, so the local store does not keep both.
                        if (address.getId() != null && !address.getId().equals(result.optLong("deliveryAddressID"))) {
                            DatabaseUtil.delete(address);
                        }

                        address.setId(result.optLong("deliveryAddressID"));
                    }

                    // The address is saved locally even when the response carries no
                    // deliveryAddressID.
                    DatabaseUtil.createOrUpdate(address);

                    // tell the account screen to update
                    Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
                    // Listeners of BROADCAST_ACCOUNT_CHANGED receive the change key together with
                    // the account ID.
                    intent.putExtra("changeKey", 1);
                    intent.putExtra("accountID", accountID);
                    PLUtil.sendBroadcast(intent);

                    Intent resultData = new Intent();
                    // Lets the caller tell an added address from an edited one.
                    resultData.putExtra("isNewAddress", isNewAddress);
                    setResult(Activity.RESULT_OK, resultData);
                    finish();
                }
            }
        }

    }


}
