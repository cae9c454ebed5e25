/*
 * Creates a DOMHubComImpl and binds it in the RMI registry under domhubapp, replacing any existing
 * binding. It prints progress, and prints any failure instead of rethrowing it.
 */
package icecube.daq.domhub.server;

import java.rmi.Naming;

public class TestServer
{
    public static void main(String[] args) {
        try {
            System.out.println("Instantiating Server object...");
            DOMHubComImpl dhserver = new DOMHubComImpl();
            System.out.println("Binding Server object to rmi registry...");
            Naming.rebind("domhubapp", dhserver); 
            System.out.println("Just waiting for client invocations...");
        }
        catch (Exception e) {
            System.out.println("Caught: "+e);
        }
    }
}
