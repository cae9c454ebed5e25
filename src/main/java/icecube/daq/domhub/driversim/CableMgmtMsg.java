/*
 * A closed set of cable management message kinds. The private constructor means only the five
 * constants below can exist, so they can be compared by reference, and toString gives each kind's
 * text label, e.g. "power_on".
 */
package icecube.daq.domhub.driversim;

////////////////////////////////////////////////////////////////////
//
//  CableMgmtMsg
//
//  Enumeration class used for cable management messages
//
////////////////////////////////////////////////////////////////////

public class CableMgmtMsg 
{
  private String msgType;
  /**
   * Only the constants declared in this class can call this constructor.
   */
  private CableMgmtMsg( String name ) { msgType = name; }

  public String toString()
  {
    return msgType;
  }

  public static final CableMgmtMsg Ping           = new CableMgmtMsg("ping");
  public static final CableMgmtMsg ConfigBoot     = new CableMgmtMsg("config_boot");
  public static final CableMgmtMsg PowerOff       = new CableMgmtMsg("power_off");
  public static final CableMgmtMsg PowerOn        = new CableMgmtMsg("power_on");
  public static final CableMgmtMsg NoCableResponse = new CableMgmtMsg("no_cable_response");

}
