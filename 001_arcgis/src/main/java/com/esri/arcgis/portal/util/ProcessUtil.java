package com.esri.arcgis.portal.util;

import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.OSUtil;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.Pipe;
import com.esri.arcgis.discovery.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * This class has convenience methods to start and stop external programs
 */

public class ProcessUtil
{
    private static String pidsDir = null;

    private static final String[] strings;
    static {
        // decode the string table
        String[] buf = new String[41];
        int off = 0;
        String s = "\140\117\174\113";
        int p = -1;
        decode:
        do {
            char[] cs = s.toCharArray();
            int i = 0, n = cs.length;
            while ( i < n ) {
                switch ( i++ % 5 ) {
                    case 0: cs[ i - 1 ] ^= 78; break;
                    case 1: cs[ i - 1 ] ^= 63; break;
                    case 2: cs[ i - 1 ] ^= 21; break;
                    case 3: cs[ i - 1 ] ^= 47; break;
                    default: cs[ i - 1 ] ^= 125;
                }
            }
            s = new String( cs ).intern();
            switch ( p ) {
                case 0: buf[ off ] = s; off = 2; p = 1; s = "\143\134"; break;
                case 1: buf[ off ] = s; off = 3; p = 2; s = ""; break;
                case 2: buf[ off ] = s; off = 4; p = 3; s = ""; break;
                case 3: buf[ off ] = s; off = 5; p = 4; s = "\156\022\140\017"; break;
                case 4: buf[ off ] = s; off = 6; p = 5; s = "\076\124\174\103\021\156\022\054"; break;
                case 5: buf[ off ] = s; off = 7; p = 6; s = ""; break;
                case 6: buf[ off ] = s; off = 8; p = 7; s = ""; break;
                case 7: buf[ off ] = s; off = 9; p = 8; s = "\141\135\174\101\122\075\127"; break;
                case 8: buf[ off ] = s; off = 10; p = 9; s = "\140\117\174\113"; break;
                case 9: buf[ off ] = s; off = 11; p = 10; s = "\140\117\174\113"; break;
                case 10: buf[ off ] = s; off = 12; p = 11; s = "\064\120\172\104\030\053\117\160\135"; break;
                case 11: buf[ off ] = s; off = 13; p = 12; s = "\073\114\160\135\123\040\136\170\112"; break;
                case 12: buf[ off ] = s; off = 14; p = 13; s = "\017\115\166\174\062\015"; break;
                case 13: buf[ off ] = s; off = 15; p = 14; s = "\072\120\170\114\034\072"; break;
                case 14: buf[ off ] = s; off = 16; p = 15; s = "\075\117\164\135\026"; break;
                case 15: buf[ off ] = s; off = 17; p = 16; s = ""; break;
                case 16: buf[ off ] = s; off = 18; p = 17; s = ""; break;
                case 17: buf[ off ] = s; off = 19; p = 18; s = ""; break;
                case 18: buf[ off ] = s; off = 20; p = 19; s = ""; break;
                case 19: buf[ off ] = s; off = 21; p = 20; s = ""; break;
                case 20: buf[ off ] = s; off = 22; p = 21; s = ""; break;
                case 21: buf[ off ] = s; off = 23; p = 22; s = ""; break;
                case 22: buf[ off ] = s; off = 24; p = 23; s = "\141\135\174\101\122\075\127"; break;
                case 23: buf[ off ] = s; off = 25; p = 24; s = ""; break;
                case 24: buf[ off ] = s; off = 26; p = 25; s = "\143\134"; break;
                case 25: buf[ off ] = s; off = 27; p = 26; s = "\045\126\171\103\135\143\006"; break;
                case 26: buf[ off ] = s; off = 28; p = 27; s = "\140\117\174\113"; break;
                case 27: buf[ off ] = s; off = 29; p = 28; s = ""; break;
                case 28: buf[ off ] = s; off = 30; p = 29; s = ""; break;
                case 29: buf[ off ] = s; off = 31; p = 30; s = ""; break;
                case 30: buf[ off ] = s; off = 32; p = 31; s = "\141\135\174\101\122\075\127"; break;
                case 31: buf[ off ] = s; off = 33; p = 32; s = ""; break;
                case 32: buf[ off ] = s; off = 34; p = 33; s = ""; break;
                case 33: buf[ off ] = s; off = 35; p = 34; s = "\143\134"; break;
                case 34: buf[ off ] = s; off = 36; p = 35; s = ""; break;
                case 35: buf[ off ] = s; off = 37; p = 36; s = ""; break;
                case 36: buf[ off ] = s; off = 38; p = 37; s = "\045\126\171\103\135\143\006\065"; break;
                case 37: buf[ off ] = s; off = 39; p = 38; s = "\140\117\174\113"; break;
                case 38: buf[ off ] = s; off = 40; p = 39; s = "\140\117\174\113"; break;
                case 39: buf[ off ] = s; break decode;
                default: buf[ off ] = s; off = 1; s = ""; p = 0; break;
            }
        } while ( true );
        strings = buf;
        pidsDir = null;
        try { pidsDir = PathFinder.getPidsDir( true ); }
        catch( Exception e ) { throw new RuntimeException( e ); }
    }

