package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;

import java.io.File;

import net.dorrilin.common.model.Account;

/**
 * Base of the screens that show one account: the {@code accountID} extra (my account when it is
 * absent). The account is loaded once the subclass's onCreate has run, and then
 * {@link #accountLoaded()} is called; it is called again when an {@link AccountChangedReceiver}
 * hears that the account changed.
 * <p/>
 * The layout's view flipper ({@code R.id.flipper}) shows the content as child 0, loading as
 * child 1 and the empty view as child 2.
 */
public abstract class PLAccountActivity extends PLActivity {

    protected Account account;
    protected int accountID;
    protected boolean isMyAccount;

    /**
     * Subclasses may set it after setContentView; otherwise it is looked up by id when needed.
     */
    protected ViewFlipper viewFlipper;

    /**
     * Called on the main thread once {@link #account} is loaded, and again when it changes.
     */
    protected abstract void accountLoaded();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountID = getIntent().getIntExtra("accountID", PLUtil.getMyAccountID());
        isMyAccount = accountID == PLUtil.getMyAccountID();

        // The callback is posted to the main thread, so it runs after the subclass's onCreate.
        Account.loadAccountWithCompletion(accountID, new PLUtil.Callback<Account>() {
            @Override
            public void onSuccess(Account result) {
                if (result == null) {
                    showError(getString(R.string.unable_to_retrieve, "account information"));
                } else {
                    account = result;
                    accountLoaded();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The layout is set by now; loading shows until the account is there.
        if (account == null) {
            showLoadingChild();
        }
    }

    /**
     * Returns an intent for the given screen about this account.
     */
    protected Intent getAccountIntent(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("accountID", accountID);
        return intent;
    }

    @Nullable
    private ViewFlipper getViewFlipper() {
        if (viewFlipper == null) {
            viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        }
        return viewFlipper;
    }

    /**
     * Shows the loading child of the view flipper.
     */
    protected void showLoadingChild() {
        ViewFlipper flipper = getViewFlipper();
        if (flipper != null) {
            flipper.setDisplayedChild(1);
        }
    }

    /**
     * Shows the content child of the view flipper.
     */
    protected void showContentChild() {
        ViewFlipper flipper = getViewFlipper();
        if (flipper != null) {
            flipper.setDisplayedChild(0);
        }
    }

    /**
     * Shows loading in the view flipper; hiding it shows the content, or the empty view when the
     * layout's list ({@code android.R.id.list}) has no rows.
     */
    @Override
    public void showLoading(boolean showLoading) {
        ViewFlipper flipper = getViewFlipper();
        if (flipper == null) {
            super.showLoading(showLoading);
        } else if (showLoading) {
            flipper.setDisplayedChild(1);
        } else {
            View list = findViewById(android.R.id.list);
            if (list instanceof RecyclerView && ((RecyclerView) list).getAdapter() != null
                    && ((RecyclerView) list).getAdapter().getItemCount() == 0) {
                flipper.setDisplayedChild(2);
            } else {
                flipper.setDisplayedChild(0);
            }
        }
    }

    /**
     * Shows the picture file in the profile image ({@code R.id.profileImage}), or the view's
     * default image when the file is null.
     */
    protected void setProfilePicture(@Nullable File file) {
        View view = findViewById(R.id.profileImage);
        if (!(view instanceof ImageView)) {
            return;
        }

        ImageView imageView = (ImageView) view;
        if (file != null && file.exists()) {
            Bitmap bitmap = PLUtil.decodeFile(file, Constants.profile_picture_size, Constants.profile_picture_size);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        } else if (imageView instanceof NetworkImageView) {
            // No url shows the default image.
            ((NetworkImageView) imageView).setImageUrl(null, null);
        } else {
            imageView.setImageResource(R.drawable.account_default_full);
        }
    }

    /**
     * Listens for "BROADCAST_ACCOUNT_CHANGED" about this screen's account. The intent carries
     * {@code accountID} and {@link Account#ACCOUNT_CHANGE_KEY}: 1 a delivery address changed,
     * 2 a new profile picture (the file in {@code img}), 3 the picture was removed. The account is
     * read again from the database and {@link #accountLoaded()} runs again.
     */
    public class AccountChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("accountID", 0) != accountID) {
                return;
            }

            switch (intent.getIntExtra(Account.ACCOUNT_CHANGE_KEY, 0)) {
                case Account.ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE:
                    setProfilePicture((File) intent.getSerializableExtra("img"));
                    break;
                case Account.ACCOUNT_CHANGE_TYPE_PROFILE_PICTURE_REMOVED:
                    setProfilePicture(null);
                    break;
            }

            Account changed = DatabaseUtil.queryForId(Account.class, accountID);
            if (changed != null) {
                account = changed;
                accountLoaded();
            }
        }
    }
}
