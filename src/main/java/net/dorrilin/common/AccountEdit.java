/*
 * Runs the account edit screen: it shows the name and profile picture, lists the account's
 * delivery addresses by type, and shows or hides the password, delivery-preference and address
 * sections by permission. Once the base activity has loaded the account, accountLoaded fills the
 * view. Address rows open the edit screen, run DeleteDeliveryAddressTask, or start an add screen
 * for a result. Picture changes return through onActivityResult to FetchAndSaveImage, or run
 * RemoveImageTask from the dialog. Both picture tasks store the account with DatabaseUtil and
 * broadcast BROADCAST_ACCOUNT_CHANGED with a changeKey: 1 for an address deleted, 2 for a picture
 * set, 3 for a picture removed.
 */
package net.dorrilin.common;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import hugo.weaving.DebugLog;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.DeliveryAddress;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyFuture;

import org.json.JSONObject;

public class AccountEdit extends PLAccountActivity
{
	private NetworkImageView profileImageView;

	/**
	 * Parallel lists: callLabels.get(i) is the dialog label for schoolNumbers.get(i), and the
	 * clicked dialog item index picks the number to call.
	 */
	private final List<String> schoolNumbers = new ArrayList<>();
	private final List<String> callLabels = new ArrayList<>();

	/**
	 * Kept so onDestroy can cancel it; a picture upload goes through addTask instead, so only
	 * RemoveImageTask is ever stored in processImageTask.
	 */
	private AsyncTask deleteDeliveryAddressTask;
	private AsyncTask processImageTask;

	/**
	 * Holds the local cache file name built in onCreate, not a server URL. It is the camera's
	 * output file and the stored picture name when the account keeps its picture locally.
	 */
	private String profilePicUrl;

	/**
	 * Request codes that onActivityResult switches on to tell the three result sources apart.
	 */
	private static final int CHOOSE_PIC_REQUEST_CODE = 13;
	private static final int TAKE_PIC_REQUEST_CODE = 14;
	private static final int ADD_EDIT_DELIVERY_ADDRESS_CODE = 15;

	@Override
	protected String getAnalyticsViewTitle() { return "Edit Account Info"; }

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens only while this screen
	 * exists.
	 */
	private BroadcastReceiver accountChangedReceiver = new AccountChangedReceiver();

