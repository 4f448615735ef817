package unnamed;

//operation function abstraction
public interface Task<Source,Dest,Listener> {
  /**
   * Holds one listener; a later call replaces the earlier one.
   */
  void setListener(Listener listener);

  //run target task
  void execute(Source source, Dest dest);

}
