/*
 * Shows inbox messages one per page in a ViewPager. It loads the list in a background task, then
 * builds pages through an inner PagerAdapter that reads the shared mMessages list.
 * LoadMessagesTask fills mMessages and the start index, selects the first page by hand, and only
 * then attaches the activity as page-change listener, so onPageSelected always runs with the list
 * in place. Selecting a page marks its message read both locally and on the server. Every change
 * to readIndices or deletedIndex is followed by updateResult, so the result intent is current
 * whenever the activity finishes, and bodies missing from the local copy are fetched while a page
 * is bound.
 */
package com.melnofen.community.thompson;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.CustomLink;
import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.FileLauncher;
import net.dorrilin.common.PLActivity;
import net.dorrilin.common.PLCallback;
import net.dorrilin.common.model.Data;
import net.dorrilin.common.model.InboxMessage;
import net.dorrilin.common.util.VolleyFuture;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pages through the inbox messages in the order of DatabaseUtil.getInboxMessages(), starting at
 * the message in the "id" extra. Each message shown is marked read; the result reports the list
 * positions that became read ("readIndices") and the position deleted here ("deletedIndex", -1
 * when none).
 */
public class MessageViewPager extends PLActivity implements ViewPager.OnPageChangeListener {

    private ViewPager mPager;
    private MessagePagerAdapter adapter;
    /**
     * Starts empty, so the adapter reports zero pages and the menu stays bare until
     * LoadMessagesTask replaces the list; every page position indexes into it.
     */
    private List<InboxMessage> mMessages = new ArrayList<>();
    /**
     * List positions marked read during this visit, in viewing order; a position is added only
     * when its message was still unread, so each is added at most once.
     */
    private ArrayList<Integer> readIndices = new ArrayList<>();
    /**
     * Stays -1 unless deleteMessage runs, which sets it and finishes straight away.
     */
    private int deletedIndex = -1;
    private LoadMessagesTask loadMessagesTask;
    /**
     * Kept so onDestroy can call kill on the last audio task started; each playAudio call
     * overwrites it.
     */
    private PLUtil.DownloadAndPlayAudioTask audioTask;
    /**
     * Null until the menu is built with a non-empty list, so onPageSelected checks it before
     * updating the counter.
     */
    private MenuItem mCountDisplay;
    /**
     * IDs of messages whose body has been requested while this screen is open; loadMessageBody
     * uses it to request each body at most once.
     */
    private final Set<Integer> mLoadingBodies = new HashSet<>();

    @Override
    protected String getAnalyticsViewTitle() {
        return "Inbox Message";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_view_pager);
        mPager = (ViewPager) findViewById(R.id.message_pager);
        adapter = new MessagePagerAdapter();
        mPager.setAdapter(adapter);
        // Sets an OK result with no reads and deletedIndex -1 up front, so leaving before the load
        // finishes still returns a well-formed result.
        updateResult();

