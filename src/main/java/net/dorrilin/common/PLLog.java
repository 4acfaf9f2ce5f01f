package net.dorrilin.common;

import android.app.Activity;
import android.util.Log;

/**
 * This class provides convenience methods to log various information
 * to Android's {@link Log} class. In addition, logging is enabled/disabled
 * based on the value of the DEBUG value in the application's BuildConfig class.
 */
public class PLLog
{
	/**
	 * Indicates whether or not logging is enabled at all.
	 */
	private static Boolean enabled = null;
	
	/**
	 * The package name of the application using this logger.
	 */
	private static String packageName;
	
	/**
	 * Main log method for the application. Allows you to specify to which priority
	 * the message will be sent, along with the text of the message.
	 * 
	 * If you wish to use a different tag, use 
	 * {@link #log(int, String, String) this} method instead.
	 * 
	 * @param	priority
	 * 			The priority to which the message will be sent.
	 * 
	 * @param	message
	 * 			The message to log.
	 */
	public static void log(final int priority, final String message)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		// Reached only after setup() has run, so enabled is non-null here; unboxing a null Boolean
		// would throw.
		if (enabled)
		{
			// Delegates to the tagged overload, which checks enabled again. The package name from
			// setup() is the tag.
			log(priority, packageName, message);
		}
	}
	
	/**
	 * Same as {@link #log(int, String) this} method, but allows the specification
	 * of a tag.
	 * 
	 * @param	priority
	 * 			The priority to which the message will be sent.
	 * 
	 * @param	tag
	 * 			The tag to associate with the message.
	 * 
	 * @param	message
	 * 			The message to log.
	 */
	public static void log(final int priority, final String tag, final String message)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		// When the BuildConfig lookup failed, enabled is false and every message is dropped.
		if (enabled)
		{
			// Log.println lets the caller pass any priority constant, such as Log.INFO or
			// Log.VERBOSE.
			Log.println(priority, tag, message);
		}
	}
	
	/**
	 * Almost the same thing as, and actually ultimately calls through to the 
	 * previous log method, but appends the specified throwable to the message, along
	 * with it's stack trace.
	 * 
	 * @param	priority
	 * 			The priority to which the message will be sent.
	 * 
	 * @param	tag
	 * 			The tag to associate with the message.
	 * 
	 * @param	message
	 * 			The message to log.
	 * 
	 * @param	e
	 * 			The throwable to report to the log.
	 */
	public static void log(final int priority, final String tag, final String message, final Throwable e)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		if (enabled)
		{
			// Joins the message and the stack trace with a newline so both go out as one entry.
			// For example, "Failed" plus a trace logs "Failed\n" followed by the trace lines.
			log(priority, tag, message + "\n" + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Shorthand {@link #error(String)} that uses the canonical class name of the current
	 * Activity as the tag to print the message under.
	 * 
	 * @param 	context
	 * 			The current instance of {@link Activity}
	 * 
	 * @param	message
	 * 			The message to print to the error log.
	 */
	public static void error(final Activity context, final String message)
	{
		// The tag is the Activity's canonical class name, which can be null for anonymous or local
		// Activity classes.
		error(context.getClass().getCanonicalName(), message);
	}
	
	/**
	 * Same as the previous method, but also prints the stack trace of the 
	 * passed in Throwable to the supplied message.
	 * 
	 * @param 	context
	 * 			The current instance of {@link Activity}
	 * 
	 * @param	message
	 * 			The message to print to the error log.
	 * 
	 * @param	cause
	 * 			The throwable whose stack trace will be printed along with the message.
	 */
	public static void error(final Activity context, final String message, final Throwable cause)
	{
		// Uses the same canonical-name tag as the two-argument overload, passing the throwable
		// along.
		error(context.getClass().getCanonicalName(), message, cause);
	}
	
	/**
	 * Shorthand {@link #error(String)} that uses the application's package name as the tag 
	 * to print the message under.
	 * 
	 * @param	message
	 * 			The message to print to the error log.
	 */
	public static void error(final String message)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		// setup() must run before this line; otherwise packageName is still null and becomes the
		// tag.
		error(packageName, message);
	}
	
	/**
	 * Prints the stack trace of the given throwable as an error log with an empty
	 * message, using the application's package name as the tag.
	 * 
	 * @param	cause
	 * 			The throwable to be printed as an error message.
	 */
	public static void error(final Throwable cause)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		// An empty message is passed, so only the throwable's stack trace carries information.
		error(packageName, "", cause);
	}
	
	/**
	 * Same as {@link #error(String)} but accepts a {@link Throwable} as an argument.
	 * Will print both the stacktrace and the supplied message.
	 * 
	 * @param	message
	 * 			The message to print to the error log.
	 * 
	 * @param	cause
	 * 			The throwable.
	 */
	public static void error(final String message, final Throwable cause)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		// setup() has already filled packageName at this point, so it is a valid tag.
		error(packageName, message, cause);
	}
	
	/**
	 * Same as {@link #error(Activity, String)} but allows you to specify 
	 * the tag yourself.
	 * 
	 * @param	tag
	 * 			The tag to use.
	 * 
	 * @param	message
	 * 			The message to print to the error log.
	 */
	public static void error(final String tag, final String message)
	{
		// Passing a null throwable lets one code path handle messages both with and without a
		// cause.
		error(tag, message, null);
	}
	
	/**
	 * Same as {@link #error(Activity, String, Throwable)} but allows you to specify
	 * the tag yourself.
	 * 
	 * @param	tag
	 * 			The tag to use.
	 * 
	 * @param	message
	 * 			The message to print to the error log.
	 * 
	 * @param	cause
	 * 			The throwable object whose stack trace will be printed.
	 */
	public static void error(final String tag, final String message, final Throwable cause)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		// Error messages are also silenced when logging is disabled; there is no separate path for
		// errors in release builds.
		if (enabled)
		{
			// Log.e is called with the throwable, so its stack trace is appended after the
			// message.
			Log.e(tag, message, cause);
		}
	}
	
	/**
	 * Shorthand {@link #debug(String)} that uses the canonical class name of the current
	 * Activity as the tag to print the message under.
	 * 
	 * @param 	context
	 * 			The current instance of {@link Activity}
	 * 
	 * @param	message
	 * 			The message to print to the debug log.
	 */
	public static void debug(final Activity context, final String message)
	{
		// The same canonical-name tag is used as in error(Activity, String).
		debug(context.getClass().getCanonicalName(), message);
	}
	
	/**
	 * Shorthand {@link #debug(String)} that uses the application's package name as the tag 
	 * to print the message under.
	 * 
	 * @param	message
	 * 			The message to print to the debug log.
	 */
	public static void debug(final String message)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		// setup() must run first, or packageName would still be null here.
		debug(packageName, message);
	}
	
	/**
	 * Same as {@link #debug(String)} but allows you to specify 
	 * the tag yourself.
	 * 
	 * @param	tag
	 * 			The tag to use.
	 * 
	 * @param	message
	 * 			The message to print to the debug log.
	 */
	public static void debug(final String tag, final String message)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		if (enabled)
		{
			// Debug output is written only when BuildConfig.DEBUG was found and true.
			Log.d(tag, message);
		}
	}
	
	/**
	 * Shorthand {@link #warn(String, String)} that uses the application's package name as the tag 
	 * to print the message under.
	 * 
	 * @param	message
	 * 			The message to print to the warning log.
	 */
	public static void warn(final String message)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		// setup() fills packageName before it is used as the tag.
		warn(packageName, message);
	}
	
	/**
	 * Same as {@link #warn(String)} but allows you to specify 
	 * the tag yourself.
	 * 
	 * @param	tag
	 * 			The tag to use.
	 * 
	 * @param	message
	 * 			The message to print to the warning log.
	 */
	public static void warn(final String tag, final String message)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		if (enabled)
		{
			// Only the message is written; there is no throwable overload for warnings.
			Log.w(tag, message);
		}
	}
	
	/**
	 * Allows you to print an Exception's stack trace as an error log message.
	 * @param	e
	 * 			The exception whose stack trace will be printed.
	 */
	public static void printStackTrace(final Exception e)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		if (enabled)
		{
			// The message is null, so the entry consists only of the exception's stack trace.
			Log.e(packageName, null, e);
		}
	}
	
	/**
	 * Allows you to print an Error's stack trace as an error log message.
	 * @param	e
	 * 			The Error whose stack trace will be printed.
	 */
	public static void printStackTrace(final Error e)
	{
		// If logging hasn't been set up yet...
		if (null == enabled)
		{
			// Do so...
			setup();
		}
		
		if (enabled)
		{
			// Error instances go through the same path as exceptions, logged at error priority.
			Log.e(packageName, null, e);
		}
	}
	
	/**
	 * Prepares logging by reading the package name and the DEBUG flag
	 * of the application's BuildConfig class.
	 */
	private static void setup()
	{
		// Obtain the application's package name...
		packageName = PLApplication.getContext().getPackageName();
		
		try
		{
			// BuildConfig is looked up by reflection in the running app's package, so one shared
			// library can read each app's own DEBUG flag.
			Class<?> c = Class.forName( packageName + ".BuildConfig" );
			
			// DEBUG is a static field, so a null instance is passed to getBoolean.
			enabled = c.getField("DEBUG").getBoolean(null);
		}
		catch (Exception ex)
		{
			// Log is called directly, not through PLLog, because enabled is still null at this
			// point.
			Log.e(packageName, "Unable to find BuildConfig class in package. Logging disabled.");
			// Any reflection failure falls back to disabled logging rather than propagating the
			// exception.
			enabled = false;
		}
	}
}
