package ab3d.util;

import ab3d.comm.HostMessenger;

/************************************************************************** \n
 * This abstract class is a base class that serves the purpose of
 * commanding at least one method - the message handler - which is
 * invoked when an object receives a message from some source.\n
 **************************************************************************
 */

public abstract class AB3DObj 
{
    //==================================================================
    // METHODS
    //==================================================================

    /**
     * Handle a message that is received
     *
     * @param messenger - this is essentially us
     * @param message   - the message itself
     * @param time      - message received time
     * @return error value - negative means something bad happened
     */
    public abstract int handleMsg(HostMessenger messenger, String message, ID time);

}