    /**
     * Get the process ID associated with this Java VM process
     *
     * @return the process ID associated with this Java VM process; null is
     * returned if the process ID is unavailable.
     */
    public static String getProcessID()
    {
        String pid = ManagementFactory.getRuntimeMXBean().getName();

        if (pid != null)
        {
            // some PID; now split
            String[] parts = pid.split("@", 0);
            return parts[0];    // PID
        }

        return pid;
    }

    /**
     * Generates the PID file
     *
     * @throws Exception thrown if anything goes awry
     * @param content Contents of the pid file. If null or "", the file is
     * left empty
     * @return processid The process ID (pid). This is also the name of the pid
     * file
     */
    public static String writePidFile(String content) throws Exception
    {
        String processid = getProcessID();
        File file = new File(pidsDir + File.separator + processid + strings[0]);

        try
        {
            file.createNewFile();
            if (content == null || content.equals(""))
                return processid;
            FileUtil.writeStringToFile(file.getCanonicalPath(), content, true);
        }
        catch (Exception e)
        {
            throw e;
        }

        return processid;
    }

    /**
     * Deletes the PID file
     * @return true if file deleted or didn't exist
     */
    public static boolean deletePidFile()
    {
        String processid = getProcessID();
        File file = new File(pidsDir + File.separator + processid + strings[28]);
        if (file.exists())
            return file.delete();
        return true;
    }

    /**
     * Generates the PID file in the given folder
     * @param content Contents of the pid file. If null or "", the file is left empty
     * @param dir the folder of the pid file
     * @return the process ID, which is also the name of the pid file
     */
    public static String writePidFile(String content, String dir) throws Exception
    {
        String processid = getProcessID();
        File file = new File(dir + File.separator + processid + strings[0]);
        file.createNewFile();
        if (content != null && !content.equals(""))
            FileUtil.writeStringToFile(file.getCanonicalPath(), content, true);
        return processid;
    }

    /**
     * Deletes the PID file from the given folder
     * @return true if file deleted or didn't exist
     */
    public static boolean deletePidFile(String dir)
    {
        File file = new File(dir + File.separator + getProcessID() + strings[28]);
        if (file.exists())
            return file.delete();
        return true;
    }

