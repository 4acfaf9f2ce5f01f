/*
 * Edits the notes of a serialized event passed in under "event", saves them to the database and
 * returns the updated event to the caller. A back press saves the notes and sets the result, and
 * onPause saves them otherwise, with a flag so leaving by back does not save twice. A share item
 * sends the summary and current notes as plain text, and the share intent is rebuilt on every text
 * change.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import net.dorrilin.common.model.CalendarEvent;

public class CalendarEventNotes extends PLActivity
{
    private CalendarEvent event;
    private EditText notesEditText;
    /**
     * Set on back press so the following onPause skips a second save.
     */
    private boolean backPressed;

    @Override
    protected String getAnalyticsViewTitle()
    {
        return "Event Notes";
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_event_notes);

        notesEditText = (EditText)findViewById(R.id.notes);

        notesEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                setShareIntent();
            }
        });

        event = (CalendarEvent)getIntent().getSerializableExtra("event");

        setTitle(event.getSummary());

        // setText fires afterTextChanged, but setShareIntent does nothing until the menu has
        // created the share provider.
        notesEditText.setText(event.getNotes());
    }

    @Override
    public void onBackPressed()
    {
        backPressed = true;
        saveNotes();

        final Intent intent = new Intent();
        intent.putExtra("event", event);
        // The result is set before super.onBackPressed finishes the screen, so the caller gets
        // RESULT_OK with the edited event.
        setResult(RESULT_OK, intent);

        super.onBackPressed();
    }

    private void saveNotes()
    {
        final String notes = notesEditText.getText().toString();
        event.setNotes(notes);

        DatabaseUtil.update(event);
    }

    @Override
    protected void onPause()
    {
        // Leaving by any route other than back still saves the notes, but no result is set on that
        // path.
        if (!backPressed)
            saveNotes();

        super.onPause();
    }

    private ShareActionProvider shareProvider;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        shareProvider = new ShareActionProvider(this);

        // Sets the first share intent once the provider exists; later edits replace it through
        // afterTextChanged.
        setShareIntent();

        menu.add(0, R.id.menu_share, 0, "Share")
            .setIcon(R.drawable.ic_menu_share)
            .setActionProvider(shareProvider)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    private void setShareIntent()
    {
        if (shareProvider != null)
        {
            shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener()
            {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent)
                {
                    PLUtil.analyticsTrackEvent(CalendarEventNotes.this, "Share notes");
                    return false;
                }
            });

            final Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            // Summary "Fall Fair" with notes "bring cash" shares "Fall Fair", a blank line, then
            // "bring cash".
            i.putExtra(android.content.Intent.EXTRA_TEXT, event.getSummary() + "\n\n" + notesEditText.getText().toString());

            shareProvider.setShareIntent(i);
        }
    }
}
