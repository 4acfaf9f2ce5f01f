/*
 * Holds one received inbox message, stored in the InboxMessage table through ORMLite, passed
 * between Android components as a Parcelable, and filled from server JSON by fromJSON or
 * updateFromJson. Attachments exist in two forms. The persisted attachments column holds JSON
 * text, while attachmentsArr caches the parsed array and has no column. writeToParcel and CREATOR
 * must use the same Bundle keys and types, because the parcel carries one Bundle. updateFromJson
 * can be applied again to a stored message: it overwrites some fields and keeps others when their
 * keys are absent.
 */
package net.dorrilin.common.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage implements Parcelable {

	@DatabaseField(columnName = "_id", id = true)
	private int id;
	@DatabaseField
	private String sender;
	@DatabaseField
	private String subject;
	@DatabaseField
	private String regarding;
	@DatabaseField
	private String plainText = "";
	@DatabaseField
	private String content = "";
	@DatabaseField
	private Double audioLength = 0.0;
	@DatabaseField(dataType = DataType.DATE_TIME)
	private DateTime date;
	@DatabaseField
	private Boolean anonymous;
	@DatabaseField
	private Boolean deleted;
	@DatabaseField
	private Boolean read = false;
	@DatabaseField
    private String attachments;
    /**
     * Parsed cache of attachments, filled on the first getAttachments call. It is neither stored
     * nor parcelled, so it is rebuilt from the text after loading or unparcelling.
     */
    private JSONArray attachmentsArr;

	@Override
	public String toString () {
		return String.format("<InboxMessage:%s>", id);
	}

    @Override
    public int describeContents() {
        return 0;
    }

    public Boolean getAnonymous () {
		return anonymous;
	}

	public void setAnonymous (Boolean anonymous) {
		this.anonymous = anonymous;
	}

	public Double getAudioLength () {
		return audioLength;
	}

	public void setAudioLength (Double audioLength) {
		this.audioLength = audioLength;
	}

	public String getContent () {
		return content;
	}

	public void setContent (String content) {
		this.content = content;
	}

	public DateTime getDate () {
		return date;
	}

	public void setDate (DateTime date) {
		this.date = date;
	}

	public Boolean getDeleted () {
		return deleted;
	}

	public void setDeleted (Boolean deleted) {
		this.deleted = deleted;
	}

	public int getId () {
		return id;
	}

	public void setId (int id) {
		this.id = id;
	}

	public String getPlainText () {
		return plainText;
	}

	public void setPlainText (String plainText) {
		this.plainText = plainText;
	}

	public Boolean getRead () {
		return read;
	}

	public void setRead (Boolean read) {
		this.read = read;
	}

	public String getRegarding () {
		return regarding;
	}

	public void setRegarding (String regarding) {
		this.regarding = regarding;
	}

	public String getSender () {
		return sender;
	}

	public void setSender (String sender) {
		this.sender = sender;
	}

	public String getSubject () {
		return subject;
	}

	public void setSubject (String subject) {
		this.subject = subject;
	}

    @NonNull
    public JSONArray getAttachments () {
        // Parses only once and then returns the cache, so edits made to the returned array stay in
        // memory until setAttachments writes them back to the text.
        if (attachmentsArr == null) {
            attachmentsArr = PLUtil.parseJsonArray(attachments, true);
        }

        return attachmentsArr;
    }

    /**
     * Keeps both forms in step. A null array stores the text "[]" and clears the cache, so the
     * next getAttachments parses that text.
     */
    public void setAttachments (@Nullable JSONArray attachments) {
        this.attachmentsArr = attachments;

        if (attachments != null) {
            this.attachments = attachments.toString();
        } else {
            this.attachments = "[]";
        }
    }

	@Override
	public void writeToParcel (Parcel dest, int flags) {
		Bundle data = new Bundle();

		data.putInt("id", this.id);
		data.putString("sender", this.sender);
		data.putString("subject", this.subject);
		data.putString("regarding", this.regarding);
		data.putString("plainText", this.plainText);
		data.putString("content", this.content);
		data.putDouble("audioLength", this.audioLength);
		// Sends the instant as epoch milliseconds; the zone is dropped here and chosen again when
		// reading.
		data.putLong("date", this.date.withZone(DateTimeZone.UTC).getMillis());
		data.putBoolean("anonymous", this.anonymous);
		data.putBoolean("deleted", this.deleted);
		data.putBoolean("read", this.read);
        data.putString("attachments", this.attachments);

		dest.writeBundle(data);
	}

	public static final Parcelable.Creator<InboxMessage> CREATOR = new Parcelable.Creator<InboxMessage>() {
		@Override
		public InboxMessage createFromParcel(Parcel source) {
			InboxMessage message = new InboxMessage();

			Bundle data = source.readBundle();

			message.id = data.getInt("id");
			message.sender = data.getString("sender");
			message.subject = data.getString("subject");
			message.regarding = data.getString("regarding");
			message.plainText = data.getString("plainText");
			message.content = data.getString("content");
			message.audioLength = data.getDouble("audioLength");
			// Rebuilds the same instant in UTC, then shows it in the logged-in organization's time
			// zone, so the zone read back can differ from the one written.
			message.date = (new DateTime(data.getLong("date"), DateTimeZone.UTC)).withZone(PLUtil.getLoginOrgTimezone());
			message.anonymous = data.getBoolean("anonymous");
			message.deleted = data.getBoolean("deleted");
			message.read = data.getBoolean("read");
            message.attachments = data.getString("attachments");

			return message;
		}

        @Override
        public InboxMessage[] newArray(int size) {
            return new InboxMessage[size];
        }
    };

	public static InboxMessage fromJSON (JSONObject jMessage) {
		InboxMessage message = new InboxMessage();
		updateFromJson(message, jMessage);
		return message;
	}

	public static void updateFromJson (InboxMessage message, JSONObject jMessage) {
		message.id = jMessage.optInt("messageID");
		message.subject = jMessage.optString("subject");
		message.sender = jMessage.optString("sender");
		message.date = DateUtil.parseDateTime(jMessage.optString("date"));
		// Read is sticky: once true it stays true. Otherwise it turns true only when "new" is
		// present and false. For example, {"new":false} marks the message read, while {"new":true}
		// or a missing key leaves it false.
		if (!message.read)
			message.read = jMessage.has("new") && !jMessage.optBoolean("new");
		message.regarding = jMessage.optString("regarding");
		// Only the key's presence counts, so "anonymous":false still sets true.
		message.anonymous = jMessage.has("anonymous");

		// An absent "deleted" keeps the stored value, and falls back to false only when none was
		// set.
		if (jMessage.has("deleted"))
			message.deleted = jMessage.optBoolean("deleted");
		else if (message.deleted == null)
			message.deleted = false;

		// audioLength, content (key "message"), plainText (key "plaintext") and attachments change
		// only when their keys are present, so a partial payload does not clear them.
		if (jMessage.has("audioLength"))
			message.audioLength = jMessage.optDouble("audioLength", 0);

		if (jMessage.has("message"))
			message.content = jMessage.optString("message");

		if (jMessage.has("plaintext"))
			message.plainText = jMessage.optString("plaintext");

        // Goes through setAttachments so the column text and the cache agree. A value that is not
        // an array makes optJSONArray return null, which is stored as "[]".
        if (jMessage.has("attachments")) {
            message.setAttachments (jMessage.optJSONArray("attachments"));
        }
	}
}