    /**
     * This method will execute a local program in its own local process.
     * Standard out and stderr of the program are piped to ostream. Note that
     * this method does not wait for the executed program to finish before
     * returning.
     * @param homeDirPath executable is invoked from this directory
     * @param prog the name of the program to be run
     * @param args set of arguments to pass to the external program
     * @param makeDaemon whether or not the pipe thread started by this method
     * should be a daemon thread
     * @param ostream where the output of the program is written to
     * @return a reference to the pipe that hooks up the external program to this java wrapper
     * @throws Exception thrown if anything untoward happens
     */
    public static Pipe execProcess(String homeDirPath, String prog, String[] args,
                                   boolean makeDaemon, OutputStream ostream)
            throws Exception
    {
        ProcessBuilder pb = generateShellProcessBuilder(homeDirPath, prog, args);
        Process proc = pb.start();
        Pipe pipe = new Pipe(proc.getInputStream(), ostream);
        pipe.setDaemon(makeDaemon);
        pipe.start();

        return pipe;
    }

    /**
     * Same as above, output is written to the stdout of this VM
     * @param homeDirPath executable is invoked from this directory
     * @param prog the name of the program to be run
     * @param args set of arguments to pass to the external program
     * @param makeDaemon Whether or not the pipe thread started by this method
     * should be a daemon thread
     * @return a reference to the pipe that hooks to the external program
     * @throws Exception thrown if anything untoward happens
     */
    public static Pipe execProcess(String homeDirPath, String prog,
                                    String[] args, boolean makeDaemon)
    throws Exception
    {
        ProcessBuilder pb = generateShellProcessBuilder(homeDirPath, prog, args);
        Process proc = pb.start();
        Pipe pipe = new Pipe(proc.getInputStream(), System.out);
        pipe.setDaemon(makeDaemon);
        pipe.start();

        return pipe;
    }

    /**
     * Same as above, with the pipe running as a daemon thread
     *
     * @param homedirPath executable is invoked from this directory
     * @param prog the name of the program to be run
     * @param args set of arguments to pass to the external program
     * @return a reference to the pipe that hooks to the external program
     * @throws Exception thrown if anything untoward happens
     */
    public static Pipe execProcess(String homedirPath, String prog,
                                    String[] args) 
    throws Exception
    {
        return execProcess(homedirPath, prog, args, true);
    }

    /**
     * Create a process builder appropriate for the OS
     *
     * @param homedirPath executable is invoked from this directory
     * @param prog the name of the program to be run
     * @param args set of arguments to pass to the external program
     * @return a ProcessBuilder appropriate for the OS
     */
    public static ProcessBuilder generateShellProcessBuilder(String homedirPath, 
                                                             String prog, 
                                                             String[] args)
    {
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(new File(homedirPath));
        pb.redirectErrorStream(true);

        List cmdlist = new ArrayList();
        if (OSUtil.isWindows())
        {
            cmdlist.add(strings[30]);
            cmdlist.add(strings[29]);
            cmdlist.add("");
            cmdlist.add(prog);
        }
        else
            cmdlist.add(prog);

        if (args != null)
            for (String arg : args)
                cmdlist.add(arg);

        if (OSUtil.isWindows())
            cmdlist.add("");
        pb.command(cmdlist);
        return pb;
    }

    /**
     * Same as above, but waits for process to exec before returning. Output is
     * sent to the stdout of this VM
     * @param pb the process builder to use
     * @throws IOException thrown if anything untoward happens
     * @throws InterruptedException thrown if anything untoward happens
     */
    public static void waitForProcessExec(ProcessBuilder pb) 
    throws IOException, InterruptedException
    {
        Process proc = pb.start();
        Pipe pipe = new Pipe(proc.getInputStream(), System.out);
        pipe.start();
        proc.waitFor();
    }

    /**
     * Same as above, but output is sent to an output stream
     * @param pb the process builder to use
     * @param ostream the outputstream to route the process output to
     * @return reference to the process started
     * @throws IOException thrown if anything untoward happens
     * @throws InterruptedException thrown if anything untoward happens
     */
    public static Process waitForProcessExec(ProcessBuilder pb, OutputStream ostream)
    throws IOException, InterruptedException
    {
        Process proc = pb.start();
        Pipe pipe = new Pipe(proc.getInputStream(), ostream);
        pipe.start();
        proc.waitFor();
        return proc;
    }

