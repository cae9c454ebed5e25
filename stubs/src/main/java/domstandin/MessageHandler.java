/*
 * A plain stand-in for the DOM hardware (the sensor module at the end of a cable), started by
 * simboot.exe. It is not a rebuild of the real DOM software: this class keeps the stand-in's
 * settings and answers its binary (DOM App mode) messages as the spec of this project describes.
 */
package domstandin;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Answers DOM App messages of the stand-in DOM. All settings live here and are read back as
 * kept. Hit and monitor records are made lazily each time a message is handled.
 */
class MessageHandler
{
    /** Most records kept in each queue; the oldest are dropped. */
    private static final int MAX_QUEUE = 1000;
    /** Most bytes of hit records in one get-data reply. */
    private static final int MAX_DATA = 4076;
    /** Nanoseconds per second. */
    private static final long NS = 1000000000L;
    /** Constant ADC readings, channels 0..7. */
    private static final int[] ADCS = {1800, 2500, 1013, 400, 600, 300, 200, 100};

    /** Time the stand-in started (DOM clock zero). */
    private final long startNanos = System.nanoTime();
    /** The 12 ASCII bytes of the DOM ID. */
    private final byte[] domId;

    private final int[] dacs = new int[16];
    private int hvDac;
    private boolean hvEnabled;
    private int hvLimit = 4095;
    private int triggerMode;
    private int atwd;
    private int mux;
    private int pulserRate;
    private boolean pulserOn;
    private long deadtime;

    /** Hardware monitor interval in seconds, 0 = off. */
    private long hwInterval;
    /** Config monitor interval in seconds, 0 = off. */
    private long cfgInterval;
    /** Time of the last hardware monitor record (or of setting the interval). */
    private long hwLast;
    /** Time of the last config monitor record (or of setting the interval). */
    private long cfgLast;

    private int numFadc;
    private final int[] sampleSize = {2, 2, 2, 2};
    private final int[] numSamples = new int[4];

    /** Time the pulser started at its current rate. */
    private long pulseStart;
    /** Pulses made into hits since pulseStart. */
    private long pulsesDone;

    private final LinkedList<byte[]> hits = new LinkedList<byte[]>();
    private final LinkedList<byte[]> monitor = new LinkedList<byte[]>();

