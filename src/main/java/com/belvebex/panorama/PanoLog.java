package com.belvebex.panorama;

import android.util.Log;

/**
 * Replacement for android.util.Log
 * 
 * Ensures that the application does not perform logging unless it is in debuggable mode.  
 * To simplify message construction and reduce garbage, the system appends a common prefix in the form:
 * "(ThreadId)[ClassName::MethodName] Message"
 *
 * PanoLog.e(c, "method", "This is a sample message")
 * Produces Tag - (58239)[MyClass::method] This is a sample message
 * In LogCat we have two parts, the first part indicates the message priority by color 'e = ERROR', and logcat 'tag' is based on our LOG_TAG used for narrowing the output to the application.
 * The second part is specific to PanoLog, this indicates the Thread ID in parentheses, and the class and method for the message in brackets.  
 * 
 * The logcat tag is set in the strings file.
 */
public class PanoLog {
	/**
	 * Stays false until setDebuggable runs, so messages logged earlier are dropped.
	 */
	private static boolean isDebugMode = false;
	/**
	 * One builder is shared by every call; each method that appends must delete its contents after
	 * toString, or the next message would start with the previous text.
	 */
	private static StringBuilder sb = new StringBuilder();

	
	/**
	 * Wrapper for Android Logging function that considers debuggable state of the system and prefixes a standard tag.
	 * @param c				-- calling Object
	 * @param method		-- calling method
	 * @param message		-- message
	 */
	public static void v(Object c, String method, String message){
		if (isDebugMode){
			Log.v(PanoApp.LOG_TAG, constructMessage(c, method, message));
		}
	}

	/**
	 * Wrapper for Android Logging function that considers debuggable state of the system and prefixes a standard tag.
	 * @param c				-- calling Object
	 * @param method		-- calling method
	 * @param message		-- message
	 */
	public static void d(Object c, String method, String message){
		if(isDebugMode){
			Log.d(PanoApp.LOG_TAG, constructMessage(c, method, message));
		}
	}
	
	/**
	 * Wrapper for Android Logging function that considers debuggable state of the system and prefixes a standard tag.
	 * @param c				-- calling Object
	 * @param method		-- calling method
	 * @param message		-- message
	 */
	public static void i(Object c, String method, String message){
		if(isDebugMode){
			Log.i(PanoApp.LOG_TAG, constructMessage(c, method, message));
		}
	}

	/**
	 * Wrapper for Android Logging function that considers debuggable state of the system and prefixes a standard tag.
	 * @param c				-- calling Object
	 * @param method		-- calling method
	 * @param message		-- message
	 */
	public static void w(Object c, String method, String message){
		if(isDebugMode){
			Log.w(PanoApp.LOG_TAG, constructMessage(c, method, message)); 
		}
	}
	
	/**
	 * Wrapper for Android Logging function that considers debuggable state of the system and prefixes a standard tag.
	 * @param c				-- calling Object
	 * @param method		-- calling method
	 * @param message		-- message
	 */
	public static void e(Object c, String method, String message){
		if(isDebugMode){
			Log.e(PanoApp.LOG_TAG, constructMessage(c, method, message));
		}
	}
	
	public static void enter(Object c, String method){
		// Unlike v, d, i, w and e, the message is built here even when logging is off; only the
		// Log call is skipped.
		createPrefix(c, method);
		sb.append("Entering");
		String logMessage = sb.toString();
		sb.delete(0, sb.length());
		if (isDebugMode){
			Log.d(PanoApp.LOG_TAG, logMessage);
		}
	}
	
	public static void exit(Object c, String method){
		createPrefix(c, method);
		sb.append("Exiting");
		String logMessage = sb.toString();
		sb.delete(0, sb.length());
		if (isDebugMode){
			Log.d(PanoApp.LOG_TAG, logMessage);
		}
	}

	
	/**
	 * Creates prefixed message
	 * @param className
	 * @param method
	 * @param message
	 * @return
	 */
	private static String constructMessage(Object className, String method, String message){
		createPrefix(className,method);
		sb.append(message);
		String logMessage = sb.toString();
		sb.delete(0, sb.length());
		return logMessage;
	}
	
	/**
	 * Appends the thread id, class and method prefix
	 * @param c
	 * @param method
	 */
	private static void createPrefix(Object c, String method){
		// With c "PanoApp", method "onCreate" and thread 1234 this yields
		// "(1234)[PanoApp::onCreate] ".
		sb.append("(");
		sb.append(android.os.Process.myTid());
		sb.append(")[");
		// c must not be null: null fails the instanceof test and getClass would then throw. A
		// String is used as the name itself, any other object gives its runtime class's simple
		// name.
		if(c instanceof String){ // if its a String we're looking for a TAG
			sb.append(c);
		}else{
		sb.append(c.getClass().getSimpleName());
		}
		sb.append("::");
		sb.append(method);
		sb.append("] ");
	}
	
	
	
	/** Enables or disables logging.
	 * @param isDebugMode **/
	public static void setDebuggable(boolean isDebugMode){
		// The notice uses the fixed tag "BELVEBEX" rather than LOG_TAG and is printed only when
		// logging is turned on.
		if (isDebugMode){
		Log.i("BELVEBEX", "Debug mode is " + isDebugMode);
		}
		PanoLog.isDebugMode = isDebugMode;
	}
}