    /**
     * Kills all processes listed in the pid files and deletes those files.
     * @throws Exception thrown if anything untoward happens
     */
    public static void killProcessesFromPidFiles()
        throws Exception
    {
        String pidsDir = PathFinder.getPidsDir(false);
        File pidRepository = new File(pidsDir);
        File[] files = pidRepository.listFiles();     // this is an array of all pid files in pidRepository

        List<String> pids = new ArrayList<String>();
        for (File f : files)
        {
            String pid = null;
            try
            {
                // read file contents to get the PID
                if (f.getName().contains(strings[15]) ||
                    f.getName().contains(strings[12]) ||
                    f.getName().contains( strings[16]) )
                    pid = FileUtil.readFileAsString(f.getAbsolutePath());
                // the name of the file is the pid if the above is not the case.
                else
                {
                    String fileName = StringUtil.normalize(f.getName(), StringUtil.LOWER);
                    if (fileName.endsWith(strings[11]))
                        pid = f.getName().replace(strings[10], "");
                }
            }
            catch (Exception e)
            {
                throw e;
            }

            try
            {
                if(pid != null)
                {
                    pids.add(pid);
                    f.delete();
                }
            }
            catch (Exception e)
            {
                throw e;
            }
        }  //end of for loop
        
        // Now do the real killing of processes
        killPids(pids);
        String userid = System.getProperty(strings[13]);

       String filter = strings[14];
       if (OSUtil.isWindows())
           filter = filter + strings[17];
       kill(filter, userid);
    }

    /**
     * Convenience way of killing processes
     * @param pids List of pid, each of which is an integer
     * @return exit code of kill command
     * @throws Exception thrown if anything untoward happens
     */
    private static int killPids(List<String> pids) throws Exception
    {
        if (pids.size() <= 0)
            return 0;
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        ArrayList cmdlist = new ArrayList();
        String pidsList = "";
        if (OSUtil.isWindows())
        {
            String taskkill =
                PathFinder.getFrameworkDir() + File.separator +
                strings[20] + File.separator + strings[25];
            if (new File(taskkill).exists())
                cmdlist.add(taskkill);
            else
                return 0;

            cmdlist.add(strings[22]);
            cmdlist.add(strings[23]);
            cmdlist.add(strings[21]);
        }
        else
        {
            cmdlist.add(strings[24]);
            cmdlist.add(strings[26]);
            pidsList = strings[27];

        }

        // skip PIDs that are not numbers
        for (String pid : pids)
        {
            try
            {
                Integer.valueOf(pid); // check for NumberFormatException
                if (OSUtil.isWindows())
                    cmdlist.add(pid);
                else
                    pidsList += (" " + pid);
            }
            catch (NumberFormatException e)
            {
                // do nothing; PID not correct.
            }
        }
        if (!OSUtil.isWindows())
            cmdlist.add(pidsList);

        pb.command(cmdlist);
        Process killprocess = pb.start();

        return killprocess.waitFor();
    }

    /**
     * Method to kill apps
     * @param app the app to kill
     * @param taskOwner leave this null to kill processes regardless of owner;
     * when supplied on non-Windows systems, only processes owned by taskOwner
     * are targeted
     * @return exit code of kill command
     * @throws Exception thrown if anything untoward happens
     */
    public static int kill(String app, String taskOwner)
    throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        ArrayList cmdlist = new ArrayList();
        if (OSUtil.isWindows())
        {
            String taskkill =
                PathFinder.getFrameworkDir() + File.separator +
                strings[8] + File.separator + strings[4];
            if (new File(taskkill).exists())
                cmdlist.add(taskkill);
            else
                return 0;
            cmdlist.add(strings[1]);
            cmdlist.add(strings[3]);
            cmdlist.add(strings[7]);
            cmdlist.add(app);
        }
        else
        {
            cmdlist.add(strings[9]);
            cmdlist.add(strings[2]);
            String owner = strings[6];
            if (taskOwner != null)
                owner += (strings[5] + taskOwner);
            cmdlist.add(owner + " " + app);
        }