    /**
     * Create a handler.
     *
     * @param id 12-character DOM ID
     */
    MessageHandler(String id)
    {
        domId = id.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Answer one request.
     *
     * @param type message type
     * @param subtype message subtype
     * @param data request data
     * @return the whole reply message, header and data
     */
    byte[] handle(int type, int subtype, byte[] data)
    {
        long now = System.nanoTime();
        makeRecords(now);
        ByteBuffer req = ByteBuffer.wrap(data);
        ByteBuffer rep = ByteBuffer.allocate(8 + MAX_DATA + data.length);
        rep.position(8);
        boolean ok;
        try {
            if (type == 1) {
                ok = handleType1(subtype, req, rep);
            } else if (type == 2) {
                ok = handleType2(subtype, req, rep, now);
            } else if (type == 3) {
                ok = handleType3(subtype, req, rep, now);
            } else {
                ok = false;
            }
        } catch (BufferUnderflowException bue) {
            ok = false;
        }
        if (!ok) {
            rep.position(8);
        }
        rep.put(0, (byte) type);
        rep.put(1, (byte) subtype);
        rep.putShort(2, (short) (rep.position() - 8));
        rep.put(7, (byte) (ok ? 1 : 2));
        return Arrays.copyOf(rep.array(), rep.position());
    }

    /** Handle a type 1 request; return false if the subtype is unknown. */
    private boolean handleType1(int subtype, ByteBuffer req, ByteBuffer rep)
    {
        switch (subtype) {
        case 10:
            rep.put(domId);
            return true;
        case 18:
            rep.put(req);
            return true;
        case 23:
            return true;
        default:
            return false;
        }
    }

    /** Handle a type 2 request; return false if the subtype is unknown or a value is bad. */
    private boolean handleType2(int subtype, ByteBuffer req, ByteBuffer rep, long now)
    {
        switch (subtype) {
        case 10:
            for (int i = 0; i < ADCS.length; i++) {
                rep.putShort((short) ADCS[i]);
            }
            return true;
        case 12:
            for (int i = 0; i < dacs.length; i++) {
                rep.putShort((short) dacs[i]);
            }
            return true;
        case 13:
            int dac = req.get() & 0xff;
            int value = req.getShort() & 0xffff;
            if (dac >= dacs.length) {
                return false;
            }
            dacs[dac] = value;
            return true;
        case 14:
            hvDac = req.getShort() & 0xffff;
            return true;
        case 16:
            hvEnabled = true;
            return true;
        case 18:
            hvEnabled = false;
            return true;
        case 22:
            rep.putShort((short) (hvEnabled ? hvDac : 0));
            return true;
        case 28:
            rep.putShort((short) hvLimit);
            return true;
        case 29:
            hvLimit = req.getShort() & 0xffff;
            return true;
        case 31:
            triggerMode = req.get() & 0xff;
            return true;
        case 32:
            rep.put((byte) triggerMode);
            return true;
        case 33:
            atwd = req.get() & 0xff;
            return true;
        case 34:
            rep.put((byte) atwd);
            return true;
        case 35:
            mux = req.get() & 0xff;
            return true;
        case 36:
            rep.put((byte) mux);
            return true;
        case 37:
            pulserRate = req.getShort() & 0xffff;
            pulseStart = now;
            pulsesDone = 0;
            return true;
        case 38:
            rep.putShort((short) pulserRate);
            return true;
        case 39:
            if (!pulserOn) {
                pulserOn = true;
                pulseStart = now;
                pulsesDone = 0;
            }
            return true;
        case 40:
            pulserOn = false;
            return true;
        case 41:
            rep.put((byte) (pulserOn ? 1 : 0));
            return true;
        case 42:
            int rate = pulserOn ? pulserRate : 0;
            rep.putInt(rate);
            rep.putInt(rate);
            return true;
        case 43:
            deadtime = req.getInt() & 0xffffffffL;
            return true;
        case 44:
            rep.putInt((int) deadtime);
            return true;
        default:
            return false;
        }
    }

    /** Handle a type 3 request; return false if the subtype is unknown. */
    private boolean handleType3(int subtype, ByteBuffer req, ByteBuffer rep, long now)
    {
        switch (subtype) {
        case 10:
            rep.put((byte) (hits.isEmpty() ? 0 : 1));
            return true;
        case 11:
            while (!hits.isEmpty() && rep.position() - 8 + hits.getFirst().length <= MAX_DATA) {
                rep.put(hits.removeFirst());
            }
            return true;
        case 12:
            if (!monitor.isEmpty()) {
                rep.put(monitor.removeFirst());
            }
            return true;
        case 13:
            hwInterval = req.getInt() & 0xffffffffL;
            cfgInterval = req.getInt() & 0xffffffffL;
            hwLast = now;
            cfgLast = now;
            return true;
        case 14:
            numFadc = req.get() & 0xff;
            for (int ch = 0; ch < 4; ch++) {
                sampleSize[ch] = req.get() & 0xff;
            }
            for (int ch = 0; ch < 4; ch++) {
                numSamples[ch] = req.get() & 0xff;
            }
            return true;
        default:
            return false;
        }
    }

    /**
     * Queue the hit and monitor records due up to now.
     *
     * @param now current time in nanoseconds
     */
    private void makeRecords(long now)
    {
        if (pulserOn && pulserRate > 0) {
            long elapsed = now - pulseStart;
            long due = elapsed / NS * pulserRate + (elapsed % NS) * pulserRate / NS;
            for (long k = Math.max(pulsesDone, due - MAX_QUEUE); k < due; k++) {
                long t = pulseStart + k / pulserRate * NS + (k % pulserRate) * NS / pulserRate;
                queue(hits, record(1, t, hitPayload()));
            }
            pulsesDone = due;
        }
        if (hwInterval > 0) {
            long step = hwInterval * NS;
            long n = (now - hwLast) / step;
            if (n > MAX_QUEUE) {
                hwLast += (n - MAX_QUEUE) * step;
            }
            while (now - hwLast >= step) {
                hwLast += step;
                queue(monitor, record(200, hwLast, hwPayload()));
            }
        }
        if (cfgInterval > 0) {
            long step = cfgInterval * NS;
            long n = (now - cfgLast) / step;
            if (n > MAX_QUEUE) {
                cfgLast += (n - MAX_QUEUE) * step;
            }
            while (now - cfgLast >= step) {
                cfgLast += step;
                queue(monitor, record(202, cfgLast, cfgPayload()));
            }
        }
    }

    /** Add a record to a queue, dropping the oldest if it is full. */
    private static void queue(LinkedList<byte[]> q, byte[] rec)
    {
        if (q.size() >= MAX_QUEUE) {
            q.removeFirst();
        }
        q.add(rec);
    }

    /**
     * Frame a record: [length u16][type u16][DOM clock u48][payload].
     *
     * @param recType record type
     * @param nanos time of the record (System.nanoTime scale)
     * @param payload record payload
     * @return the whole record
     */
    private byte[] record(int recType, long nanos, byte[] payload)
    {
        ByteBuffer b = ByteBuffer.allocate(10 + payload.length);
        long ticks = (nanos - startNanos) / 25;
        b.putShort((short) (10 + payload.length));
        b.putShort((short) recType);
        b.putShort((short) (ticks >>> 32));
        b.putInt((int) ticks);
        b.put(payload);
        return b.array();
    }

    /** Sample i of a pulse: baseline 100 with a small triangle peaking at sample 8. */
    private static int sample(int i)
    {
        return 100 + Math.max(0, 100 - 25 * Math.abs(i - 8));
    }

    /** Hit payload in the current engineering format. */
    private byte[] hitPayload()
    {
        int len = 2 * numFadc;
        for (int ch = 0; ch < 4; ch++) {
            len += numSamples[ch] * sampleSize[ch];
        }
        ByteBuffer b = ByteBuffer.allocate(len);
        for (int i = 0; i < numFadc; i++) {
            b.putShort((short) sample(i));
        }
        for (int ch = 0; ch < 4; ch++) {
            for (int i = 0; i < numSamples[ch]; i++) {
                if (sampleSize[ch] == 1) {
                    b.put((byte) sample(i));
                } else {
                    b.putShort((short) sample(i));
                }
            }
        }
        return b.array();
    }

    /** Hardware monitor payload: 16 DACs u16, HV DAC in effect u16. */
    private byte[] hwPayload()
    {
        ByteBuffer b = ByteBuffer.allocate(34);
        for (int i = 0; i < dacs.length; i++) {
            b.putShort((short) dacs[i]);
        }
        b.putShort((short) (hvEnabled ? hvDac : 0));
        return b.array();
    }

    /** Config monitor payload: trigger, ATWD, mux, pulser on (u8 each), rate, limit, deadtime. */
    private byte[] cfgPayload()
    {
        ByteBuffer b = ByteBuffer.allocate(12);
        b.put((byte) triggerMode);
        b.put((byte) atwd);
        b.put((byte) mux);
        b.put((byte) (pulserOn ? 1 : 0));
        b.putShort((short) pulserRate);
        b.putShort((short) hvLimit);
        b.putInt((int) deadtime);
        return b.array();
    }
}
