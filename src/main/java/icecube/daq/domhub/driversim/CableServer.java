/*
 * Runs a TCP command server that starts and stops simulated DOM processes for a cable's A and B
 * positions. main reads the launcher path, directory layout, program name and port from system
 * properties into static fields, then starts the thread. The thread's run loop accepts one
 * connection at a time, reads a single command line, hands it to parseCommand and writes back each
 * response line. parseCommand splits the line into keyed arguments and then acts on the command:
 * ECHO reflects the arguments, ConfigBoot relaunches the simboot program for each DOM marked
 * present, PowerOff ends both processes and Ping reports whether either is alive. The two Process
 * fields persist between connections, so each command sees the processes left by earlier ones.
 */
package icecube.daq.domhub.driversim;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import static java.lang.ProcessBuilder.Redirect.INHERIT;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;

public class CableServer extends Thread {
    private static Logger logger = Logger.getLogger(CableServer.class);

    /**
     * Names of the system properties read by main; each has a default below except port_number,
     * which has none and is required.
     */
    private static final String DOM_FLASH_PATH = "DOM_flash_path";
    private static final String DOM_SIMBOOT_FILENAME = "DOM_simboot_filename";
    private static final String DOM_SIMBOOT_PATH = "DOM_simboot_path";
    private static final String DOM_DIR_PREFIX = "DOM_dir_prefix";
    private static final String DOM_SIMULATION_PROGRAM  = "DOM_simulation_program";
    private static final String DEFAULT_FLASH_PATH = "/flashMemory/";
    private static final String DEFAULT_DOM_DIR_PREFIX = "./dom_";
    private static final String DEFAULT_SIMBOOT_FILENAME = "simboot.exe";
    private static final String DEFAULT_SIMBOOT_PATH = "./bin/";
    private static final String DEFAULT_SIMULATION_PROGRAM = "domapp.exe";
    private static final String PORT_NUMBER  = "port_number";

    /**
     * Set once in main before the server thread is started, so Thread.start makes these values
     * visible to run and parseCommand.
     */
    private static String DOM_flashPath;
    private static String DOM_simboot_filename;
    private static String DOM_simboot_path;
    private static String DOM_simboot_cmd;
    private static String DOM_dir_prefix;
    private static String DOM_simulation_program;
    private static int port;

    /**
     * Handles of the launched A and B processes; each is null until the first ConfigBoot for that
     * DOM and afterwards keeps the last process started, even once it has been ended.
     */
    private Process DOM_A_proc=null;
    private Process DOM_B_proc=null;


    /**
     * Destroys any DOM processes still held but, unlike endDOM, does not wait for them to exit.
     */
    public void finalize() {
        System.out.println("CableServer: finalzation call and exit");
        if(DOM_A_proc!=null){
            DOM_A_proc.destroy();
        }
        if(DOM_B_proc!=null){
            DOM_B_proc.destroy();
        }
    }


    /**
     * Ends a DOM process and waits until it has ended, so that its com port is free again.
     */
    private static void endDOM(Process proc) {
        proc.destroy();
        try {
            // If the wait is interrupted the exception is dropped and the method returns, possibly
            // before the process has exited.
            proc.waitFor();
        } catch (InterruptedException e) {
        }
    }


    public void run()   {
        ServerSocket server = null;
        try{
            // A port that cannot be bound ends the whole JVM, not only this thread.
            server = new ServerSocket(port);
        }catch(IOException e){
            System.out.println("CableServer: unable to open cmd socket: " + e);
            System.exit(-1);
        }
        try{
            for(;;){
                // Connections are served one after another, so a client that is slow to send its
                // line blocks all others, and commands never run concurrently on the process
                // fields.
                Socket client = server.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                PrintWriter out = new PrintWriter(client.getOutputStream() , true);
                // Only the first line of each connection is read; any further lines are discarded
                // when the socket is closed.
                String line = in.readLine();
                // A connection closed before a whole line came has no command.
                if(line == null){
                    client.close();
                    continue;
                }
                System.out.println("CableServer: cmd content: " + line);
                logger.info("CableServer on port " + port + " recieved command:\n" +
                            line);
                // Syntax errors come back from parseCommand as an error response rather than as an
                // exception, so a bad command does not stop this loop.
                String resp[] = parseCommand(line);
                System.out.println("CableServer: response length " + resp.length);
                String loggerResp = "";
                for(int i=0; i<resp.length; i++){
                    loggerResp += resp[i] + "\n";
                }
                logger.info("CableServer on port " + port +
                            " command response:\n" + loggerResp);
                for(int i=0; i<resp.length; i++){
                    System.out.println("CableServer: output: " + resp[i]);
                    out.println(resp[i]);
                }
                client.close();
            }
        }catch(IOException e){
            // Any I/O failure, including one on a single client's streams, ends the loop and the
            // thread; the server socket is not reopened.
            System.out.println("CableServer: cmd interperter error: " + e);
            return;
        }
    }

