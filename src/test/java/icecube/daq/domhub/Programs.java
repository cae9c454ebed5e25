package icecube.daq.domhub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the project's programs as the README does, each in a JVM of its own, with its output in
 * target/test-logs, and ends them with the DOMs that they started.
 */
public class Programs
{
    /** the CableServer ports of the shipped layout */
    public static final int[] CABLE_SERVER_PORTS = {4100, 4101};

    private static final List<Process> started = new ArrayList<>();

    public static Process start(String name, List<String> jvmOptions, String mainClass,
                                String... args) throws IOException
    {
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp",
            System.getProperty("java.class.path"), "-Dlog4j.configuration=file:log4j.properties"));
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        File log = new File("target/test-logs/" + name + ".log");
        log.getParentFile().mkdirs();
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(log).start();
        started.add(process);
        return process;
    }

    /** Starts a CableServer that runs the stand-in DOMs from stubs/bin. */
    public static Process startCableServer(int port) throws Exception
    {
        Process server = start("CableServer-" + port,
            Arrays.asList("-Dport_number=" + port, "-DDOM_simboot_path=stubs/bin/"),
            "icecube.daq.domhub.driversim.CableServer");
        // a cable server takes a command line on each connection, so it is asked for an echo
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                command(port, "!CMD ECHO ");
                return server;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends one command line to the cable server on the port and returns its reply lines. */
    public static List<String> command(int port, String line) throws IOException
    {
        try (Socket socket = new Socket("localhost", port)) {
            socket.getOutputStream().write((line + "\n").getBytes());
            BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream()));
            List<String> reply = new ArrayList<>();
            for (String l = in.readLine(); l != null; l = in.readLine())
                reply.add(l);
            return reply;
        }
    }

    public static void startCableServers() throws Exception
    {
        for (int port : CABLE_SERVER_PORTS)
            startCableServer(port);
    }

    /** Waits until something takes connections on the port of this machine (no cable server). */
    public static void awaitPort(int port) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                new Socket("localhost", port).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Ends every program started here, and the DOMs that they started. */
    public static void stopAll() throws Exception
    {
        for (Process process : started) {
            for (ProcessHandle dom : process.descendants().toList()) {
                dom.destroy();
                dom.onExit().get();
            }
            process.destroy();
            process.waitFor();
        }
        started.clear();
    }
}
