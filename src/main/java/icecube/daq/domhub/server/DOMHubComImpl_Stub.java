/*
 * Client-side proxy for the DOMHubCom interface that forwards every call over Java RMI through the
 * RemoteRef inherited from RemoteStub. The static initializer runs once and looks up one
 * reflective Method per operation, caching the Class objects it needs along the way. Each
 * interface method boxes its primitive arguments into an Object array and passes it to ref.invoke
 * along with that Method and a long key. It then casts the returned Object to the declared result
 * type. Declared and runtime exceptions are rethrown unchanged, and any other checked exception is
 * wrapped in UnexpectedException.
 */
package icecube.daq.domhub.server;

import icecube.daq.domhub.common.CabledChannelStatus;
import icecube.daq.domhub.common.CabledChannelStatusSet;
import icecube.daq.domhub.common.ChannelUnavailableException;
import icecube.daq.domhub.common.DHDriverException;
import icecube.daq.domhub.common.DOMConfig;
import icecube.daq.domhub.common.DOMHubCom;
import icecube.daq.domhub.common.DOMSocketChannel;
import icecube.daq.domhub.common.DOMStatus;
import icecube.daq.domhub.common.DOMStatusList;
import icecube.daq.domhub.common.DOMUnavailableException;
import icecube.daq.domhub.common.DataFmtConfig;
import icecube.daq.domhub.common.InvalidRunStateException;
import icecube.daq.domhub.common.ReservedDOMException;
import icecube.daq.domhub.common.UnknownChannelTypeException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Holds no instance state beyond the inherited ref field, so every method depends only on its
 * arguments and the shared static Method handles.
 */
