/*
 * Holds a mutable record of one cable: the host and port it is reached through, and the com port,
 * device, ID and name of its DOMs A and B. The full constructor replaces empty strings with
 * "none", while the setters store values as given. clone returns a field-by-field copy, and
 * clearCable resets a cable in place.
 */
package icecube.daq.domhub.driversim;

////////////////////////////////////////////////////////////////////
//
//    Cable
//
//    This class is used to hold information about a cable: the
//    host and port it is reached through, and the com port,
//    device, ID and name of the DOMs A and B on it.
//
////////////////////////////////////////////////////////////////////

public class Cable implements Cloneable
{

    private String host;
    private int    port;
    private int    DOM_A_comPort;
    private String DOM_A_device;
    private String DOM_A_ID;
    private String DOM_A_name;
    private int    DOM_B_comPort;
    private String DOM_B_device;
    private String DOM_B_ID;
    private String DOM_B_name;


    ////////////////////////////////////////////////////////
    //   initialize numbers to zero and strings to "none"
    ////////////////////////////////////////////////////////
    public Cable() 
    {
        // Every string starts as "none" rather than null, so each getter on a new Cable returns a
        // non-null string.
        host           = "none";
        port           = 0;
        DOM_A_comPort  = 0;
        DOM_A_device   = "none";
        DOM_A_ID       = "none";
        DOM_A_name     = "none";
        DOM_B_comPort  = 0;
        DOM_B_device   = "none";
        DOM_B_ID       = "none";
        DOM_B_name     = "none";
    }

    
    ////////////////////////////////////////////////////////
    //   full-monty constructor
    ////////////////////////////////////////////////////////
    public Cable(String host, int port, 
                 int DOM_A_comPort, String DOM_A_device, String DOM_A_ID,
                                                          String DOM_A_name,
                 int DOM_B_comPort, String DOM_B_device, String DOM_B_ID,
                                                          String DOM_B_name) 
    {
        // Each String argument must be non-null, because equals is called on it; an empty string
        // is stored as "none", and ports are stored without any range check.
        if( host.equals("") ) this.host = "none";
        else                  this.host = host;

        this.port         = port; 
        this.DOM_A_comPort     = DOM_A_comPort; 

        if( DOM_A_device.equals("") ) this.DOM_A_device = "none";
        else this.DOM_A_device                          = DOM_A_device;

        if( DOM_A_ID.equals("") ) this.DOM_A_ID = "none";
        else this.DOM_A_ID                      = DOM_A_ID;

        if( DOM_A_name.equals("") ) this.DOM_A_name = "none";
        else this.DOM_A_name                        = DOM_A_name;

        this.DOM_B_comPort     = DOM_B_comPort; 

        if( DOM_B_device.equals("") ) this.DOM_B_device = "none";
        else this.DOM_B_device                          = DOM_B_device;

        if( DOM_B_ID.equals("") ) this.DOM_B_ID = "none";
        else this.DOM_B_ID                      = DOM_B_ID;

        if( DOM_B_name.equals("") ) this.DOM_B_name = "none";
        else this.DOM_B_name                        = DOM_B_name;
        
    }


    ////////////////////////////////////////////////////////
    //  Shallow copy
    ////////////////////////////////////////////////////////
    public Object clone()
    {
        try
        {
            // Object.clone copies every field; the ints are copied and both objects share the same
            // String instances.
            return super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            // This should never happen because this class explicity
            // implements Cloneable
            throw new InternalError( e.toString() );	
        }
    }


    ////////////////////////////////////////////////////////////////
    // Clear a cable: empty host, zero numbers, other strings "none"
    ////////////////////////////////////////////////////////////////
    public void clearCable()
    {
        // The host becomes an empty string, so a cleared cable fails a check for "none" that a
        // newly built one passes.
        host           = "";
        port           = 0;
        DOM_A_comPort  = 0;
        DOM_A_device   = "none";
        DOM_A_ID       = "none";
        DOM_A_name     = "none";
        DOM_B_comPort  = 0;
        DOM_B_device   = "none";
        DOM_B_ID       = "none";
        DOM_B_name     = "none";
    }


    ////////////////////////////////////////////////////////////////
    // accessors for setting and getting the entities of this class
    ////////////////////////////////////////////////////////////////

    public void setHost( String host )
    {
        // Setters do not map "" to "none" as the full constructor does, so a getter can return ""
        // or null after a set.
        this.host = host;
    }

    public void setPort( int port )
    {
        this.port = port;
    }

    public void setDOM_A_ComPort( int port )
    {
        this.DOM_A_comPort = port;
    }
    
    public void setDOM_B_ComPort( int port )
    {
        this.DOM_B_comPort = port;
    }

    public void setDOM_A_device( String device )
    {
        this.DOM_A_device = device;
    }
    
    public void setDOM_B_device( String device )
    {
        this.DOM_B_device = device;
    }
    
    public void setDOM_A_ID( String ID )
    {
        this.DOM_A_ID = ID;
    }
    
    public void setDOM_B_ID( String ID )
    {
        this.DOM_B_ID = ID;
    }
    
    public void setDOM_A_name( String name )
    {
        this.DOM_A_name = name;
    }
    
    public void setDOM_B_name( String name )
    {
        this.DOM_B_name = name;
    }

    public String getHost()
    {
        return host;
    }
 
    public int getPort()
    {
        return port;
    }

    public int getDOM_A_ComPort()
    {
        return DOM_A_comPort;
    }

    public int getDOM_B_ComPort()
    {
        return DOM_B_comPort;
    }

    public String getDOM_A_device()
    {
        return DOM_A_device;
    }

    public String getDOM_B_device()
    {
        return DOM_B_device;
    }

    public String getDOM_A_ID()
    {
        return DOM_A_ID;
    }

    public String getDOM_B_ID()
    {
        return DOM_B_ID;
    }

    public String getDOM_A_name()
    {
        return DOM_A_name;
    }

    public String getDOM_B_name()
    {
        return DOM_B_name;
    }
    
}