        pb.command(cmdlist);

        Process killprocess = pb.start();

        return killprocess.waitFor();
    }

    public static int kill(int pid, String taskOwner)
    throws Exception
    {
        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        ArrayList cmdlist = new ArrayList();
        if (OSUtil.isWindows())
        {
            String taskkill =
                PathFinder.getFrameworkDir() + File.separator +
                strings[31] + File.separator + strings[34];
            if (new File(taskkill).exists())
                cmdlist.add(taskkill);
            else
                return 0;
            cmdlist.add(strings[36]);
            cmdlist.add(strings[37]);
            cmdlist.add(strings[33]);
            cmdlist.add(String.valueOf(pid));
        }
        else
        {
            cmdlist.add(strings[32]);
            cmdlist.add(strings[35]);
            cmdlist.add(strings[38] + String.valueOf(pid) + "");
        }

        pb.command(cmdlist);

        Process killprocess = pb.start();

        return killprocess.waitFor();
    }

    /**
     * Kills all processes whose pid file content matches userName
     * @param userName system username owning the process
     * @throws Exception thrown if anything untoward happens
     */
    public static void killProcessesFromPidFiles(String userName)
    throws Exception
    {
        String pidsdir = PathFinder.getPidsDir(false);
        if (!(new File(pidsdir)).exists())
            return;
        File pidRepository = new File(PathFinder.getPidsDir(false));
        File[] files = pidRepository.listFiles();     // this is an array of all pid files in pidRepository
        for (File f : files)
        {
            String processOwner = null;
            try
            {
                // read file contents; kill the pid named by the file if the content is userName
                processOwner = FileUtil.readFileAsString(f.getAbsolutePath());

                String fileName = StringUtil.normalize(f.getName(), StringUtil.LOWER);
                if (StringUtil.normalize(processOwner, StringUtil.UPPER).equalsIgnoreCase(StringUtil.normalize(userName, StringUtil.UPPER)) &&
                    fileName.endsWith(strings[40]))
                {
                    kill(Integer.parseInt(f.getName().replace(strings[39], "")), null);
                    try
                    {
                        f.delete();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e)
            {
                throw e;
            }
        }
    }
    
    /**
     * Runs a command line, waits for it to complete and then returns the first output line
     * @param cmdStr Command to execute
     * @param defaultValue Value to return if cmd execution fails
     * @return The first output line
     */
    public static int runIntCommand(String[] cmdStr, int defaultValue) {
    	try {
    		Process pinfo = Runtime.getRuntime().exec(cmdStr);
		    InputStream in = pinfo.getInputStream();
		    InputStreamReader inReader = new InputStreamReader(in); 
		    BufferedReader reader = new BufferedReader(inReader);		    		    
		    
		    String aLine = reader.readLine();

		    pinfo.waitFor();
		    
		    reader.close();
		    
		    return Integer.parseInt(aLine);
    	} catch (Exception e) {
    		return defaultValue;
    	}
    }

    /**
     * Executes a command and returns a string collected from stdout and stderr streams for the command.
     * Not designed for collecting large amounts of data since all collected data is held in the JVM memory
     * @param cmd Command string which is passed to Runtime.exec for execution
     * @return Multi-line string consisting of the stdout and stderr streams from the command
     */
    public static String runCommand(String cmd)
    {
        StringBuilder buf = new StringBuilder();
        try
        {
            Process p = Runtime.getRuntime().exec(cmd);

            // Collect streams
            StreamCollector errorStreamCollector = new StreamCollector(p.getErrorStream(), strings[18]);
            StreamCollector inputStreamCollector = new StreamCollector(p.getInputStream(), strings[19]);

            // Start the collector threads
            errorStreamCollector.start();
            inputStreamCollector.start();

            // wait for everything to be done
            p.waitFor();
            errorStreamCollector.join();
            inputStreamCollector.join();

            List<String> lines = inputStreamCollector.getLines();

            // Merge error stream into input stream
            lines.addAll(errorStreamCollector.getLines());

            if (lines.size() > 0)
            {
                buf.append(lines.toString());
            }
        }
        catch(Exception e)
        {
            // Suppress any errors
        }
        return buf.toString();
    }

    private static class StreamCollector extends Thread
    {
        InputStream stream;
        String type;
        private List<String> lines = new ArrayList<String>();

        StreamCollector(InputStream is, String type)
        {
            this.stream = is;
            this.type = type;
        }

        public List<String> getLines()
        {
            return this.lines;
        }

        @Override
        public void run()
        {
            BufferedReader br = null;
            try
            {
                InputStreamReader isr = new InputStreamReader(stream);
                br = new BufferedReader(isr);
                String line = null;
                while ( (line = br.readLine()) != null)
                {
                    lines.add(line);
                }
            }
            catch(IOException ioe)
            {
                // Suppress errors, see caller
            }
            finally
            {
                if (br != null)
                {
                    try { br.close(); }
                    catch ( IOException ioe ) { /* ignore */ }
                }
            }
        }
    }

    /**
     * Same as above, with the given variables added to the environment of the program
     * @param environment variables of the program's environment
     * @return a ProcessBuilder appropriate for the OS
     */
    public static ProcessBuilder generateShellProcessBuilder(String homedirPath, String prog, String[] args,
                                                             Map<String, String> environment)
    {
        ProcessBuilder pb = generateShellProcessBuilder(homedirPath, prog, args);
        pb.environment().putAll(environment);
        return pb;
    }

    /**
     * @param pid the process ID
     * @param dir the folder of the pid file
     * @return the pid file of the process in the folder
     */
    public static File getPidFile(String pid, String dir)
    {
        return new File(dir + File.separator + pid + strings[0]);
    }

    /**
     * Generates the pid file of a platform service's process, holding the name of the service
     * @param pid the process ID, which is the name of the pid file
     * @param name the platform service the process runs
     * @param dir the folder of the pid file
     */
    public static void writePidFileForPlatformService(String pid, String name, String dir) throws Exception
    {
        File file = getPidFile(pid, dir);
        file.createNewFile();
        FileUtil.writeStringToFile(file.getCanonicalPath(), name, true);
    }

    /**
     * @param pid the process ID
     * @return true while the process runs
     */
    public static boolean isProcessAlive(int pid)
    {
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * @param key text to look for in the command lines
     * @return the process IDs of the Java programs whose command line holds the text
     */
    public static List<Integer> getJAVAProcessPIDUsingCommandLine(String key)
    {
        List<Integer> pids = new ArrayList<Integer>();
        ProcessHandle.allProcesses().forEach(p -> {
            String command = new File(p.info().command().orElse("")).getName();
            if (command.startsWith("java") && p.info().commandLine().orElse("").contains(key))
                pids.add((int) p.pid());
        });
        return pids;
    }

    /**
     * Kills a process with the framework's kill program where it is installed, else as
     * kill(pid, taskOwner) does, and waits for the process to end
     * @param pkillExe the framework's program that kills a process, given its process ID
     * @return exit code of the kill command
     * @throws Exception thrown if the process does not end
     */
    public static int kill(int pid, String taskOwner, String pkillExe) throws Exception
    {
        int exit = new File(pkillExe).exists()
            ? new ProcessBuilder(pkillExe, String.valueOf(pid)).start().waitFor()
            : kill(pid, taskOwner);
        Optional<ProcessHandle> process = ProcessHandle.of(pid);
        if (process.isPresent())
            process.get().onExit().get(30, TimeUnit.SECONDS);
        return exit;
    }
}
