package ab3d.util;

/**
 * simplify the process of exec'ing another process
 */
public class Exec
   {

      //==================================================================
      // VARIABLES
      //==================================================================

      /**
       * process we are running
       */
      private Process m_process;

      /**
       * exit value
       */
      private int m_exitValue;

      /**
       * command to run
       */
      private String m_command;

      /**
       * string description of the running process
       */
      private String m_processRan;

      //==================================================================
      // CONSTRUCTORS
      //==================================================================

      /**
       * Constructor
       *
       * @param command the command we are going to execute
       */
      public Exec(String command)
         {
            m_process = null;
            m_exitValue = -1;

            m_command = command;
         }

      //==================================================================
      // METHODS
      //==================================================================

      /**
       * Get the command string we execute
       */
      public String getCommand()
         {
            return m_command;
         }

      /**
       * run the process
       *
       * @return true success, false otherwise
       */
      public boolean run()
         {
            // An Exec starts its command at most once. After the first start, run and runWait
            // return false even when the process has ended.
            if (m_process != null)                 return false;

            return exec(m_command, false);
         }

      /**
       * run the process and wait for the process
       * to finish
       *
       * @return true success, false otherwise
       */
      public boolean runWait()
         {
            if (m_process != null)                 return false;

            return exec(m_command, true);
         }

      /**
       * Is this process still running?
       *
       * @return true yes, false otherwise
       */
      public boolean isRunning()
         {
            // not processing
            if (m_process == null)       return false;

            try
               {
                  // exitValue throws while the process is still running, which is how running is
                  // detected.
                  m_process.exitValue();
               }
            catch (IllegalThreadStateException e)
               {
                  return true;
               }
            
            return false;
         }

      /**
       * kill this process
       *
       * @return true success, false otherwise
       */
      public boolean kill(int timeToWait)
         {
            // can't kill a non-running process
            if (m_process == null)       return false;

            int cnt = 0;

            // destroy does not wait for the process to end, so the loop below polls for it.
            m_process.destroy();

            // cnt runs from 0 to timeToWait, giving up to timeToWait + 1 checks, each followed by
            // MySystem.sleep(1). A process still alive after that gives false.
            while (cnt <= timeToWait)
               {
                  if (isRunning() == false)
                     return true;

                  MySystem.sleep(1);

                  cnt++;
               }

            return false;
         }

      /**
       * Get the exit value of the command
       *
       * @return the exit status of the command or -1 if it was never started
       */
      public int exitValue()
         {
            if (m_process == null)       return -1;

            // Throws IllegalThreadStateException if the process has not ended yet.
            return m_process.exitValue();
         }

      /**
       * Start a command in the given folder (null for the current one). The command is split on
       * whitespace and run without a shell, so quoting and pipes are not interpreted. Nothing reads
       * what it prints, so that is discarded rather than left to fill a pipe.
       *
       * @return the started process
       */
      public static Process start(String command, java.io.File dir) throws java.io.IOException
         {
            return new ProcessBuilder(command.trim().split("\\s+")).directory(dir).redirectErrorStream(true)
               .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
         }

      /*** private methods **/

      /**
       * exec a program with the command given
       *
       * @param command the command to run the process
       * @return true if it went ok
       */
      private boolean exec(String command, boolean wait)
         {
            try
               {
                  m_process = start(command, null);

                  // A command that has already exited by this check succeeded only if its exit
                  // value is 0.
                  if (isRunning() == false && m_process.exitValue() != 0)               return false;

                  if (wait == false)                 return true;

                  try {
                     m_process.waitFor();
                     return true;
                  } catch (Exception e) {}


                  return false;
               }
            catch (Exception e)
               {
                  // When exec throws before the assignment, m_process stays null and a later run
                  // can try again.
                  return false;
               }
         }

   }