	/**
	 * A picture Uri that came back before the account was loaded; accountLoaded uploads it and
	 * clears it.
	 */
	private Uri loadPicUri;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_edit);

		// Paired with the unregisterReceiver call in onDestroy; without that call the receiver
		// would outlive the activity.
		PLUtil.registerReceiver(accountChangedReceiver, "BROADCAST_ACCOUNT_CHANGED");

		// Local file name keyed by account, so camera output and locally kept pictures of
		// different accounts never overwrite each other. Set here, as a picture result may come
		// before the account is loaded.
		profilePicUrl = "profilePic-" + accountID + ".jpg";

		profileImageView = (NetworkImageView) findViewById(R.id.profileImage);
		profileImageView.setDefaultImageResId(R.drawable.account_default_full);
		profileImageView.setErrorImageResId(R.drawable.account_default_full);
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();

		// Cancelling with interruption means onPostExecute, which dismisses dialogs and shows
		// alerts on this activity, is not run after the activity is gone.
		if (deleteDeliveryAddressTask != null) deleteDeliveryAddressTask.cancel(true);
		if (processImageTask != null) processImageTask.cancel(true);
		PLUtil.unregisterReceiver(accountChangedReceiver);
	}

	@Override protected void accountLoaded()
	{
		// Cleared after starting the task so a later accountLoaded does not upload the same
		// picture twice.
		if (loadPicUri != null) {
			addTask(new FetchAndSaveImage().execute(loadPicUri));
			loadPicUri = null;
		}

		List<Map<String, String>> orgList = account.getOrganizations();

		// Both lists are rebuilt from scratch, so a repeated accountLoaded does not duplicate
		// entries.
		schoolNumbers.clear();
		callLabels.clear();

		for (Map<String, String> orgDict : orgList) {
			// Only organizations with a valid phone number are added, and each adds to both lists
			// in one step, which keeps the two lists the same length and aligned.
			if (PLUtil.validateString(orgDict.get("phoneNumber"))) {
				schoolNumbers.add(orgDict.get("phoneNumber"));
				callLabels.add(String.format(getString(R.string.Call_placeholder), orgDict.get("name")));
			}
		}

		TextView name = (TextView) findViewById(R.id.name);
		name.setText(account.getName());

		if (PLUtil.validateString(account.getProfilePicUrl()))
			profileImageView.setImageUrl(account.getProfilePicUrl(), NetworkUtil.getSharedImageLoader());

		// Hide password section if myAccount and no edit password permission or not myAccount.
		if (!isMyAccount || !PLUtil.checkPermission("editMyPassword")) {
			findViewById(R.id.changePassword).setVisibility(View.GONE);
			findViewById(R.id.changePasswordHeader).setVisibility(View.GONE);
		}

		// Hide Delivery Preferences section if admin app, myAccount and no edit delivery preferences permission or not myAccount.
		if (!isMyAccount || PLUtil.isAdminApp() || !PLUtil.checkPermission("editMyDeliveryPreferences")) {
			findViewById(R.id.editDeliverySettingsHeader).setVisibility(View.GONE);
			findViewById(R.id.editDeliverySettings).setVisibility(View.GONE);
		}

		// Show deliveryAddress section only if myAccount and addEditRemoveMyAddresses permission.
		if (isMyAccount && PLUtil.checkPermission("addEditRemoveMyAddresses"))
		{
			List<DeliveryAddress> phone = new ArrayList<>();
			List<DeliveryAddress> sms = new ArrayList<>();
			List<DeliveryAddress> email = new ArrayList<>();
			List<DeliveryAddress> physical = new ArrayList<>();
			// Each address goes into the bucket for its type; types other than these four are not
			// shown.
			for (DeliveryAddress deliveryAddress : account.getDeliveryAddresses())
			{
				if (deliveryAddress.getType() == DeliveryAddress.Type.PHONE)
					phone.add(deliveryAddress);
				else if (deliveryAddress.getType() == DeliveryAddress.Type.SMS)
					sms.add(deliveryAddress);
				else if (deliveryAddress.getType() == DeliveryAddress.Type.EMAIL)
					email.add(deliveryAddress);
				else if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS)
					physical.add(deliveryAddress);
			}

			Comparator<DeliveryAddress> sortByOrder = new Comparator<DeliveryAddress>() {
				@Override
				public int compare(DeliveryAddress lhs, DeliveryAddress rhs) {
					// Ascending by order. Comparing boxed Integers avoids the overflow that
					// subtracting two ints could cause. For example, orders 3, 1, 2 display as 1,
					// 2, 3.
					return Integer.valueOf(lhs.getOrder()).compareTo(rhs.getOrder());
				}
			};

			Collections.sort(phone, sortByOrder);
			Collections.sort(sms, sortByOrder);
			Collections.sort(email, sortByOrder);
			Collections.sort(physical, sortByOrder);

			// Each type fills its own container and header, and the type also drives the text of
			// that section's add row.
			addAddressesToView(phone, R.id.phones, R.id.phoneHeader, DeliveryAddress.Type.PHONE);
			addAddressesToView(sms, R.id.smsNumbers, R.id.smsNumbersHeader, DeliveryAddress.Type.SMS);
			addAddressesToView(email, R.id.emails, R.id.emailHeader, DeliveryAddress.Type.EMAIL);
			addAddressesToView(physical, R.id.addresses, R.id.addressHeader, DeliveryAddress.Type.ADDRESS);

		} else {
			// Without the permission the whole address area is hidden, and no rows are built.
			findViewById(R.id.editAddressContent).setVisibility(View.GONE);
		}

		showContentChild();
	}

	/**
	 * Rebuilds one address section. Removable addresses get an edit click and a delete button.
	 * Fixed ones are greyed out and point the user to the organizations' phone numbers. With add
	 * permission, a divider and an add row follow the rows. The header is hidden only when the
	 * list is empty and the permission is missing.
	 */
	private void addAddressesToView(List<DeliveryAddress> addresses, @IdRes int groupResID, @IdRes int headerResID, final
	DeliveryAddress.Type deliveryAddressType)
	{
		if (addresses.isEmpty() && !PLUtil.checkPermission("addEditRemoveMyAddresses"))
		{
			findViewById(headerResID).setVisibility(View.GONE);
		}
		else
		{
			final LinearLayout container = (LinearLayout) findViewById(groupResID);
			LayoutInflater inflater = LayoutInflater.from(container.getContext());
			// Clears views from any earlier call, so reloading the account does not stack
			// duplicate rows.
			container.removeAllViews();
			View separator = null;
			for (final DeliveryAddress deliveryAddress : addresses)
			{
				// Each row's divider is inflated after that row but added only when another row
				// follows, so n rows get n-1 dividers between them. For example, three rows give
				// row, divider, row, divider, row.
				if (separator != null)
					container.addView(separator);

				final View row = inflater.inflate(R.layout.new_list_row_deletable, container, false);

				row.setId(deliveryAddress.getId().intValue());

				final TextView addressTextView = (TextView) row.findViewById(R.id.row_text);
				row.setTag(deliveryAddress);
				String line1;
				if (deliveryAddress.getType() == DeliveryAddress.Type.ADDRESS)
				{
					line1 = deliveryAddress.getFullAddress();
				}
				else
				{
					line1 = deliveryAddress.getValue();
				}
				final String title = line1;
				// Rows the user cannot remove are drawn in gray as a cue that the click below does
				// not lead to editing.
				if (deliveryAddress.isRemoveAllowed())
					addressTextView.setText(PLUtil.apply2LineStyle(line1, null));
				else
					addressTextView.setText(PLUtil.apply2LineStyle(line1, null, R.color.Gray, R.color.Gray));
				addressTextView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// Removable addresses open the edit screen with a plain startActivity, so
						// no result comes back to onActivityResult.
						if (deliveryAddress.isRemoveAllowed()) {
							Intent i = getAccountIntent(AccountEditDeliveryAddress.class);
							i.putExtra("deliveryAddressID", deliveryAddress.getId());
							startActivity(i);
						} else {
							// With organization numbers, a list of call labels is shown, and the
							// tapped index selects the matching entry in schoolNumbers. Without
							// numbers, the dialog only says the item must be updated by the
							// school.
							if (schoolNumbers.size() != 0) {
								PLUtil.getAlertDialogBuilder(AccountEdit.this)
									.setTitle(R.string.Item_must_be_updated_by_school)
									.setNegativeButton(android.R.string.cancel, null)
									.setItems(callLabels.toArray(new String[callLabels.size()]), new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int item) {
											PLUtil.callPhone(schoolNumbers.get(item), AccountEdit.this);
										}
									}).show();
							} else {
								PLUtil.getAlertDialogBuilder(AccountEdit.this)
									.setMessage(getString(R.string.Item_must_be_updated_by_school))
									.setPositiveButton(R.string.ok, null)
									.show();
							}
						}
					}
				});

				if (deliveryAddress.isRemoveAllowed())
				{
					ImageButton deleteButton = (ImageButton) row.findViewById(R.id.delete);
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							PLUtil.getAlertDialogBuilder(AccountEdit.this)
								.setTitle(title)
								.setMessage(getString(R.string.This_will_be_permanently_deleted))
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										// The task gets the container and row so that, on success,
										// it can remove this row and its neighboring divider from
										// the screen.
										deleteDeliveryAddressTask = new DeleteDeliveryAddressTask(deliveryAddress,
											container, row).execute(deliveryAddress.getId());
									}
								}).setNegativeButton(android.R.string.no, null).show();
						}
					});
				}
				else
				{
					row.findViewById(R.id.delete).setVisibility(View.GONE);
				}

				container.addView(row);
				separator = inflater.inflate(R.layout.list_divider_manual, container, false);
			}

			// With permission and existing rows, a divider separates the last row from the add
			// row; an empty list gets the add row alone.
			if (PLUtil.checkPermission("addEditRemoveMyAddresses")) {
				if (!addresses.isEmpty()) container.addView(inflater.inflate(R.layout.list_divider_manual, container, false));

				TextView textView = (TextView) inflater.inflate(R.layout.new_list_row_oneline, container, false);
				textView.setText(getString(R.string.Add_placeholder, deliveryAddressType.toString(false)));
				textView.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						Intent i = getAccountIntent(AccountEditDeliveryAddress.class);
						// The type is passed by enum name. The edit screen reports back under
						// ADD_EDIT_DELIVERY_ADDRESS_CODE, whose isNewAddress extra decides whether
						// delivery settings open next.
						i.putExtra("addressType", deliveryAddressType.name());
						startActivityForResult(i, ADD_EDIT_DELIVERY_ADDRESS_CODE);
					}
				});
				container.addView(textView);
			}
		}
	}

	/* Profile Picture */

	public void editProfilePicture(View v)
	{
		// Gallery and camera intents offered as options, plus removal when a picture exists
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Options are collected in a list so that the camera and remove entries can be left out;
		// clicks are then matched by label text, not position.
		final List<String> options = new ArrayList<>();
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its photo straight into the cache file named by profilePicUrl, and
		// getUriFromAddImageIntent later receives that same name.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(PLUtil.getCachedFile(profilePicUrl)));

		// Take photo is offered only when a camera exists and some app handles the capture intent.
		if (PLUtil.isCameraAvailable(this) && PLUtil.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
			options.add(getString(R.string.Take_photo));
		}
		options.add(getString(R.string.Select_photo_from_gallery));
		// Remove is offered only when the account currently has a picture URL.
		if (PLUtil.validateString(account.getProfilePicUrl())) {
			options.add(getString(R.string.Remove_photo));
		}

		PLUtil.getAlertDialogBuilder(this)
			.setTitle(account.canEditProfilePicture() ? getString(R.string.Edit_profile_picture) : getString(R.string.Edit_profile_picture_local))
			.setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Any option that is neither Take photo nor Select photo falls to the else
					// branch, which is Remove photo.
					if (options.get(which).equals(getString(R.string.Take_photo)))
					{
						startActivityForResult(cameraIntent, TAKE_PIC_REQUEST_CODE);
					}
					else if (options.get(which).equals(getString(R.string.Select_photo_from_gallery)))
					{
						startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), CHOOSE_PIC_REQUEST_CODE);
					}
					else
					{
						processImageTask = new RemoveImageTask().execute();
					}
				}
			}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED is filtered out; any other result code is processed.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
				case CHOOSE_PIC_REQUEST_CODE:
				case TAKE_PIC_REQUEST_CODE:
					// Before the account is loaded (the screen was recreated meanwhile) the picture
					// waits in loadPicUri for accountLoaded.
					if (account == null)
						loadPicUri = PLUtil.getUriFromAddImageIntent(data, profilePicUrl);
					else
						addTask(new FetchAndSaveImage().execute(PLUtil.getUriFromAddImageIntent(data, profilePicUrl)));
					break;

				case ADD_EDIT_DELIVERY_ADDRESS_CODE:
					// Missing extras default to false, so delivery settings do not open unless the
					// edit screen marks the address as new.
					final boolean isNewAddress = data.getBooleanExtra("isNewAddress", false);

					// Go to editDeliverySettings screen if: new address, not admin app and editMyDeliveryPreferences permission
					if (isNewAddress && !PLUtil.isAdminApp() && PLUtil.checkPermission("editMyDeliveryPreferences")) {
						editDeliverySettings(null);
					}
					break;
			}
		}
	}

	/**
	 * Removes the profile picture. Accounts that may edit the picture call the server delete, and
	 * a failed call returns false without touching local data. Other accounts are only marked as
	 * locally saved. In both successful cases the URL is blanked and the account is written to the
	 * database.
	 */
	private class RemoveImageTask extends AsyncTask<Void,Void,Boolean> {

		private ProgressDialog dlg;

		@Override protected void onPreExecute() {
			dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
			dlg.show();
		}

		@Override protected Boolean doInBackground(Void... Void) {
			if (account.canEditProfilePicture()) {
				String json = Api.accountProfilePictureDelete(accountID, new VolleyFuture<String>()).getOrNull();
				if (json == null) return false;
			} else {
				account.setProfilePictureLocallySaved(true);
			}
			// An empty URL is what later makes accountLoaded skip setImageUrl and
			// editProfilePicture drop the Remove option.
			account.setProfilePicUrl("");
			DatabaseUtil.update(account);
			return true;
		}

		@Override protected void onPostExecute(Boolean success) {
			dlg.dismiss();
			if (success) {
				setProfilePicture(null);
				Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
				intent.putExtra("changeKey", 3);
				intent.putExtra("accountID", accountID);
				PLUtil.sendBroadcast(intent);
			} else {
				PLUtil.getAlertDialogBuilder(AccountEdit.this)
						.setMessage(R.string.error_occurred)
						.setPositiveButton(android.R.string.ok, null).show();
			}
			// Clears the field once this task has finished, so onDestroy has nothing left to
			// cancel.
			processImageTask = null;
		}
	}

	/**
	 * Turns the picked or captured Uri into a file. It then uploads the file, or records it as a
	 * locally kept picture, and stores the account. Null is returned only when the upload call
	 * fails; otherwise the file is returned, and onPostExecute treats a missing or non-existent
	 * file as an error.
	 */
	private class FetchAndSaveImage extends AsyncTask<Uri, Void, File>
	{
		private ProgressDialog dlg;

		@Override protected void onPreExecute() {
			dlg = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Saving_in_progress), false);
			dlg.show();
		}

		@Override protected File doInBackground(Uri... params) {
			File imageFile = PLUtil.getFileFromAddImageIntent(AccountEdit.this, params[0], profilePicUrl);

			if (imageFile != null && imageFile.exists()) {
				// Upload if this account allows it, otherwise keep the picture locally
				if (account.canEditProfilePicture()) {
					// A null result means the request failed, and the account is not updated or
					// saved.
					JSONObject json = Api.accountProfilePictureUpdate(accountID, imageFile, new VolleyFuture<JSONObject>()).getOrNull();
					if (json == null) return null;

					// If the server returns a new picture URL, the image is copied to the cache
					// file for that URL. If the copy fails, the original file is still returned.
					if (json.has("profilePicURL")) {
						account.setProfilePicUrl(json.optString("profilePicURL"));
						account.setProfilePictureLocallySaved(false);
						File newFile = PLUtil.getCachedFile(json.optString("profilePicURL"));
						if (PLUtil.copyFile(imageFile, newFile))
							imageFile = newFile;
					}
				} else {
					account.setProfilePictureLocallySaved(true);
					account.setProfilePicUrl(profilePicUrl);
				}
				// Skipped when no usable file came from the Uri, and the null or missing file then
				// leads to the error dialog.
				DatabaseUtil.update(account);
			}
			return imageFile;
		}

		@Override protected void onPostExecute(File imageFile) {
			dlg.dismiss();
			if (imageFile != null && imageFile.exists()) {
				// Set image
				//noinspection ConstantConditions
				profileImageView.setImageUrl(account.getProfilePicUrl(), NetworkUtil.getSharedImageLoader());

				// Notify other accounts that pic has been changed
				Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
				intent.putExtra("changeKey", 2);
				intent.putExtra("accountID", accountID);
				// File is Serializable, so the receiver gets the image file itself with changeKey
				// 2.
				intent.putExtra("img", imageFile);
				PLUtil.sendBroadcast(intent);
			} else {
				PLUtil.getAlertDialogBuilder(AccountEdit.this)
						.setMessage(R.string.error_occurred)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}

	/* Change Delivery Preferences */

	public void editDeliverySettings(View v)
	{
		Intent i = new Intent(this, UserDeliveryPreferences.class);
		startActivity(i);
	}

	/* Change Password */

	public void changePassword(View v)
	{
		ChangePasswordDialogFragment passwordDialog = new ChangePasswordDialogFragment();
		passwordDialog.show(getSupportFragmentManager(), "Change Password");
	}

	/**
	 * Deletes one delivery address on the server. On success it deletes the local database record,
	 * refreshes the account's address collection, broadcasts changeKey 1, and removes the row and
	 * one adjacent divider from the container.
	 */
	class DeleteDeliveryAddressTask extends AsyncTask<Long, Void, Boolean>
	{
		DeliveryAddress deliveryAddress;
		private LinearLayout container;
		private View row;
		private ProgressDialog progressDialog;

		public DeleteDeliveryAddressTask(DeliveryAddress deliveryAddress, LinearLayout container, View row)
		{
			this.deliveryAddress = deliveryAddress;
			this.container = container;
			this.row = row;
		}

		@Override protected void onPreExecute() {
			progressDialog = PLUtil.getProgressDialog(AccountEdit.this, getString(R.string.Deleting_in_progress), false);
			progressDialog.show();
		}

		@Override protected Boolean doInBackground(Long... params) {
			String json = Api.accountDeliveryAddressDelete(accountID, params[0], new VolleyFuture<String>()).getOrNull();
			// Any non-null response counts as success; the response content is not inspected.
			return json != null;
		}

		@Override
		@DebugLog
		protected void onPostExecute(Boolean success) {
			progressDialog.dismiss();
			if (success) {
				// Deleting the record and refreshing the account's collection in one block keeps
				// the loaded account in step with the database.
				DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
					@Nullable @Override public Object databaseTransaction(@NonNull Data db) throws SQLException {
						db.getDeliveryAddresses().delete(deliveryAddress);
						outerActivity().account.getDeliveryAddresses().refreshCollection();
						return null;
					}
				});

				Intent intent = new Intent("BROADCAST_ACCOUNT_CHANGED");
				intent.putExtra("changeKey", 1);
				intent.putExtra("accountID", outerActivity().accountID);
				PLUtil.sendBroadcast(intent);

				// Removes the row, then a divider at the row's old position minus one, or at
				// position 0 for the first row. Example: in [r0, d, r1, d, add], deleting r1 at
				// index 2 leaves d at index 1, which is removed. Deleting r0 at index 0 removes
				// the d that slid into index 0.
				int index = container.indexOfChild(row);
				container.removeViewAt(index);
				if (index != 0) index--;
				// Dividers are recognized by the id R.id.divider; the bounds check covers a
				// removed row that was the last child.
				if (index < container.getChildCount() && container.getChildAt(index).getId() == R.id.divider)
					container.removeViewAt(index);
			} else {
				PLUtil.getAlertDialogBuilder(outerActivity())
					.setMessage("An error occurred deleting your contact information. Please try again.").show();
			}
		}

		/**
		 * Gives the anonymous database block and the error dialog the enclosing activity.
		 */
		private AccountEdit outerActivity() {
			return AccountEdit.this;
		}
	}
}
