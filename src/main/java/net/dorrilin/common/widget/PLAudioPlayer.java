/*
 * Shows an audio player inside a ViewFlipper whose displayed child is picked by a State: a
 * load-request button, a loading view, the playback controls, an error message or a no-file view.
 * A target is set either as a local File or as a remote Uri. setTarget checks the extension, or,
 * for a Uri without one, asks the server for its content type and gets the answer back through a
 * broadcast. It then either waits for the user to request a load or builds a MediaPlayer and
 * prepares it asynchronously. MediaPlayer callbacks move the state to READY or ERROR, and play,
 * pause and stop move it between READY, PLAYING and PAUSED. While playing, a Runnable on the
 * view's Handler copies the position into the seek bar; the player is released on detach and
 * rebuilt on reattach.
 */
package net.dorrilin.common.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

/**
 * ViewFlipper containing an audio player and progress bar. When not playing, the control icon
 * will be the Play button. When it's playing, the button will be a Pause button. This view can
 * either stream audio from the provided channel, or download it to local storage and play it from
 * there.
 * <p/>
 * Because this class extends ViewFlipper and manipulates the current child, it's important not to
 * use any other flipping methods, or the display can become manually corrupted.
 */
public class PLAudioPlayer extends ViewFlipper implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Extensions playable on any API level; checkSupported adds the next two lists only on newer
     * devices.
     */
    private static final List<String> SUPPORTED_FORMATS_ALL = Collections.unmodifiableList(PLUtil.newArrayList("3gp", "mp4", "m4a", "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "wav"));
    /**
     * Accepted only from API 14 (Ice Cream Sandwich) upward.
     */
    private static final List<String> SUPPORTED_FORMATS_4PLUS = Collections.unmodifiableList(PLUtil.newArrayList("mkv","mka"));
    /**
     * Accepted only from API 16 (Jelly Bean) upward.
     */
    private static final List<String> SUPPORTED_FORMATS_41PLUS = Collections.unmodifiableList(PLUtil.newArrayList("aac"));

    /**
     * Callbacks to the host. onLoadRequested hands over the remote Uri so the host can fetch it;
     * the host then supplies the result, for example through setTarget.
     */
    public interface PLAudioListener {
        void onLoadRequested(Uri target);
        void onLoadFinished();
        void onPlaybackComplete(PLAudioPlayer player);
        void onError();
    }

    /**
     * Each state maps to one flipper child in setCurrentState; READY and PAUSED both show the
     * playback child with a play icon.
     */
    public enum State {
        READY_TO_LOAD,
        LOADING,
        READY,
        PLAYING,
        PAUSED,
        ERROR,
        NO_FILE
    }

    public enum Mode {
        STREAM, LOCAL
    }

    /**
     * Child indices passed to setDisplayedChild, so they must match the order of the children in
     * the inflated layout.
     */
    private static final int REQUEST_LOAD = 0;
    private static final int LOADING = 1;
    private static final int PLAYBACK = 2;
    private static final int ERROR = 3;
    private static final int NO_FILE = 4;

    private Mode mode = Mode.LOCAL;
    private File target;
    private Uri _remoteTarget;
    /**
     * Set only when a detach actually released a player, so onAttachedToWindow rebuilds the player
     * only after such a release.
     */
    private boolean everDetached = false;

    private MediaPlayer player;
    private ImageButton internalControl;
    private TextView current, length;
    private SeekBar seekbar;

    private State currentState;
    private PLAudioListener listener;

    private Handler handler = new Handler();
    /**
     * Reposts itself every 25 ms for as long as player and seekbar are non-null. Setting the
     * progress triggers onProgressChanged, which refreshes the elapsed-time text. play and
     * onStopTrackingTouch start it; pause, stop, completion, detach and the start of a seek-bar
     * drag remove it.
     */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            if (player != null && seekbar != null) {
                PLAudioPlayer.this.seekbar.setProgress(player.getCurrentPosition());
                handler.postDelayed(this, 25);
            }
        }
    };

    public PLAudioPlayer(final Context context) {
        this(context, null);
    }

    public PLAudioPlayer(final Context context, AttributeSet attrs) {
        super(context, attrs);

        PLLog.debug("PLAudioPlayer", "Constructor");
        LayoutInflater.from(context).inflate(R.layout.plaudioplayer, this, true);

        Button requestLoad = (Button) findViewById(R.id.request_load);
        current = (TextView) findViewById(R.id.audio_position);
        length = (TextView) findViewById(R.id.audio_length);
        seekbar = (SeekBar) findViewById(R.id.audio_seekbar);
        internalControl = (ImageButton) findViewById(R.id.audio_control);

        //noinspection ConstantConditions
        internalControl.setOnClickListener(this);
        // Widens the control's touch area by row_padding on the left and right, using the hit rect
        // the control reports at this point.
        Rect rect = new Rect();
        internalControl.getHitRect(rect);
        int rowPadding = (int) getResources().getDimension(R.dimen.row_padding);
        rect.left -= rowPadding;
        rect.right += rowPadding;
        setTouchDelegate(new TouchDelegate(rect, internalControl));

        seekbar.setOnSeekBarChangeListener(this);

        requestLoad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PLLog.debug("PLAudioPlayer", "Load Requested");
                // Without a listener the button does nothing, and the state stays READY_TO_LOAD.
                if (listener != null) {
                    listener.onLoadRequested(_remoteTarget);
                    setCurrentState(State.LOADING);
                }
            }
        });

        // File takes precedence over remoteFile. Mode is read first, so a remote target set here is
        // handled in the mode the layout asks for.
        TypedArray myAttrs = context.obtainStyledAttributes(attrs, R.styleable.PLAudioPlayer);
        if (myAttrs.hasValue(R.styleable.PLAudioPlayer_mode)) {
            // A mode value of 0 means STREAM and anything else means LOCAL; when the mode
            // attribute is absent the field keeps its LOCAL default.
            mode = myAttrs.getInt(R.styleable.PLAudioPlayer_mode, 1) == 0 ? Mode.STREAM : Mode.LOCAL;
        }
        if (myAttrs.hasValue(R.styleable.PLAudioPlayer_file)) {
            setTarget(myAttrs.getString(R.styleable.PLAudioPlayer_file));
        } else if (myAttrs.hasValue(R.styleable.PLAudioPlayer_remoteFile)) {
            setTarget(Uri.parse(myAttrs.getString(R.styleable.PLAudioPlayer_remoteFile)));
        } else {
            setCurrentState(State.NO_FILE);
        }
        useExternalControl(myAttrs.getBoolean(R.styleable.PLAudioPlayer_useExternalControl, false));
        myAttrs.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        PLLog.debug("PLAudioPlayer", "Attached to window");
        // Only rebuilds when there is something to load: stream mode (which uses _remoteTarget) or
        // a local target file.
        if (everDetached && (mode != Mode.LOCAL || target != null)) {
            setupPlayer(); // Reset so if the play button is hit, it doesn't crash
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        PLLog.debug("PLAudioPlayer", "Detached from window");
        // Stops the position loop before the player is released and nulled.
        handler.removeCallbacks(progressUpdate);
        if (player != null) {
            PLLog.debug("PLAudioPlayer", "Releasing Player");
            player.release();
            player = null;
            everDetached = true;
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view) {
        if (currentState == State.PLAYING) {
            pause();
        } else {
            play();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Shows the player's own position rather than the bar value i. For example, 83500 ms
        // divided by 1000 gives 83 seconds.
        current.setText(DateUtils.formatElapsedTime(player == null ? 0 : player.getCurrentPosition() / 1000));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The state stays PLAYING during the drag, so onStopTrackingTouch can tell that it should
        // resume.
        if (player.isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(progressUpdate);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Progress is in milliseconds because onPrepared set the bar's max to the duration.
        player.seekTo(seekBar.getProgress());
        if (isPlaying()) {
            player.start();
            handler.post(progressUpdate);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        PLLog.debug("PLAudioPlayer", "Prepared");
        // Rewinds and sets the bar's range to the duration in ms, so progress maps one-to-one to
        // ms; a 215000 ms track shows a length of 215 seconds.
        player.seekTo(0);
        seekbar.setProgress(player.getCurrentPosition());
        seekbar.setMax(player.getDuration());
        length.setText(DateUtils.formatElapsedTime(player.getDuration() / 1000));
        current.setText(DateUtils.formatElapsedTime(player.getCurrentPosition() / 1000));
        setCurrentState(State.READY);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        PLLog.debug("PLAudioPlayer", "Playback complete");

        // The listener is told before the rewind, so it still sees the player at its end position.
        if (listener != null) {
            listener.onPlaybackComplete(this);
        }
        handler.removeCallbacks(progressUpdate);
        player.seekTo(0);
        //noinspection ConstantConditions
        seekbar.setProgress(0);
        setCurrentState(State.READY);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        PLLog.debug("PLAudioPlayer", "Error");
        setCurrentState(State.ERROR);
        if (listener != null) {
            listener.onError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion. setupPlayer also calls this directly, with 0 and 0, when loading throws
        // IOException.
        return true;
    }

    public void setTarget(File f) {
        target = f;
        PLLog.debug("PLAudioPlayer", "Set Target: " + target);
        // Checks run in order: null target, then the extension, then whether the file exists; a
        // missing file waits for the user to request a load.
        if (target == null) {
            setCurrentState(State.NO_FILE);
        } else if (!checkSupported(MimeTypeMap.getFileExtensionFromUrl(f.getName()))) {
            setErrorMessage("Unsupported file type");
            setCurrentState(State.ERROR);
        } else if (target.exists()) {
            setCurrentState(State.LOADING);
            setupPlayer();
        } else {
            setCurrentState(State.READY_TO_LOAD);
        }
    }

    public void setTarget(String file) {
        // A null path passes through as a null File and ends in NO_FILE.
        setTarget(file == null ? null : new File(file));
    }

    public void setTarget(Uri uri) {
        PLLog.debug("PLAudioPlayer", "Set Uri Target: " + uri);
        _remoteTarget = uri;
        // Clearing the file means setupPlayer and onAttachedToWindow work only from the Uri from
        // here on.
        target = null;
        // A null Uri clears both targets but leaves the current state and display as they are.
        if (uri != null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (PLUtil.validateString(extension)) {
                if (!checkSupported(extension)) {
                    setErrorMessage("Unsupported file type");
                    setCurrentState(State.ERROR);
                    return;
                }
            } else {
                PLLog.debug("PLAudioPlayer", "Detecting mimetype");
                final MimeTypeCheckReceiver receiver = new MimeTypeCheckReceiver();
                PLUtil.registerReceiver(receiver, "MimeCheck");
                PLUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL u = new URL(_remoteTarget.toString());
                            HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
                            urlConnection.setRequestProperty("AUTH_TOKEN", PLUtil.getAuthToken());
                            urlConnection.connect();
                            String mime = urlConnection.getContentType();
                            urlConnection.disconnect();
                            Intent mimeCheck = new Intent("MimeCheck");
                            mimeCheck.putExtra("mimeType", mime);
                            mimeCheck.putExtra("requestId", System.identityHashCode(receiver));
                            PLUtil.sendBroadcast(mimeCheck);
                        } catch (IOException e) {
                            PLLog.printStackTrace(e);
                            PLUtil.unregisterReceiver(receiver);
                        }
                    }
                });
            }

            // This step runs even while the type check is pending. In STREAM mode the player is
            // set up here, and the receiver sets it up again if the type is accepted.
            if (mode == Mode.LOCAL) { // User decides when to download
                setCurrentState(State.READY_TO_LOAD);
                // Preset so the error child shows a matching message if loading later fails.
                setErrorMessage("Error loading audio");
            } else {
                setErrorMessage("Unable to stream audio");
                setCurrentState(State.LOADING);
                setupPlayer();
            }
        }
    }

    private void initPlayer() {
        PLLog.debug("PLAudioPlayer", "Initializing MediaPlayer");

        // The player reports back to this view through onPrepared, onCompletion and onError.
        player = new MediaPlayer();

        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private void setupPlayer() {
        PLLog.debug("PLAudioPlayer", "Setup Player");
        // An existing player is stopped and reset for reuse. If reset throws
        // IllegalStateException, the player is released and a new one is built instead.
        if (player != null) {
            PLLog.debug("PLAudioPlayer", "Player already exists. Resetting...");
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.reset();
            } catch (IllegalStateException e) {
                player.release();
                PLLog.error("PLAudioPlayer", "Error resetting audio player. Creating new object.", e);
                initPlayer();
            }
        } else {
            initPlayer();
        }

        PLLog.debug("PLAudioPlayer", "Preparing");
        try {
            // LOCAL mode reads the target file through a file descriptor; STREAM mode hands the
            // Uri to MediaPlayer.
            if (mode == Mode.LOCAL) {
                FileDescriptor fd = new FileInputStream(target).getFD();
                try {
                    player.setDataSource(fd);
                } catch (IllegalStateException e1) {
                    // If the player rejects the data source in its current state, one reset and
                    // one retry follow; a second failure is not caught here.
                    player.reset();
                    player.setDataSource(fd);
                }
            } else {
                try {
                    player.setDataSource(getContext(), _remoteTarget);
                } catch (IllegalStateException e1) {
                    player.reset();
                    player.setDataSource(getContext(), _remoteTarget);
                }
            }
            // Returns at once; onPrepared later moves the state to READY, and failures arrive in
            // onError.
            player.prepareAsync();
        } catch (IOException e) {
            PLLog.printStackTrace(e);
            onError(player, 0, 0);
        }
    }

    public void setListener(PLAudioListener listener) {
        this.listener = listener;
    }

    public void useExternalControl(boolean boo) {
        // Passing false leaves the control's visibility unchanged.
        if (boo) {
            internalControl.setVisibility(View.GONE);
        }
    }

    public void play() {
        // A stream with no Uri moves to ERROR, which the switch below ignores, so nothing starts.
        if (mode == Mode.STREAM && _remoteTarget == null) {
            setCurrentState(State.ERROR);
        }
        // Playback starts only from PAUSED or READY; in every other state the call is ignored.
        switch (currentState) {
            case PAUSED:
            case READY:
                player.start();
                handler.post(progressUpdate);
                setCurrentState(State.PLAYING);
                break;
        }
    }

    public void pause() {
        if (currentState == State.PLAYING) {
            player.pause();
            handler.removeCallbacks(progressUpdate);
            setCurrentState(State.PAUSED);
        }
    }

    public void stop() {
        if (currentState == State.PLAYING) {
            // A stopped MediaPlayer must be prepared again before it can start, so the state shows
            // LOADING until onPrepared brings it back to READY at position 0.
            player.stop();
            player.prepareAsync();
            handler.removeCallbacks(progressUpdate);
            setCurrentState(State.LOADING);
        }
    }

    public void reset() {
        target = null;
        _remoteTarget = null;
        if (player != null) {
            // A player in the ERROR state is released rather than reset, so the next setupPlayer
            // builds a fresh one.
            if (currentState != State.ERROR) {
                player.reset();
            } else {
                player.release();
                player = null;
            }
        }
        setCurrentState(State.NO_FILE);
    }

    public boolean isPlaying() {
        return currentState == State.PLAYING;
    }

    /**
     * Lets the host show the loading child, for example while it fetches the file after
     * onLoadRequested.
     */
    public void startLoading() {
        setCurrentState(State.LOADING);
    }

    public State getCurrentState() {
        return currentState;
    }

    private void setCurrentState(State state) {
        PLLog.debug("PLAudioPlayer", "State = " + state.name());
        currentState = state;

        switch (currentState) {
            // READY clears the bar and notifies the listener, then deliberately falls through to
            // PAUSED to show the play icon and the playback child.
            case READY:
                //noinspection ConstantConditions
                seekbar.setProgress(0);
                if (listener != null) {
                    listener.onLoadFinished();
                }
            case PAUSED:
                internalControl.setImageResource(R.drawable.ic_play);
                setDisplayedChild(PLAYBACK);
                break;
            case READY_TO_LOAD:
                setDisplayedChild(REQUEST_LOAD);
                break;
            case LOADING:
                setDisplayedChild(LOADING);
                break;
            case PLAYING:
                internalControl.setImageResource(R.drawable.ic_pause);
                setDisplayedChild(PLAYBACK);
                break;
            case ERROR:
                setDisplayedChild(ERROR);
                break;
            case NO_FILE:
                setDisplayedChild(NO_FILE);
                break;
        }
    }

    /**
     * Only changes the mode and the error text; a target that is already set is not reloaded.
     */
    public void setMode(Mode m) {
        PLLog.debug("PLAudioPlayer", "Mode = " + m.name());
        mode = m;
        if (mode == Mode.LOCAL) {
            setErrorMessage("Error loading audio");
        } else {
            setErrorMessage("Unable to stream audio");
        }
    }

    private void setErrorMessage(String message) {
        ((TextView)findViewById(R.id.error_message)).setText(message);
    }

    /**
     * Takes an extension, not a full name, and checks the base list first, then the lists for
     * newer API levels; for example, "aac" passes only on API 16 or later.
     */
    private boolean checkSupported(String fileName) {
        boolean supported = SUPPORTED_FORMATS_ALL.contains(fileName);
        if (!supported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            supported = SUPPORTED_FORMATS_4PLUS.contains(fileName);
        }
        if (!supported && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            supported = SUPPORTED_FORMATS_41PLUS.contains(fileName);
        }
        return supported;
    }

    /**
     * The flipping methods below are no-ops, so automatic flipping can never change the child that
     * setCurrentState chose.
     */
    @Override
    public void setAutoStart(boolean b) {
    }

    @Override
    public boolean isAutoStart() {
        return false;
    }

    @Override
    public boolean isFlipping() {
        return false;
    }

    @Override
    public void setFlipInterval(int i) {
    }

    @Override
    public void startFlipping() {
    }

    @Override
    public void stopFlipping() {
    }

    private class MimeTypeCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Several receivers can be registered under the same action, so each one ignores
            // broadcasts whose requestId is not its own identity hash.
            if (intent.getIntExtra("requestId", 0) != System.identityHashCode(this)) {
                return;
            }
            // An unknown or missing MIME type yields no extension, which checkSupported rejects,
            // so the state becomes ERROR.
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(intent.getStringExtra("mimeType"));
            PLLog.debug("PLAudioPlayer", "Extension: " + ext);
            if (checkSupported(ext)) {
                // In LOCAL mode the user still decides when to download.
                if (mode == Mode.STREAM) {
                    setErrorMessage("Unable to stream audio");
                    setCurrentState(State.LOADING);
                    setupPlayer();
                }
                // Unregistered once its answer has been handled, whether supported or not.
                PLUtil.unregisterReceiver(this);
            } else {
                setErrorMessage("Unsupported file type");
                setCurrentState(State.ERROR);
                PLUtil.unregisterReceiver(this);
            }
        }
    }
}
