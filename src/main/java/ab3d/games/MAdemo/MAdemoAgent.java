package ab3d.games.MAdemo;

import ab3d.agent.Agent;

/**
 * Both lifecycle methods are empty, so this agent does nothing when run or stopped.
 */
public class MAdemoAgent extends Agent
{
  public void run()
  {

  } // end run

  public void stop()
  {

  } // end stop

}