    public static void  main(String[] argv) {
	// The log4j configuration file name is taken from the system property socketclient.properties,
	// defaulting to log4j.properties.
	String resource = "socketclient.properties";
	String log4jConfigFile = System.getProperty(resource,
						    "log4j.properties");
        PropertyConfigurator.configure(log4jConfigFile);
        String portString;

        DOM_simboot_filename = System.getProperty(DOM_SIMBOOT_FILENAME, DEFAULT_SIMBOOT_FILENAME);
        DOM_flashPath = System.getProperty(DOM_FLASH_PATH, DEFAULT_FLASH_PATH);
        DOM_simboot_path = System.getProperty(DOM_SIMBOOT_PATH, DEFAULT_SIMBOOT_PATH);
        DOM_dir_prefix = System.getProperty(DOM_DIR_PREFIX, DEFAULT_DOM_DIR_PREFIX);
        DOM_simulation_program = System.getProperty(DOM_SIMULATION_PROGRAM, DEFAULT_SIMULATION_PROGRAM);

        // The launcher path is the directory joined directly to the file name, so the directory
        // property needs its trailing separator; with the defaults it is ./bin/simboot.exe.
        DOM_simboot_cmd = DOM_simboot_path+DOM_simboot_filename;

        // Unlike the other settings the port has no default: a missing or non-numeric value exits
        // with status -1 before the server starts.
        portString = System.getProperty(PORT_NUMBER);
        if(portString==null){
            System.out.println("CableServer: missing port number");
            System.exit(-1);
        }
        try{
            port = Integer.parseInt(portString);
        }catch(NumberFormatException e){
            System.out.println("CableServer: invalid port number " + e);
            System.exit(-1);
        }
        System.out.println("CableServer: port: " + port);
        // All static settings are assigned above this point, so the server thread sees them once
        // start runs.
        CableServer cblSrv = new CableServer();
        cblSrv.start();
        try {
            // The NDC context belongs to the calling thread, so it labels the startup message
            // logged next.
            NDC.push("CableServer on " + InetAddress.getLocalHost().getHostName()
                     + ", port " + port);
        } catch (IOException ioe) {
        }
        logger.info("CableServer started");
    }


