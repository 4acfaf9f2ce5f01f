/*
 * Describes a composed message with a title, long and short text, an optional audio recording and
 * file attachments. It is persisted in the Message table through ORMLite and is also Serializable.
 * Boolean flags record which kinds of content the message carries, and the setters update them,
 * while checkContent and isReadyToSend judge whether that content is present. The audio and sample
 * audio File fields are not columns, but their paths in filePath and sampleAudioPath are. An id of
 * -1 marks a message without an assigned id, which changes how setAudio stores the recording.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import com.google.common.io.Files;

@DatabaseTable(tableName = "Message")
public class Message implements Serializable, PLFilter.PLFilterable {
	@DatabaseField(canBeNull = false)
	private String title;
	@DatabaseField
	private String longMessage;
	@DatabaseField
	private String shortMessage;
	@DatabaseField
	private String filePath;
	@DatabaseField
	private Boolean hasLongText;
	@DatabaseField
	private Boolean hasShortText;
	@DatabaseField
	private Boolean hasAudio;
	@DatabaseField
	private Boolean hasAttachments;
	@DatabaseField(columnName = "_id", id = true)
	private Integer id;
	@DatabaseField
	private Boolean sent;
	@DatabaseField
	private Integer batchID;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<File> attachments;

	/**
	 * Not persisted; after loading only filePath remains, which checkContent falls back to.
	 */
	private File audio;

	@DatabaseField
	private String sampleAudioPath;
	@DatabaseField
	private String sampleShortText;
	@DatabaseField
	private String sampleText;
	private File sampleAudio;


	public Message() {
		this.id = -1;
		this.title = null;
		this.longMessage = null;
		this.shortMessage = null;
		this.filePath = null;
		this.audio = null;
		this.hasAttachments = false;
		this.hasAudio = false;
		this.hasLongText = false;
		this.hasShortText = false;
		this.sent = false;
		this.attachments = new ArrayList<>();
	}

	/**
	 * The chained constructor sets each text flag from whether that string is valid, and sets
	 * hasAudio from audio being non-null. It may also point audio at the fixed per-id file, which
	 * the next lines replace with the given file.
	 */
	public Message(int id, String title, String longMessage, String shortMessage, File audio, Integer batchID,
				   Boolean hasAttachments, Boolean sent) {
		this(id, title, PLUtil.validateString(longMessage), PLUtil.validateString(shortMessage),
			(audio != null), hasAttachments, sent);
		this.longMessage = longMessage;
		this.shortMessage = shortMessage;
		this.audio = audio;
		if (audio != null) filePath = audio.getPath();
		this.attachments = new ArrayList<>();
		this.sent = sent;
		this.batchID = batchID;
	}

	public Message(int id, String title, Boolean hasLongMessage, Boolean hasShortMessage, Boolean hasAudio,
				   Boolean hasAttachments, Boolean sent) {
		this.id = id;
		this.title = title;
		this.hasLongText = hasLongMessage;
		this.hasShortText = hasShortMessage;
		this.hasAudio = hasAudio;
		// Assumes the recording sits at message-<id>.wav in the files directory, e.g.
		// message-42.wav for id 42; filePath is not set here.
		if (hasAudio) {
			this.audio = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
		}
		this.sent = sent;
		this.hasAttachments = hasAttachments != null ? hasAttachments : false;
		this.attachments = new ArrayList<>();
	}

	/**
	 * Copies references, so the copy shares the attachments list and the audio File with the
	 * original; sample fields are not copied.
	 */
	public Message(Message copyFrom) {
		this.id = copyFrom.id;
		this.title = copyFrom.title;
		this.hasLongText = copyFrom.hasLongText;
		this.hasShortText = copyFrom.hasShortText;
		this.hasAudio = copyFrom.hasAudio;
		this.hasAttachments = copyFrom.hasAttachments;
		this.longMessage = copyFrom.longMessage;
		this.shortMessage = copyFrom.shortMessage;
		this.filePath = copyFrom.filePath;
		this.audio = copyFrom.audio;
		this.attachments = copyFrom.attachments;
		this.sent = copyFrom.sent;
		this.batchID = copyFrom.batchID;
	}

	@Override
	public String toString () {
		return String.format("<Message:%s>", this.id);
	}

	public Boolean hasLongText() {
		return this.hasLongText;
	}

	public Boolean hasShortText () {
		return this.hasShortText;
	}

	public Boolean hasAudio() {
		return this.hasAudio;
	}

	public Boolean hasAttachments() {
		return this.hasAttachments;
	}

	/**
	 * Uses the hasAudio flag, not the file, so a titled message flagged for audio counts even when
	 * the recording is missing.
	 */
	public Boolean isReadyToSend() {
		return PLUtil.validateString(title) && (PLUtil.validateString(longMessage)
			|| PLUtil.validateString(shortMessage) || hasAudio());
	}

	/**
	 * Audio counts as content once it is sent even if the local file is gone. Otherwise the file
	 * must exist, found through audio or, when audio is null, through filePath.
	 */
	public Boolean checkContent() {
		return (hasLongText && PLUtil.validateString(longMessage))
			|| (hasShortText && PLUtil.validateString(shortMessage))
			|| (hasAudio && sent)
			|| (hasAudio && this.audio != null && this.audio.exists())
			|| (hasAudio && this.audio == null && filePath != null && new File(filePath).exists());
	}

	/** Returns true if sample messages for any categories (text, audio, etc) are present */
	public Boolean checkSampleContent() {
		// Reads the sampleAudio field directly, so audio counts only after getSampleAudio or
		// setSampleAudio has set it.
		return (hasLongText && PLUtil.validateString(sampleText))
			|| (hasShortText && PLUtil.validateString(sampleShortText))
			|| (hasAudio && sampleAudio != null && sampleAudio.exists());
	}

	/**
	 * File.equals compares paths, so a path already in the list returns false and changes nothing.
	 */
	public boolean addAttachment(File file) {
		if (attachments == null) {
			attachments = new ArrayList<>();
		}

		if (attachments.contains(file))
			return false;

		attachments.add(file);
		this.hasAttachments = true;

		return true;
	}

	/**
	 * Clears hasAttachments whenever the list ends up empty, even if the removed file was not in
	 * it.
	 */
	public void removeAttachment(File attachment) {
		attachments.remove(attachment);

		if (attachments.isEmpty()) {
			this.hasAttachments = false;
		}
	}

	@Override
	public String getFilterString() {
		return title;
	}

	public List<File> getAttachments() {
		return this.attachments;
	}

	public File getAudio() {
		return this.audio;
	}

	public void setAudio(File audio) {
		if (audio != null) {
			this.hasAudio = true;
			// With id 42, the file is moved to message-42.wav. If the move throws, the previous
			// audio File is kept.
			if (id != -1) {
				// a message with an ID keeps its audio under a fixed name in the app's files directory
				try {
					File updatedTarget = new File(PLApplication.getContext().getFilesDir(), "message-" + id + ".wav");
					Files.move(audio, updatedTarget);
					this.audio = updatedTarget;
				} catch (Exception e) {
					PLLog.printStackTrace(e);
				}
			} else {
				this.audio = audio;
			}
			// Both values are recomputed from the resulting file, so a failed move with no earlier
			// audio leaves hasAudio false and filePath null.
			this.hasAudio = this.audio != null;
			filePath = this.hasAudio ? this.audio.getPath() : null;
		} else {
			// A null file clears the reference and path but leaves hasAudio as it was.
			filePath = null;
			this.audio = null;
		}
	}

	public void deleteAudio() {
		hasAudio = false;
		audio.delete();
	}

	public String getFilePath() {
		return this.filePath;
	}

	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getLongMessage() {
		return this.longMessage;
	}

	public void setLongMessage(String mlongMessage) {
		// Trims before the validity check, so whitespace-only text does not set hasLongText. The
		// flag is only set here and is never cleared.
		if (mlongMessage != null) {
			this.longMessage = mlongMessage.trim();
		} else {
			this.longMessage = mlongMessage;
		}
		if (PLUtil.validateString(this.longMessage)) {
			this.hasLongText = true;
		}
	}

	public Boolean getSent() {
		return this.sent;
	}

	public void setSent(Boolean sent) {
		this.sent = sent;
	}

	public String getShortMessage() {
		return this.shortMessage;
	}

	public void setShortMessage(String shortMessage) {
		if (shortMessage != null) {
			this.shortMessage = shortMessage.trim();
		} else {
			this.shortMessage = shortMessage;
		}

		// Same rule as setLongMessage: trimmed valid text sets hasShortText, and clearing the text
		// leaves the flag set.
		if (PLUtil.validateString(this.shortMessage)) {
			this.hasShortText = true;
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title.trim();
	}

	public Integer getBatchID() {
		return batchID;
	}

	public void setBatchID(Integer batchID) {
		this.batchID = batchID;
	}

	public void setHasAttachments(Boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public File getSampleAudio() {
		// A stored path wins. Otherwise the path is derived from batchID and id, e.g.
		// sample-7-42.wav for batch 7 and id 42, and saved in sampleAudioPath so it persists.
		if (sampleAudio == null && PLUtil.validateString(sampleAudioPath)) {
			sampleAudio = new File(sampleAudioPath);
		} else if (sampleAudio == null) {
			sampleAudio = new File(PLApplication.getContext().getFilesDir(), "sample-" + batchID + "-" + id + ".wav");
			sampleAudioPath = sampleAudio.getPath();
		}
		return sampleAudio;
	}

	public void setSampleAudio(File sampleAudio) {
		this.sampleAudio = sampleAudio;
		this.sampleAudioPath = sampleAudio.getPath();
	}

	public String getSampleShortText() {
		return sampleShortText;
	}

	public void setSampleShortText(String sampleShortText) {
		this.sampleShortText = sampleShortText;
	}

	public String getSampleText() {
		return sampleText;
	}

	public void setSampleText(String sampleText) {
		this.sampleText = sampleText;
	}
}
