package com.avos.backend.fetcher;

import com.avos.backend.fetcher.json.ContentFetcherCommand;

public class CommandFetchItem extends FetchItem {
  
  /**
   * Every command item shares this one queue ID. It has no "://", so it can never equal a
   * scheme-plus-host ID built from a URL.
   */
  private static final String COMMAND_QUEUE_ID = "COMMANDS";
  private final ContentFetcherCommand command;
  
  /**
   * The caller is expected to make sure the message received is a command.
   * @param msg JSON command message
   */
  public CommandFetchItem(String msg) {
    super(COMMAND_QUEUE_ID);
    command = ContentFetcherCommand.parseCommand(msg);
  }
  
  /**
   * Returns the command parsed from the message this item was created with.
   */
  public ContentFetcherCommand getCommand() {
    return command;
  }    
}