public final class DOMHubComImpl_Stub
    extends RemoteStub
    implements DOMHubCom, Remote
{
    /**
     * Fixed version number for Java serialization. RMI passes stubs to clients in serialized form,
     * so changing it makes a stub serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * One reflective handle per remote operation, each assigned exactly once in the static
     * initializer; the numeric suffix only keeps the names distinct. Each method passes its own
     * handle to ref.invoke, so pairing a method with the wrong field would run a different remote
     * operation.
     */
    private static Method $method_chgDOMRunState_0;
    private static Method $method_closeServerChannel_1;
    private static Method $method_configureDOM_2;
    private static Method $method_configureDataFmt_3;
    private static Method $method_configureMonitorIntervals_4;
    private static Method $method_disableChannelPwr_5;
    private static Method $method_disablePmtHv_6;
    private static Method $method_enableChannelPwr_7;
    private static Method $method_enablePmtHv_8;
    private static Method $method_getCabledChannelStatusSet_9;
    private static Method $method_getDOMStatusList_10;
    private static Method $method_getServerChannel_11;
    private static Method $method_powerDownAllChannels_12;
    private static Method $method_powerUpAllChannels_13;
    private static Method $method_reserveDOM_14;
    private static Method $method_softbootDOM_15;
    
    /**
     * Class cache fields that stay null until first needed. Each ternary in the static block
     * checks the field first and loads the class through class$ only when it is null, so each
     * class is loaded at most once.
     */
    static Class class$icecube$daq$domhub$common$DOMHubCom;
    static Class class$java$lang$String;
    static Class class$icecube$daq$domhub$common$DOMConfig;
    static Class class$icecube$daq$domhub$common$DataFmtConfig;
    
    static {
        // Each lookup matches the DOMHubCom method by name and exact parameter types; for example,
        // chgDOMRunState is found with (String, byte, byte). A signature change in the interface
        // that is not mirrored here makes getMethod throw NoSuchMethodException.
        try {
            $method_chgDOMRunState_0 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("chgDOMRunState", new Class[] {(class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = class$("java.lang.String")), byte.class, byte.class});
            $method_closeServerChannel_1 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("closeServerChannel", new Class[] {(class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = class$("java.lang.String")), byte.class, byte.class});
            $method_configureDOM_2 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("configureDOM", new Class[] {byte.class, (class$icecube$daq$domhub$common$DOMConfig != null)?class$icecube$daq$domhub$common$DOMConfig:(class$icecube$daq$domhub$common$DOMConfig = class$("icecube.daq.domhub.common.DOMConfig"))});
            $method_configureDataFmt_3 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("configureDataFmt", new Class[] {byte.class, (class$icecube$daq$domhub$common$DataFmtConfig != null)?class$icecube$daq$domhub$common$DataFmtConfig:(class$icecube$daq$domhub$common$DataFmtConfig = class$("icecube.daq.domhub.common.DataFmtConfig"))});
            $method_configureMonitorIntervals_4 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("configureMonitorIntervals", new Class[] {(class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = class$("java.lang.String")), byte.class, long.class, long.class});
            $method_disableChannelPwr_5 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("disableChannelPwr", new Class[] {int.class, int.class});
            $method_disablePmtHv_6 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("disablePmtHv", new Class[] {(class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = class$("java.lang.String")), byte.class});
            $method_enableChannelPwr_7 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("enableChannelPwr", new Class[] {int.class, int.class});
            $method_enablePmtHv_8 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("enablePmtHv", new Class[] {(class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = class$("java.lang.String")), byte.class, int.class});
            $method_getCabledChannelStatusSet_9 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("getCabledChannelStatusSet", new Class[] {});
            $method_getDOMStatusList_10 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("getDOMStatusList", new Class[] {});
            $method_getServerChannel_11 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("getServerChannel", new Class[] {(class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = class$("java.lang.String")), byte.class, byte.class});
            $method_powerDownAllChannels_12 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("powerDownAllChannels", new Class[] {});
            $method_powerUpAllChannels_13 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("powerUpAllChannels", new Class[] {});
            $method_reserveDOM_14 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("reserveDOM", new Class[] {(class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = class$("java.lang.String")), byte.class});
            $method_softbootDOM_15 = ((class$icecube$daq$domhub$common$DOMHubCom != null)?class$icecube$daq$domhub$common$DOMHubCom:(class$icecube$daq$domhub$common$DOMHubCom = class$("icecube.daq.domhub.common.DOMHubCom"))).getMethod("softbootDOM", new Class[] {(class$java$lang$String != null)?class$java$lang$String:(class$java$lang$String = class$("java.lang.String")), byte.class});
            
        } catch (NoSuchMethodException e) {
            // A static initializer cannot throw a checked exception, so the failure becomes an
            // Error. Class initialization then fails outright rather than leaving some Method
            // fields null, and later attempts to use the class get NoClassDefFoundError.
            throw new NoSuchMethodError(
                "stub class initialization failed");
        }
    }
    
    /**
     * All remote calls go through the RemoteRef stored by RemoteStub, so a stub built with a given
     * ref always talks to the remote object that ref points at.
     */
    public DOMHubComImpl_Stub(RemoteRef ref) {
        super(ref);
    }
    
    /**
     * Returns the DOMStatus produced on the remote side. If the result has another type, the cast
     * throws ClassCastException, which leaves through the RuntimeException clause below.
     */
    public DOMStatus chgDOMRunState(String $param_String_1, byte $param_byte_2,
        byte $param_byte_3)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException {
        try {
            // invoke takes only Objects, so each byte is wrapped in a Byte. The array order must
            // match the parameter types registered for $method_chgDOMRunState_0: String, byte,
            // byte. The long constant is the operation key invoke requires alongside the Method
            // and must stay paired with it.
            Object $result = ref.invoke(this, $method_chgDOMRunState_0, new Object[] {$param_String_1, new Byte($param_byte_2), new Byte($param_byte_3)}, 281587175161939201L);
            return ((DOMStatus) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (InvalidRunStateException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (Exception e) {
            // Wraps the checked exception as the cause, so callers can still reach the server-side
            // exception through getCause.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Loads a class by fully qualified name with Class.forName. ClassNotFoundException is turned
     * into NoClassDefFoundError carrying the same message, because its callers sit in the static
     * initializer where checked exceptions are not allowed.
     */
    static Class class$(String $param_String_1) {
        try {
            return Class.forName($param_String_1);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Returns nothing, but still blocks until ref.invoke returns or throws; the result variable is
     * assigned and ignored.
     */
    public void closeServerChannel(String $param_String_1, byte $param_byte_2,
        byte $param_byte_3)
        throws DOMUnavailableException, ReservedDOMException,
        UnknownChannelTypeException, RemoteException {
        try {
            // Arguments are boxed in the same String, byte, byte order used for the lookup of
            // $method_closeServerChannel_1.
            Object $result = ref.invoke(this, $method_closeServerChannel_1, new Object[] {$param_String_1, new Byte($param_byte_2), new Byte($param_byte_3)}, 1378608273845242795L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (UnknownChannelTypeException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The byte comes first and is boxed as a Byte, and the DOMConfig is passed as given. Whatever
     * DOMConfig the remote side returns is cast and returned, and a null result passes through the
     * cast unchanged.
     */
    public DOMConfig configureDOM(byte $param_byte_1, DOMConfig $param_DOMConfig_2)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, ReservedDOMException,
        RemoteException {
        try {
            Object $result = ref.invoke(this, $method_configureDOM_2, new Object[] {new Byte($param_byte_1), $param_DOMConfig_2}, 2159238127265668730L);
            return ((DOMConfig) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (InvalidRunStateException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (Exception e) {
            // Reached only for checked exceptions outside the throws clause; RemoteException and
            // the driver, DOM, run-state and reservation exceptions are rethrown above.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Sends the byte and DataFmtConfig, and reports the remote side's boolean result.
     */
    public boolean configureDataFmt(byte $param_byte_1,
        DataFmtConfig $param_DataFmtConfig_2)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, ReservedDOMException,
        RemoteException {
        try {
            Object $result = ref.invoke(this, $method_configureDataFmt_3, new Object[] {new Byte($param_byte_1), $param_DataFmtConfig_2}, 5783443577212408154L);
            // invoke returns primitives in boxed form, so the result is cast to Boolean and
            // unwrapped. A null result would throw NullPointerException here, which the
            // RuntimeException clause rethrows.
            return ((Boolean) $result).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (InvalidRunStateException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Takes a String and a byte plus two long values and returns the remote side's boolean result.
     */
    public boolean configureMonitorIntervals(String $param_String_1,
        byte $param_byte_2, long $param_long_3, long $param_long_4)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, ReservedDOMException,
        RemoteException {
        try {
            // Both longs are boxed as Long in the same order as the lookup's long, long
            // parameters. Swapping them would send the values to the wrong parameters without any
            // error.
            Object $result = ref.invoke(this, $method_configureMonitorIntervals_4, new Object[] {$param_String_1, new Byte($param_byte_2), new Long($param_long_3), new Long($param_long_4)}, 4977816014004998246L);
            return ((Boolean) $result).booleanValue();
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (InvalidRunStateException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Takes two ints and returns a CabledChannelStatus. Unlike the DOM-level calls, it declares
     * ChannelUnavailableException and no reservation or run-state exceptions.
     */
    public CabledChannelStatus disableChannelPwr(int $param_int_1, int $param_int_2)
        throws ChannelUnavailableException, DHDriverException, RemoteException {
        try {
            // Both ints are boxed as Integer to match the int, int parameter types used in the
            // lookup of $method_disableChannelPwr_5.
            Object $result = ref.invoke(this, $method_disableChannelPwr_5, new Object[] {new Integer($param_int_1), new Integer($param_int_2)}, 450826147057018070L);
            return ((CabledChannelStatus) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ChannelUnavailableException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Takes a String and a byte and returns nothing, but can fail with any of the four DOM-level
     * checked exceptions declared here.
     */
    public void disablePmtHv(String $param_String_1, byte $param_byte_2)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException {
        try {
            Object $result = ref.invoke(this, $method_disablePmtHv_6, new Object[] {$param_String_1, new Byte($param_byte_2)}, -2739002941259379081L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (InvalidRunStateException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Mirrors disableChannelPwr with the same (int, int) arguments and exception handling, but
     * uses its own Method handle and key.
     */
    public CabledChannelStatus enableChannelPwr(int $param_int_1, int $param_int_2)
        throws ChannelUnavailableException, DHDriverException, RemoteException {
        try {
            Object $result = ref.invoke(this, $method_enableChannelPwr_7, new Object[] {new Integer($param_int_1), new Integer($param_int_2)}, -782839236858233503L);
            return ((CabledChannelStatus) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (ChannelUnavailableException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * The third argument is an int boxed as Integer, unlike the byte parameters, to match the
     * String, byte, int lookup of $method_enablePmtHv_8.
     */
    public void enablePmtHv(String $param_String_1, byte $param_byte_2,
        int $param_int_3)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException {
        try {
            Object $result = ref.invoke(this, $method_enablePmtHv_8, new Object[] {$param_String_1, new Byte($param_byte_2), new Integer($param_int_3)}, -736040419729544353L);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (InvalidRunStateException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    public CabledChannelStatusSet getCabledChannelStatusSet()
        throws DHDriverException, RemoteException {
        try {
            // Operations without parameters pass null instead of an empty Object array.
            Object $result = ref.invoke(this, $method_getCabledChannelStatusSet_9, null, 8099351489205972632L);
            return ((CabledChannelStatusSet) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Declares only RemoteException. Any other checked exception coming back from the remote side
     * therefore arrives wrapped in UnexpectedException.
     */
    public DOMStatusList getDOMStatusList() throws RemoteException {
        try {
            Object $result = ref.invoke(this, $method_getDOMStatusList_10, null, -815601140254395749L);
            return ((DOMStatusList) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Returns the DOMSocketChannel object the remote side hands back, cast from the invoke result.
     */
    public DOMSocketChannel getServerChannel(String $param_String_1, byte $param_byte_2,
        byte $param_byte_3)
        throws DOMUnavailableException, InvalidRunStateException,
        ReservedDOMException, UnknownChannelTypeException, RemoteException {
        try {
            Object $result = ref.invoke(this, $method_getServerChannel_11, new Object[] {$param_String_1, new Byte($param_byte_2), new Byte($param_byte_3)}, 7520456232220042857L);
            return ((DOMSocketChannel) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (InvalidRunStateException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (UnknownChannelTypeException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Has no separate RemoteException clause. RemoteException extends IOException, so it leaves
     * unchanged through the IOException clause rather than being wrapped.
     */
    public void powerDownAllChannels()
        throws DHDriverException, IOException, RemoteException {
        try {
            Object $result = ref.invoke(this, $method_powerDownAllChannels_12, null, -1106715330214157804L);
        } catch (RuntimeException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Same structure as powerDownAllChannels: no arguments, a null argument array, and
     * RemoteException passing through the IOException clause.
     */
    public void powerUpAllChannels()
        throws DHDriverException, IOException, RemoteException {
        try {
            Object $result = ref.invoke(this, $method_powerUpAllChannels_13, null, 6037350439676614448L);
        } catch (RuntimeException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Sends a String and a byte, returns the resulting DOMStatus, and declares only the
     * unavailable and reserved DOM exceptions besides RemoteException.
     */
    public DOMStatus reserveDOM(String $param_String_1, byte $param_byte_2)
        throws DOMUnavailableException, ReservedDOMException, RemoteException {
        try {
            Object $result = ref.invoke(this, $method_reserveDOM_14, new Object[] {$param_String_1, new Byte($param_byte_2)}, 598200000701347163L);
            return ((DOMStatus) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
    
    /**
     * Has the same argument shape as reserveDOM. It declares the wider set of exceptions,
     * including driver and run-state failures, and returns the DOMStatus from the remote side.
     */
    public DOMStatus softbootDOM(String $param_String_1, byte $param_byte_2)
        throws DHDriverException, DOMUnavailableException,
        InvalidRunStateException, ReservedDOMException, RemoteException {
        try {
            Object $result = ref.invoke(this, $method_softbootDOM_15, new Object[] {$param_String_1, new Byte($param_byte_2)}, 8781702198932056701L);
            return ((DOMStatus) $result);
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (DHDriverException e) {
            throw e;
        } catch (DOMUnavailableException e) {
            throw e;
        } catch (InvalidRunStateException e) {
            throw e;
        } catch (ReservedDOMException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
