/*
 * Declares one factory method that returns a Journal logger for a given name.
 */
package tmax.webt.util;

import jeus.util.logging.Journal;

public interface JournalFactory {
  public Journal createLogger(String logName);
}