        // A missing "id" extra falls back to 0; the task then looks for a message with ID 0 and,
        // failing that, asks the server for it.
        loadMessagesTask = new LoadMessagesTask(getIntent().getIntExtra("id", 0));
        PLUtil.executePooledAsyncTask(loadMessagesTask);
    }

    @Override
    protected void onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so the pager is not touched after the
        // activity is gone.
        if (loadMessagesTask != null) {
            loadMessagesTask.cancel(true);
        }
        if (audioTask != null) {
            audioTask.kill();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Until messages are loaded neither the counter nor the delete action is added;
        // onPostExecute calls invalidateOptionsMenu to rebuild the menu once the list is filled.
        if (!mMessages.isEmpty()) {
            // Pager positions are 0-based, so one is added: the third of five messages is shown
            // with 3 and 5 in the current_of_count string.
            mCountDisplay = menu.add(getString(R.string.current_of_count, mPager.getCurrentItem() + 1, mMessages.size()));
            mCountDisplay.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            menu.add(0, R.id.delete, 0, R.string.delete).setIcon(R.drawable.ic_menu_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            // Acts on the page on screen, and only after the user confirms in the dialog.
            confirmDelete(mPager.getCurrentItem());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateResult() {
        // A new intent is built each time from the whole readIndices list and deletedIndex,
        // replacing the previous result.
        Intent data = new Intent();
        data.putIntegerArrayListExtra("readIndices", readIndices);
        data.putExtra("deletedIndex", deletedIndex);
        setResult(RESULT_OK, data);
    }

    private void confirmDelete(final int position) {
        PLUtil.getAlertDialogBuilder(this)
                .setTitle(R.string.are_you_sure)
                .setMessage(R.string.delete_notification_confirmation_message)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteMessage(position);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Only one deleted position can be reported, so the viewer closes after a delete.
     */
    private void deleteMessage(int position) {
        InboxMessage message = mMessages.get(position);
        // A null anonymous flag counts as not anonymous; anonymous messages are deleted only from
        // the local database, and others are also deleted on the server with the response ignored.
        if (!Boolean.TRUE.equals(message.getAnonymous())) {
            PLUtil.analyticsTrackEvent(this, "Delete message");
            Api.InboxMessageDelete(message.getId(), VolleyListener.stringNoop);
        }
        DatabaseUtil.deleteInboxMessages(Collections.singletonList(message.getId()));
        // Recorded and pushed into the result before finish, so the caller learns which list
        // position to drop.
        deletedIndex = position;
        updateResult();
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        InboxMessage message = mMessages.get(position);
        // A null read flag counts as unread; read messages skip the database write, server call
        // and readIndices entry, so revisiting a page repeats none of them.
        if (!Boolean.TRUE.equals(message.getRead())) {
            message.setRead(true);
            // Saved locally first; for non-anonymous messages the server is told as well, with its
            // response ignored.
            DatabaseUtil.update(message);
            if (!Boolean.TRUE.equals(message.getAnonymous())) {
                Api.InboxMessageMarkAsRead(message.getId(), VolleyListener.stringNoop);
            }
            readIndices.add(position);
            // Refreshed after each new read so the result is current however the user leaves.
            updateResult();
        }
        // The first page is selected from onPostExecute before the menu is rebuilt, so the counter
        // item may not exist yet.
        if (mCountDisplay != null) {
            mCountDisplay.setTitle(getString(R.string.current_of_count, position + 1, mMessages.size()));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Reads the ordered inbox; a message that is not in it (opened from the stream) is fetched
     * from the server and shown alone.
     */
    private class LoadMessagesTask extends AsyncTask<Void, Void, List<InboxMessage>> {
        /**
         * Matched against each inbox message's getId to find the start page.
         */
        private final int messageID;
        /**
         * Set in doInBackground and read in onPostExecute; it is still -1 only when the returned
         * list is empty, a case onPostExecute returns on before using it.
         */
        private int startIndex = -1;

        LoadMessagesTask(int messageID) {
            this.messageID = messageID;
        }

        @Override
        protected List<InboxMessage> doInBackground(Void... voids) {
            // Runs on a worker thread, so the database read and the blocking server fetch below
            // stay off the main thread.
            List<InboxMessage> messages = DatabaseUtil.getInboxMessages();
            for (int i = 0; i < messages.size(); i++) {
                // The first matching message decides the start page, and the whole inbox is
                // returned for paging.
                if (messages.get(i).getId() == messageID) {
                    startIndex = i;
                    return messages;
                }
            }

            // Blocks until the request completes; a null result leaves the list empty and
            // startIndex at -1.
            JSONObject jMessage = Api.InboxMessageGet(messageID, new VolleyFuture<JSONObject>()).getOrNull();
            List<InboxMessage> single = new ArrayList<>();
            if (jMessage != null) {
                single.add(InboxMessage.fromJSON(jMessage));
                startIndex = 0;
            }
            return single;
        }

        @Override
        protected void onPostExecute(List<InboxMessage> messages) {
            // An empty list means the message was neither in the inbox nor returned by the server,
            // so the error is shown and the pager stays empty.
            if (messages.isEmpty()) {
                showError(getString(R.string.unable_to_retrieve, getString(R.string.inbox)));
                return;
            }
            // Replaced before notifyDataSetChanged so the adapter's getCount sees the new size.
            mMessages = messages;
            adapter.notifyDataSetChanged();
            // Passing false jumps straight to the start page without scrolling.
            mPager.setCurrentItem(startIndex, false);
            // Called by hand for the first page, since setting the item before the listener is
            // attached raises no callback.
            onPageSelected(startIndex);
            // Later swipes reach onPageSelected through this listener.
            mPager.addOnPageChangeListener(MessageViewPager.this);
            // Rebuilds the menu now that mMessages is non-empty, which adds the counter and the
            // delete action.
            invalidateOptionsMenu();
        }
    }

    /**
     * A message listed without its body is fetched once and saved, then its page is bound again.
     */
    private void loadMessageBody(final InboxMessage message) {
        // Fetched at most once per screen, so a message without a body is not requested again.
        if (!mLoadingBodies.add(message.getId())) {
            return;
        }
        // The fields are copied into the same InboxMessage object held in mMessages, so the pager
        // sees the body without reloading the list.
        Api.InboxMessageGet(message.getId(), new VolleyListener<JSONObject>(this) {
            @Override
            public void onResponse(final JSONObject msg) {
                super.onResponse(msg);
                // org.json gives an empty string for a missing key, so a reply without a body
                // leaves hasBody false; the page keeps its loading view, and mLoadingBodies stops
                // a second request.
                message.setContent(msg.optString("message"));
                message.setPlainText(msg.optString("plaintext"));
                // A missing audioLength becomes 0, which hides the audio row in bind.
                message.setAudioLength(msg.optDouble("audioLength", 0));
                message.setAttachments(msg.optJSONArray("attachments"));
                // Written back to the inbox table so the body is present the next time the list is
                // read.
                DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<Object>() {
                    @Nullable
                    @Override
                    public Object databaseTransaction(@NonNull Data db) throws SQLException {
                        db.getInboxMessages().update(message);
                        return null;
                    }
                });
                // Redraws the page only if it is still live; a page destroyed meanwhile is bound
                // from the updated message when it is created again.
                adapter.rebind(message);
            }
        });
    }

    private void playAudio(InboxMessage message) {
        // Stored so onDestroy can kill it; the completion callback ignores the result.
        audioTask = PLUtil.downloadAndPlayAudio(this, message.getId(), new PLCallback<Boolean, Void>() {
            @Override
            public void onPostExecute(Boolean result) {}
        });
    }

    /**
     * Images open in the image viewer; other files go through the FileLauncher, and what it cannot
     * open is shown in the in-app browser.
     */
    private void openAttachment(JSONObject attachment) {
        // A missing url becomes an empty string and is passed on as is.
        final String url = attachment.optString("url", "");
        // Any content type starting with "image", such as image/png, goes to the image viewer and
        // skips the launcher.
        if (attachment.optString("contentType", "").startsWith("image")) {
            PLUtil.viewImage(this, url);
            return;
        }
        // Both failure callbacks fall back to the in-app browser, and shouldDownloadFile answers
        // true for every file.
        FileLauncher launcher = new FileLauncher(url, this, new FileLauncher.FileLauncherCallback() {
            private void openUrl() {
                Intent i = new Intent(MessageViewPager.this, CustomLink.class);
                i.putExtra("url", url);
                startActivity(i);
            }

            @Override
            public void noFileTypeHandlerFound() {
                openUrl();
            }

            @Override
            public boolean noPotentialActivities() {
                openUrl();
                return true;
            }

            @Override
            public Boolean shouldDownloadFile() {
                return true;
            }
        });
        PLUtil.executePooledAsyncTask(launcher);
    }

    private class MessagePagerAdapter extends PagerAdapter {
        /**
         * Live page views by position, filled in instantiateItem and cleared in destroyItem, so
         * rebind can find the view of a message whose body just arrived.
         */
        private final SparseArray<View> pages = new SparseArray<>();

        @Override
        public int getCount() {
            // Reads the activity's list, so the count is 0 until LoadMessagesTask replaces
            // mMessages and calls notifyDataSetChanged.
            return mMessages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page view itself is the key object that instantiateItem returns.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = LayoutInflater.from(MessageViewPager.this).inflate(R.layout.message_view_pager_page, container, false);
            // Inflated without attaching and then added by hand, because instantiateItem must add
            // the page to the container itself.
            container.addView(page);
            pages.put(position, page);
            bind(page, mMessages.get(position));
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
            pages.remove(position);
        }

        void rebind(InboxMessage message) {
            // Finds the position by looking up the message object in mMessages; a missing message
            // gives -1, which has no page, so nothing is drawn.
            int position = mMessages.indexOf(message);
            View page = pages.get(position);
            if (page != null) {
                bind(page, message);
            }
        }

        /**
         * Sets every view of the page from the message and rebuilds the attachment rows, so it can
         * run again on the same page once the body arrives.
         */
        private void bind(View page, final InboxMessage message) {
            ((TextView) page.findViewById(R.id.message_subject)).setText(message.getSubject());
            setTextOrHide((TextView) page.findViewById(R.id.message_sender), message.getSender());
            setTextOrHide((TextView) page.findViewById(R.id.message_date),
                    message.getDate() != null ? message.getDate().toString("MMM d, yyyy h:mm a") : null);
            setTextOrHide((TextView) page.findViewById(R.id.message_regarding), message.getRegarding());

            // A body counts as present if either the HTML content or the plain text passes
            // validateString; otherwise the loading view shows and a fetch starts.
            boolean hasBody = PLUtil.validateString(message.getContent()) || PLUtil.validateString(message.getPlainText());
            page.findViewById(R.id.message_loading).setVisibility(hasBody ? View.GONE : View.VISIBLE);
            if (!hasBody) {
                loadMessageBody(message);
            }

            TextView body = (TextView) page.findViewById(R.id.message_body);
            // HTML content is used over plain text, and LinkMovementMethod makes its links
            // tappable.
            if (PLUtil.validateString(message.getContent())) {
                body.setText(Html.fromHtml(message.getContent()));
                body.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                body.setText(message.getPlainText());
            }

            TextView audio = (TextView) page.findViewById(R.id.message_audio);
            // A null length counts as 0; only a positive length shows the audio row with its
            // formatted duration.
            double audioLength = message.getAudioLength() != null ? message.getAudioLength() : 0;
            if (audioLength > 0) {
                audio.setText(String.format("%1$s (%2$s)", getString(R.string.audio), PLUtil.formatTimeString(audioLength)));
                audio.setVisibility(View.VISIBLE);
                audio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio(message);
                    }
                });
            } else {
                audio.setVisibility(View.GONE);
            }

            LinearLayout attachmentsView = (LinearLayout) page.findViewById(R.id.message_attachments);
            // Cleared first so a rebind does not duplicate rows.
            attachmentsView.removeAllViews();
            JSONArray attachments = message.getAttachments();
            if (attachments != null) {
                for (int i = 0; i < attachments.length(); i++) {
                    // Entries that are not JSON objects are skipped.
                    final JSONObject attachment = attachments.optJSONObject(i);
                    if (attachment != null) {
                        attachmentsView.addView(attachmentRow(attachmentsView, attachment));
                    }
                }
            }
        }

        private View attachmentRow(ViewGroup parent, final JSONObject attachment) {
            View row = LayoutInflater.from(MessageViewPager.this).inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false);
            NetworkImageView image = (NetworkImageView) row.findViewById(R.id.image);
            TextView mainLabel = (TextView) row.findViewById(android.R.id.text1);
            TextView secondaryLabel = (TextView) row.findViewById(android.R.id.text2);

            String contentType = attachment.optString("contentType", "");
            // The size in bytes defaults to 0 when missing and is shown through
            // Formatter.formatFileSize.
            secondaryLabel.setText(Formatter.formatFileSize(MessageViewPager.this, attachment.optLong("size", 0)));
            // Uses the same "image" prefix test as openAttachment: images show their own URL as
            // thumbnail, while PDFs and other files get a fixed icon.
            if (contentType.startsWith("image")) {
                mainLabel.setText(R.string.Image);
                PLUtil.setNetworkImageViewUrl(image, attachment.optString("url"));
            } else if (contentType.equals("application/pdf")) {
                mainLabel.setText(R.string.PDF_Document);
                PLUtil.setNetworkImageViewResource(image, R.drawable.ic_pdf);
            } else {
                mainLabel.setText(R.string.Attachment);
                PLUtil.setNetworkImageViewResource(image, R.drawable.ic_menu_attachment_light);
            }

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAttachment(attachment);
                }
            });
            return row;
        }

        private void setTextOrHide(TextView view, @Nullable String text) {
            // Text that fails validateString hides the view instead of leaving a blank line.
            if (PLUtil.validateString(text)) {
                view.setText(text);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }
}
