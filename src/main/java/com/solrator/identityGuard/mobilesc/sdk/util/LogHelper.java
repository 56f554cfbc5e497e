package com.solrator.identityGuard.mobilesc.sdk.util;

import logging.AppLog;
import logging.TaggedLogger;

/**
 * This class is responsible for logging the messages for SDK.
 */
public class LogHelper {
	
	/** 
	 * static Logger instance to log the messages for SDK
	 */
  private static TaggedLogger logger;


  /**
   * To initialize the logger instance
   * 
   * @param className the class name to get the logger
   */
  public static void initLogger(String className) {
	// This must run before any log call, because until then logger is null and every method here
	// throws NullPointerException. The field is static, so a later call replaces the logger for
	// all callers.
	logger = AppLog.getLoggerByName(className);
  }


  /**
   * This method is used to log the message at info level
   * @param tag given tag
   * @param message the message to be printed
   * 
   */
  public static void logInfo(String tag, String message) {
    // Tag and message are passed as arguments to a fixed two-placeholder format, so the message
    // text is never used as a format.
    logger.info("{}:  {}", tag, message);
  }
  
  /**
   * This method is used to log the message at info level
   * @param tag given tag
   * @param message the message to be printed, with placeholders for args
   * @param args the message arguments
   * 
   */
  public static void logInfo(String tag, String message, Object... args) {
	  // Here tag and message are joined into the format itself, so the placeholders written in
	  // message take their values from args.
	  logger.info(tag+":  "+message, args);
  }
  
  /**
   * This method is used to log the error message; without a throwable it is logged at info level
   * @param t the throwable
   * @param tag the tag to be prepended to the message
   * @param message the message to be printed
   */
  public static void logError(Throwable t, String tag, String message) {
    if (t == null)
      logger.info("{}:  {}", tag, message);
    else
      logger.errorWithThrowable(t, "{}:  {}", tag, message);
  }
    
  
  /**
   * This method is used to log the error message; without a throwable it is logged at info level
   * @param t the throwable
   * @param tag the tag to be prepended to the message
   * @param message the message to be printed, with placeholders for args
   * @param args the message arguments
   */
  public static void logError(Throwable t, String tag, String message, Object... args) {
	  // The null routing is the same as in the overload above, but the format is built from tag
	  // and message so that args fill the message placeholders.
	  if (t == null)
		  logger.info(tag+":  "+message, args);
	  else
		  logger.errorWithThrowable(t, tag+":  "+message, args);
  }
  
  
  /**
   * This method is used to log the warning message
   * @param tag the tag to be prepended to the message
   * @param message the message to be printed
   */
  public static void logWarn(String tag, String message) {
    // Like the other two-argument overloads, this passes tag and message as arguments rather than
    // joining them into the format.
    logger.warn("{}:  {}", tag, message);
  }
   
  /**
   * This method is used to log the message at warning level
   * @param tag the tag to be prepended to the message
   * @param message the message to be printed, with placeholders for args
   * @param args the message arguments
   */
  public static void logWarn(String tag, String message, Object... args) {
	  logger.warn(tag+":  "+message, args);
  }


  /**
   * This method is used to log the error message
   * @param tag the tag to be prepended to the message
   * @param message the message to be printed
   */
  public static void logError(String tag, String message) {
    logger.error("{}:  {}", tag, message);
  }
  
  /**
   * This method is used to log the error message
   * @param tag the tag to be prepended to the message
   * @param message the message to be printed, with placeholders for args
   * @param args the message arguments
   */
  public static void logError(String tag, String message, Object... args) {
	  // The format is tag, a colon and message joined together, so any placeholder text in tag is
	  // also part of the format.
	  logger.error(tag+":  "+message, args);
  }
  
  /**
   * This method is used to log the debug message
   * @param tag the tag to be prepended to the message
   * @param message the message to be printed
   */
  public static void logDebug(String tag, String message) {
    logger.debug("{}:  {}", tag, message);
  }
  
  /**
   * This method is used to log the message at warning level
   * @param tag the tag to be prepended to the message
   * @param message the message to be printed, with placeholders for args
   * @param args the message arguments
   */
  public static void logDebug(String tag, String message, Object... args) {
	  logger.warn(tag+":  "+message, args);
  }

}
