/*
 * Checks the DOM message classes in both directions. Replies are built by reply() as an 8-byte
 * header plus data and passed to DOMMsg.getMsgFromByteBuffer, which must pick the class from type
 * and subtype. Requests are built by their constructors and compared byte for byte with
 * getMsgBuffer. Getters are tried on good data, on requests and on data shorter than they need.
 * Monitor records come from record() and cat(). The helpers are static, and no test shares state
 * with another.
 */
package icecube.daq.domhub.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Replies as the DOM sends them, requests as DOM builds them, and the refusals of both. The DAC
 * positions assume the default main board revision 3.
 */
public class MessagingTest
{
    private static final byte[] ECHO = {(byte) 0xff, (byte) 0xaa, 0x55, 0x11};

    /**
     * Narrows each int to a byte, so values from 0x80 to 0xff can be written as they read in a hex
     * dump; for example, 0xc8 becomes (byte) -56.
     */
    private static byte[] b(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /** A reply: header with the data length and status 1, then the data, flipped. */
    private static ByteBuffer reply(int type, int subtype, byte[] data)
    {
        // The layout is type, subtype, big-endian data length, three zero bytes and then status 1.
        // flip sets the limit to 8 + data.length and the position to 0, so the parser reads from
        // the start.
        ByteBuffer bb = ByteBuffer.allocate(8 + data.length);
        bb.put((byte) type).put((byte) subtype).putShort((short) data.length);
        bb.put(new byte[3]).put((byte) 1).put(data);
        bb.flip();
        return bb;
    }

    private static <T> T decode(Class<T> cls, int type, int subtype, byte[] data)
        throws Exception
    {
        DOMMsg msg = DOMMsg.getMsgFromByteBuffer(reply(type, subtype, data));
        // The failure message names the class actually decoded, so a wrong type/subtype mapping
        // shows what was chosen instead.
        assertTrue(msg.getClass().getSimpleName(), cls.isInstance(msg));
        return cls.cast(msg);
    }

    private static byte[] bytes(ByteBuffer bb)
    {
        byte[] bytes = new byte[bb.remaining()];
        // duplicate() reads through a copy of the position and limit, so the message's own buffer
        // is left unmoved and can be read again.
        bb.duplicate().get(bytes);
        return bytes;
    }

    /** A monitor record whose length field is length, followed by payload zero bytes. */
    private static byte[] record(int length, int type, long clock, int payload)
    {
        // The 10-byte header is a two-byte length, a two-byte type, then the 48-bit clock as its
        // top 16 bits and its low 32 bits. array() returns the whole backing array, so the payload
        // stays zero. For example, record(12, 203, c, 2) is 12 bytes whose length field matches
        // its size.
        return ByteBuffer.allocate(10 + payload).putShort((short) length).putShort((short) type)
            .putShort((short) (clock >> 32)).putInt((int) clock).array();
    }

    private static byte[] cat(byte[] first, byte[] second)
    {
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }

    @Test
    public void domIdAndEchoReplies() throws Exception
    {
        byte[] id = "5f2a8c01d3e4".getBytes(StandardCharsets.US_ASCII);
        assertEquals("5f2a8c01d3e4", decode(MsghandGetDomIdMsg.class, 1, 10, id).getDomId());

        assertArrayEquals(ECHO, decode(MsghandEchoMsg.class, 1, 18, ECHO).getEchoData());
        // IceBoot sends the request's own bytes back, status 0
        ByteBuffer ownBytes = ByteBuffer.wrap(bytes(new MsghandEchoMsg(ECHO).getMsgBuffer()));
        // Parsing the request's own bytes, with status 0, must still yield MsghandEchoMsg from
        // type 1/18 and hand back the same data that a status-1 reply does.
        DOMMsg iceBootEcho = DOMMsg.getMsgFromByteBuffer(ownBytes);
        assertTrue(iceBootEcho instanceof MsghandEchoMsg);
        assertArrayEquals(ECHO, ((MsghandEchoMsg) iceBootEcho).getEchoData());
    }

    @Test
    public void allDacsAndAdcsReplies() throws Exception
    {
        ByteBuffer data = ByteBuffer.allocate(32);
        for (int dac = 0; dac < 16; dac++) {
            // Multiplying by 257 (0x101) gives each DAC different high and low bytes: DAC 0 is
            // 0x0001 and DAC 15 is 0x0f10 (3856). A getter that reads the wrong slot or swaps
            // bytes fails.
            data.putShort((short) (dac * 257 + 1));
        }
        DscReadAllDacsMsg dacs = decode(DscReadAllDacsMsg.class, 2, 12, data.array());
        int[] read = {dacs.getAtwd0TriggerBias(), dacs.getAtwd0RampTop(),
            dacs.getAtwd0RampRate(), dacs.getAtwdAnalogRef(), dacs.getAtwd1TriggerBias(),
            dacs.getAtwd1RampTop(), dacs.getAtwd1RampRate(), dacs.getPmtFePedestal(),
            dacs.getMultipleSpeThresh(), dacs.getSingleSpeThresh(), dacs.getFastAdcRef(),
            dacs.getInternalPulser(), dacs.getLedBrightness(), dacs.getFeAmpLowerClamp(),
            dacs.getMuxFlRef(), dacs.getMuxLEDRef()};
        for (int dac = 0; dac < 16; dac++) {
            assertEquals("DAC " + dac, dac * 257 + 1, read[dac]);
        }

        data = ByteBuffer.allocate(16);
        for (int ch = 0; ch < 8; ch++) {
            // Channel 0 is 0xf000 and channel 7 is 0xf000 - 0x777 = 0xe889. Each has its top bit
            // set, so the comparison with a positive int passes only when the getter reads the two
            // bytes unsigned.
            data.putShort((short) (0xf000 - ch * 0x111));
        }
        DscReadAllAdcsMsg adcs = decode(DscReadAllAdcsMsg.class, 2, 10, data.array());
        read = new int[] {adcs.getAdcVoltageSum(), adcs.get5VoltPowerSupply(),
            adcs.getAdcPressure(), adcs.getAdc5VoltCurrent(), adcs.getAdc3_3VoltCurrent(),
            adcs.getAdc2_5VoltCurrent(), adcs.getAdc1_8VoltCurrent(),
            adcs.getAdcMinus5VoltCurrent()};
        for (int ch = 0; ch < 8; ch++) {
            assertEquals("ADC " + ch, 0xf000 - ch * 0x111, read[ch]);
        }
    }

    @Test
    public void oneValueReplies() throws Exception
    {
        assertEquals(3, decode(DscGetTrigModeMsg.class, 2, 32, b(3)).getTrigMode());
        assertEquals(1, decode(DscWhichAtwdMsg.class, 2, 34, b(1)).getAtwdSelected());
        assertEquals(5, decode(DscWhichMuxMsg.class, 2, 36, b(5)).getMuxSelected());
        // The bytes c3 50 form the big-endian value 0xc350 = 50000, which is beyond the
        // signed-short range, so the rate must also be read unsigned.
        assertEquals(50000, decode(DscGetPulserRateMsg.class, 2, 38, b(0xc3, 0x50))
            .getPulserRate());
        assertEquals(1, decode(DscPulserRunningMsg.class, 2, 41, b(1)).pulserRunning());
        // The bytes 0f a0 give 4000 here, and 0b b8 give 3000 on the next line, both as two-byte
        // big-endian values.
        assertEquals(4000, decode(DscGetPmtHvLimitMsg.class, 2, 28, b(0x0f, 0xa0))
            .getPmtHvLimit());
        assertEquals(3000, decode(DscQueryPmtHvMsg.class, 2, 22, b(0x0b, 0xb8)).getPmtHvDAC());
        // The first four bytes give the SPE rate 0x80000005 and the last four give the MPE rate
        // 0x00012345. Expecting the long 0x80000005L shows that the SPE count is read as unsigned
        // 32-bit.
        DscGetRateMetersMsg rates = decode(DscGetRateMetersMsg.class, 2, 42,
            b(0x80, 0, 0, 5, 0, 1, 0x23, 0x45));
        assertEquals(0x80000005L, rates.getSpeRate());
        assertEquals(0x12345L, rates.getMpeRate());
        // The four bytes 00 00 c8 00, read big-endian, give 0xc800 = 51200.
        assertEquals(51200, decode(DscGetScalarDeadtimeMsg.class, 2, 44, b(0, 0, 0xc8, 0))
            .getScalarDeadtime());
    }

    @Test
    public void monitorReplyListsEveryRecord() throws Exception
    {
        // Two records lie back to back, 12 + 10 = 22 bytes. The first has a 48-bit clock and 2
        // payload bytes; the second has none. toString must list each record by type, clock and
        // payload count.
        byte[] records = cat(record(12, 203, 0x0123456789abL, 2), record(10, 258, 7, 0));
        String text = decode(DataAccGetMonitorMsg.class, 3, 12, records).toString();
        assertTrue(text, text.contains("type 203, DOM clock " + 0x0123456789abL
            + ", 2 payload bytes"));
        assertTrue(text, text.contains("type 258, DOM clock 7, 0 payload bytes"));
        assertFalse(text, text.contains("CORRUPT"));
    }

    @Test
    public void requestsAsDomBuildsThem()
    {
        // The request is type 2, subtype 13, length 3, then four zero bytes with status 0, then
        // DAC 5 and 1234 as big-endian 0x04d2.
        assertArrayEquals(b(2, 13, 0, 3, 0, 0, 0, 0, 5, 0x04, 0xd2),
            bytes(new DscWriteOneDacMsg((byte) 5, 1234).getMsgBuffer()));

        // SetFormat packs 250 and then each int of both arrays into one byte apiece, giving 1 + 4
        // + 4 = 9 data bytes; 128 comes out as 0x80.
        byte[] format = DataAccSetEngFmtMsg.SetFormat(250, new int[] {1, 2, 1, 2},
            new int[] {128, 64, 32, 16});
        assertArrayEquals(b(3, 14, 0, 9, 0, 0, 0, 0, 250, 1, 2, 1, 2, 0x80, 0x40, 0x20, 0x10),
            bytes(new DataAccSetEngFmtMsg(format).getMsgBuffer()));

        // 3000000000 is too large for a signed int, yet it goes out as the four bytes b2 d0 5e 00.
        // It is followed by 60 as a four-byte big-endian int, for eight data bytes in all.
        assertArrayEquals(b(3, 13, 0, 8, 0, 0, 0, 0, 0xb2, 0xd0, 0x5e, 0, 0, 0, 0, 60),
            bytes(DataAccSetMoniIntervalsMsg.getDataAccSetMoniIntervalsMsg(3000000000L, 60)
                .getMsgBuffer()));

        assertArrayEquals(b(1, 18, 0, 4, 0, 0, 0, 0, 0xff, 0xaa, 0x55, 0x11),
            bytes(new MsghandEchoMsg(ECHO).getMsgBuffer()));
    }

    @Test
    public void requestsHoldTheirDataAndCompareByBytes()
    {
        assertArrayEquals(ECHO, bytes(new MsghandEchoMsg(ECHO).getMsgData()));
        // A request with no data returns null here, not an empty buffer.
        assertNull(new MsghandGetDomIdMsg().getMsgData());

        DOMMsg echo = new MsghandEchoMsg(ECHO);
        assertEquals(echo, echo);
        // Equality and hash code go by the message bytes: two echoes with the same data are equal
        // and hash alike, while different data makes them unequal.
        assertEquals(echo, new MsghandEchoMsg(ECHO));
        assertEquals(echo.hashCode(), new MsghandEchoMsg(ECHO).hashCode());
        assertNotEquals(echo, new MsghandEchoMsg(b(1, 2, 3, 4)));
    }

    @Test
    public void clearLastErrorReplyGoesBySubtype() throws Exception
    {
        // decode itself asserts the class, so type 3/5 with no data only has to map to
        // ClearLastErrorMsg.
        decode(ClearLastErrorMsg.class, 3, 5, b());
    }

    @Test
    public void unknownTypesAndSubtypesAreRefused()
    {
        // Type 7 is unknown outright, while 1/13, 2/15 and 3/15 are unknown subtypes of known
        // types. Each must throw UnknownMsgTypeException.
        int[][] unknown = {{7, 10}, {1, 13}, {2, 15}, {3, 15}};
        for (int[] ts : unknown) {
            assertThrows(ts[0] + "/" + ts[1], UnknownMsgTypeException.class,
                () -> DOMMsg.getMsgFromByteBuffer(reply(ts[0], ts[1], b(0))));
        }
    }

    @Test
    public void gettersRefuseRequestsAndWrongLengths() throws Exception
    {
        // A locally built request has no reply data behind it, so asking it for a reply value
        // throws.
        assertThrows(NotDOMMsgResponseException.class, () -> new DscGetTrigModeMsg().getTrigMode());

        // Decoding accepts 4 data bytes where the rate getters need 8. The short length is refused
        // only when getSpeRate is called.
        DscGetRateMetersMsg shortRates = decode(DscGetRateMetersMsg.class, 2, 42, b(0, 0, 0, 5));
        assertThrows(UnexpectedMsgStructureException.class, () -> shortRates.getSpeRate());

        // header says five data bytes, four arrived
        ByteBuffer cut = reply(1, 18, ECHO);
        // The absolute putShort rewrites the length field at index 2 to 5 without moving the
        // position, so the buffer still holds only 4 data bytes.
        cut.putShort(2, (short) 5);
        MsghandEchoMsg echo = (MsghandEchoMsg) DOMMsg.getMsgFromByteBuffer(cut);
        assertThrows(UnexpectedMsgStructureException.class, () -> echo.getEchoData());
    }

    /**
     * The timeout turns an endless parse, such as one that never advances past a zero length, into
     * a failure.
     */
    @Test(timeout = 5000)
    public void malformedMonitorRecordsAreRefused() throws Exception
    {
        // The first record claims 14 bytes of a 12-byte buffer. The second claims 0, which is
        // below the 10-byte header. The third is a good 10-byte record followed by one byte, too
        // short for a header.
        byte[][] corrupt = {
            record(14, 203, 0, 2),                        // length past the data
            record(0, 203, 0, 0),                         // length below the header
            cat(record(10, 203, 0, 0), b(0))                // header cut short
        };
        for (byte[] data : corrupt) {
            assertThrows(UnexpectedMsgStructureException.class,
                () -> new MoniMsg(ByteBuffer.wrap(data)));
        }
        // Inside a monitor reply, the same bad record does not make toString throw; the text flags
        // it instead.
        String text = decode(DataAccGetMonitorMsg.class, 3, 12, corrupt[0]).toString();
        assertTrue(text, text.contains("CORRUPT MONITOR RECORD!"));
    }
}
