package cta.archiver;

import com.sri.emerald.message.EmeraldMessage;

import java.sql.SQLException;

  /** Archives messages of one type to the database; loaded by the Archiver
   *  by class name.
   */
public interface MessageProcessorInterface {

  /** Stores one message and its blob.
   *  @return true if stored, false if failed or skipped
   */
  public boolean process(EmeraldMessage message, byte blob[])
    throws SQLException;

  /** Reestablishes the database connection.
   *  @return true if reconnected
   */
  public boolean reconnect(int retryLimit, int retryInterval);

  /** Closes the database connection. */
  public void close();
} // interface MessageProcessorInterface