    /**
     * Parses one command line and returns the response lines, the first carrying !RESP and a
     * !LENGTH equal to the array length. The line is split on '!' into arguments, each a key
     * followed by an optional whitespace-separated value; for example "!CMD ECHO !NAME x !PARAM0
     * 5" sets command to ECHO, name to x and param0 to 5, then yields six lines echoing them.
     * Unknown keys are ignored and a repeated key keeps its last value.
     */
    public String[] parseCommand(String cmd){
        String response[] = new String []{"!RESP ERROR !LENGTH 1 !TEXT Internal Parse Error"};
        String command="", name="";

        String param0="", param1="", param2="";

        String DOM_A_ID ="", DOM_A_name="", DOM_A_port="", DOM_A_device="";
        String DOM_B_ID ="", DOM_B_name="", DOM_B_port="", DOM_B_device="";

        boolean DOM_A_present=false;
        boolean DOM_B_present=false;

        StringTokenizer cmdParse, argParse;
        String arg, token;


        // Because '!' is the only delimiter, a value cannot contain '!', and any text before the
        // first '!' is parsed as an argument too.
        cmdParse = new StringTokenizer(cmd, "!");

        try{
            while(cmdParse.hasMoreElements()){
                // Retrieve command arg
                arg = cmdParse.nextToken();
                // Parse arg for token and possible value
                argParse = new StringTokenizer(arg);



                // An argument holding only whitespace, such as the gap in "!CMD ECHO ! !NAME x",
                // has no token, so nextToken throws and the whole command is answered with Bad
                // command syntax.
                token = argParse.nextToken();

                if(token.equals("CMD")){
                    // CMD is the only key whose value is required, so "!CMD" alone is reported as
                    // bad syntax; for every key only the first word of the value is kept.
                    command = argParse.nextToken();
                }else if(token.equals("NAME")){
                    if(argParse.hasMoreElements()){
                        name = argParse.nextToken();
                    }else{
                        name = "";
                    }
                }else if(token.equals("PARAM0")){
                    if(argParse.hasMoreElements()){
                        param0 = argParse.nextToken();
                    }else{
                        param0 = "";
                    }
                }else if(token.equals("PARAM1")){
                    if(argParse.hasMoreElements()){
                        param1 = argParse.nextToken();
                    }else{
                        param1 = "";
                    }
                }else if(token.equals("PARAM2")){
                    if(argParse.hasMoreElements()){
                        param2 = argParse.nextToken();
                    }else{
                        param2 = "";
                    }
                }else if(token.equals("DOM_A_ID")){
                    if(argParse.hasMoreElements()){
                        DOM_A_ID = argParse.nextToken();
                    }else{
                        DOM_A_ID = "";
                    }
                }else if(token.equals("DOM_A_name")){
                    if(argParse.hasMoreElements()){
                        DOM_A_name = argParse.nextToken();
                    }else{
                        DOM_A_name = "";
                    }
                }else if(token.equals("DOM_A_port")){
                    if(argParse.hasMoreElements()){
                        DOM_A_port = argParse.nextToken();
                    }else{
                        DOM_A_port = "";
                    }
                }else if(token.equals("DOM_A_device")){
                    if(argParse.hasMoreElements()){
                        DOM_A_device = argParse.nextToken();
                    }else{
                        DOM_A_device = "";
                    }
                }else if(token.equals("DOM_B_ID")){
                    if(argParse.hasMoreElements()){
                        DOM_B_ID = argParse.nextToken();
                    }else{
                        DOM_B_ID = "";
                    }
                }else if(token.equals("DOM_B_name")){
                    if(argParse.hasMoreElements()){
                        DOM_B_name = argParse.nextToken();
                    }else{
                        DOM_B_name = "";
                    }
                }else if(token.equals("DOM_B_port")){
                    if(argParse.hasMoreElements()){
                        DOM_B_port = argParse.nextToken();
                    }else{
                        DOM_B_port = "";
                    }
                }else if(token.equals("DOM_B_device")){
                    if(argParse.hasMoreElements()){
                        DOM_B_device = argParse.nextToken();
                    }else{
                        DOM_B_device = "";
                    }
                }else if(token.equals("DOM_A_present")){
                    // Presence flags take no value; any words after them are ignored.
                    DOM_A_present=true;
                }else if(token.equals("DOM_B_present")){
                    DOM_B_present=true;
                }
            }

            // decode the simple commands, since they're pretty simple
            if(command.equals("ECHO")){

                // The header's LENGTH 6 matches the six lines returned and must change with them.
                String[] resp = new String[6];
                resp[0] = "!RESP OK !LENGTH 6 !TEXT Echo correct";
                resp[1] = "CMD " + command;
                resp[2] = "NAME " + name;
                resp[3] = "PARAM0 " + param0;
                resp[4] = "PARAM1 " + param1;
                resp[5] = "PARAM2 " + param2;
                return resp;
            }else if(command.equals(CableMgmtMsg.ConfigBoot.toString())){
                System.out.println("CableServer: DOM_A_present: " + DOM_A_present);
                if(DOM_A_present){
                    System.out.println("CableServer: DOM A present");
                    // Starting process
                    String fileName = DOM_simboot_cmd;
                    // The launcher is checked before the old process is ended, so a missing file
                    // leaves any running DOM untouched.
                    if (!new File(fileName).exists()) {
                        System.out.println("CableServer: cannot find simboot file");
                        return new String [] {"!RESP ERROR !LENGTH 1 !TEXT simboot file not found"};
                    }
                    System.out.println("CableServer: fileName: " + fileName);
                    if(DOM_A_proc!=null){
                        // The previous process is ended and awaited first so that its com port is
                        // free for the new one.
                        endDOM(DOM_A_proc);
                    }
                    try{
                        System.out.println("fileName: " + fileName);
                        File file = new File(fileName);

                        String channel;
                        // Only a device value of exactly "none" selects the port value as the
                        // channel; any other device value, including an empty one, is used as it
                        // is.
                        if(DOM_A_device.equals("none")){
                            channel = DOM_A_port;
                        }else{
                            channel = DOM_A_device;
                        }

                        // The logged text is the same string that is split into the command below,
                        // so the two must be changed together. Splitting on whitespace turns a
                        // setting containing spaces into several arguments, while empty fields
                        // collapse away. With default settings and ID 123 the third argument is
                        // ./dom_123/flashMemory/domapp.exe and the fourth is 000000123.
                        logger.info("CableServer starting program:\n" + 
                                    file.getCanonicalPath() + " " + channel
                                    + " " + DOM_dir_prefix + DOM_A_ID + DOM_flashPath + 
                                    DOM_simulation_program + " 000000" + DOM_A_ID + " " + DOM_A_name);
                        // The DOM writes to this server's own output, so no pipe of it can fill.
                        DOM_A_proc = new ProcessBuilder((file.getCanonicalPath() + " " + channel
                                                               + " " + DOM_dir_prefix + DOM_A_ID + DOM_flashPath + 
                                                               DOM_simulation_program + " 000000" + DOM_A_ID + " " + DOM_A_name)
                                                        .split("\\s+")).redirectOutput(INHERIT).redirectError(INHERIT).start();
                    }catch(IOException e){
                        System.out.println("fileName could not be exec'd: " + fileName);
                        // A failed start assigns nothing, so the field here still holds the
                        // previous, already ended process, or null.
                        if(DOM_A_proc!=null){
                            DOM_A_proc.destroy();
                        }
                        // An I/O failure while resolving the canonical path or starting the
                        // process gives this error text.
                        return new String [] {"!RESP ERROR !LENGTH 1 !TEXT configBoot file not found"};
                    }
                } // if DOM_A_present

                // Same steps as for DOM A, using the B fields and the B process handle.
                if(DOM_B_present){
                    // Starting process
                    String fileName = DOM_simboot_cmd;
                    if (!new File(fileName).exists()) {
                        System.out.println("CableServer: cannot find simboot file");
                        return new String [] {"!RESP ERROR !LENGTH 1 !TEXT simboot file not found"};
                    }
                    if(DOM_B_proc!=null){
                        endDOM(DOM_B_proc);
                    }
                    try{
                        System.out.println("fileName: " + fileName);
                        File file = new File(fileName);

                        String channel;
                        if(DOM_B_device.equals("none")){
                            channel = DOM_B_port;
                        }else{
                            channel = DOM_B_device;
                        }

                        logger.info("CableServer starting program:\n" + 
                                    file.getCanonicalPath() + " " + channel + " " +
                                    DOM_dir_prefix + DOM_B_ID + DOM_flashPath + 
                                    DOM_simulation_program + " 000000" +
                                    DOM_B_ID + " " + DOM_B_name);

                        DOM_B_proc = new ProcessBuilder((file.getCanonicalPath() + " " + channel + " " +
                                                               DOM_dir_prefix + DOM_B_ID + DOM_flashPath + DOM_simulation_program + " 000000" +
                                                               DOM_B_ID + " " + DOM_B_name)
                                                        .split("\\s+")).redirectOutput(INHERIT).redirectError(INHERIT).start();
                    }catch(IOException e){
                        System.out.println("fileName could not be exec'd: " + fileName);
                        if(DOM_B_proc!=null){
                            DOM_B_proc.destroy();
                        }
                        return new String [] {"!RESP ERROR !LENGTH 1 !TEXT configBoot file not found"};
                    }
                } // if DOM_B_present
                // Success answers with PowerOn as the second line, even when neither DOM was
                // marked present and nothing was started.
                return new String[]{ "!RESP OK !LENGTH 2", CableMgmtMsg.PowerOn.toString()};
            } else if(command.equals(CableMgmtMsg.PowerOff.toString())){
                // Both DOMs are ended and awaited; the fields keep the ended processes, which Ping
                // then reports as not alive.
                System.out.println("killing off any running process");
                if(DOM_A_proc!=null){
                    endDOM(DOM_A_proc);
                }
                if(DOM_B_proc!=null){
                    endDOM(DOM_B_proc);
                }
                return new String []{"!RESP OK !LENGTH 2", CableMgmtMsg.PowerOff.toString()};
            } else if(command.equals(CableMgmtMsg.Ping.toString())){
                // PowerOn if at least one DOM process is still running, PowerOff otherwise,
                // including before any ConfigBoot.
                boolean alive = (DOM_A_proc!=null && DOM_A_proc.isAlive()) ||
                                (DOM_B_proc!=null && DOM_B_proc.isAlive());
                return new String []{"!RESP OK !LENGTH 2",
                        (alive ? CableMgmtMsg.PowerOn : CableMgmtMsg.PowerOff).toString()};
            } else{
                // Also reached when no CMD argument was given, since command then stays empty.
                return new String []{"!RESP ERROR !LENGTH 1 !TEXT Unknown command"};
            }
        }catch(NoSuchElementException e){
            return new String []{"!RESP ERROR !LENGTH 1 !TEXT Bad command syntax"};
        }
    }

}
