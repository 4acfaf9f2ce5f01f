/*
 * Holds constants shared across classes: broadcast action names, view-flipper indexes, row-map
 * keys and configuration values. The configuration values are read from app resources when the
 * class is first initialized, through PLApplication.getContext(), so that context must be
 * available before any member of this class is first touched.
 */
package net.dorrilin.common;

/**
 * Container for constant values.
 * Put constants that must be used on multiple classes in here.
 */
public abstract class Constants
{

    public static final String BOUNDARY =  "---------------------------14737809831466499882746641449";

    /********************************
     * BROADCAST ACTION CONSTANTS
     ********************************/

    public static final String BROADCAST_LOG_IN = "BROADCAST_LOG_IN";

    public static final String BROADCAST_LOG_OUT = "BROADCAST_LOG_OUT";

    public static final String BROADCAST_MY_EVENTS_CHANGED = "BROADCAST_MY_EVENTS_CHANGED";

    public static final String BROADCAST_ACCOUNT_CHANGED = "BROADCAST_ACCOUNT_CHANGED";

    public static final String BROADCAST_CHANGE_DISTRICT = "BROADCAST_CHANGE_DISTRICT";

    /**
     * The action string lacks the "BROADCAST_" prefix the other actions use; senders and receivers
     * must match this value, not the constant's name.
     */
    public static final String BROADCAST_LOAD_FINISHED = "LOAD_FINISHED";



    /********************************
     * FLIPPER ENUMERATIONS
     ********************************/
    // View Flipper Display List
    public static final int LIST_LOADING = 0, LIST_CONTENT = 1;

    // View Flipper Indexes
    public static final int LIST2_LIST_INDEX = 0, LIST2_LOADING_INDEX = 1, LIST2_EMPTY_INDEX = 2;

    /********************************
     * Child Adapter Constants
     ********************************/
    public static final int CHILD_LOADING = 0, CHILD_CONTENT = 1;

    public static final String KEY_TYPE = "key_type";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_SUBTITLE = "key_subtitle";
    public static final String KEY_DETAIL = "key_detail";

    /********************************
     * Configuration Constants
     ********************************/
    public static final String COMM_AUTH_TOKEN = PLApplication.getContext().getResources().getString(R.string.comm_auth_token);

    /**
     * Read once at class initialization, so a resource change takes effect only after the process
     * restarts.
     */
    public static final String GCM_SENDER_ID = PLApplication.getContext().getResources().getString(R.string.gcm_sender_id);

    /**
     * getDimension returns a float pixel size for the current density, and the cast truncates it,
     * so 72.75 becomes 72.
     */
    public static int one_line_row_height = (int) PLApplication.getContext().getResources().getDimension(R.dimen.one_line_row_height);

    public static int two_line_row_height = (int) PLApplication.getContext().getResources().getDimension(R.dimen.two_line_row_height);

    public static int card_image_height = (int) PLApplication.getContext().getResources().getDimension(R.dimen.card_image_height);

    public static int three_line_row_height = (int) PLApplication.getContext().getResources().getDimension(R.dimen.three_line_row_height);

    public static int profile_picture_size = (int) PLApplication.getContext().getResources().getDimension(R.dimen.profile_picture_size);

    /**
     * Integer resource read once, like the values above.
     */
    public static int calendar_refresh_frequency_minutes = PLApplication.getContext().getResources().getInteger(R.integer.calendar_refresh_frequency_minutes);

    /**
     * 24 hours × 60 minutes.
     */
    public static int one_day_in_minutes = 1440;
}
