/*
 * Tests the device codec in both directions. Binary uplink frames are built by hand from header
 * fields, checksum and tail, and the JSON that decode returns is checked against them. Text
 * replies are checked for their mid, error and config fields. JSON commands are encoded and
 * compared as strings, and each encoded setting is parsed back to show that both sides use the
 * same code tables.
 */
package hddz.plugs.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.m2m.cig.tup.modules.protocol_adapter.IProtocolAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;

public class ProtocolAdapterTest
{
    /**
     * A single adapter per test instance, so no state carries between test methods; the interface
     * type keeps the calls to decode and encode only.
     */
    private final IProtocolAdapter adapter = new ProtocolAdapter();
    private final ObjectMapper mapper = new ObjectMapper();

    /** AB CD, length, serial, 5 BCD time bytes, points, interval, battery, unit id, signal, 28 skipped, units, checksum, 0D 2A. */
    private static byte[] frame(int serial, int points, byte[] units)
    {
        // The 49 fixed bytes are the 46 header bytes before the units plus the checksum and the
        // two tail bytes, so the buffer ends exactly full.
        ByteBuffer buf = ByteBuffer.allocate(49 + units.length);
        // The length field is the whole frame less six bytes; the serial comes back from decode as
        // both identifier and address.
        buf.put(new byte[] {(byte) 0xAB, (byte) 0xCD}).putShort((short) (43 + units.length)).putShort((short) serial);
        // The time bytes are read as BCD, two digits per byte, to give the expected timeOfStarting
        // string; 15 comes back as the interval.
        buf.put(new byte[] {0x24, 0x05, 0x17, 0x08, 0x30}).put((byte) points).put((byte) 15);
        buf.putShort((short) 3600).putShort((short) 1).put((byte) 25).put(new byte[28]).put(units);
        // The checksum is the byte sum of everything written so far; the cast to byte keeps only
        // its low eight bits.
        int sum = 0;
        for (int i = 0; i < buf.position(); i++)
        {
            sum += buf.get(i) & 0xFF;
        }
        return buf.put((byte) sum).put((byte) 0x0D).put((byte) 0x2A).array();
    }

    private static byte[] units()
    {
        // The first three units are written little-endian and the rest big-endian, so decode must
        // read each unit type in its own byte order.
        ByteBuffer le = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // Each unit is a type byte then a number byte, which becomes the key suffix; type 1 gives
        // one L value (100) and then `points` P values (1234, -5).
        le.put((byte) 1).put((byte) 1).putInt(100).putInt(1234).putInt(-5);
        // Type 2 readings are single bytes read unsigned, so 200 stays 200 and is not read as -56.
        le.put((byte) 2).put((byte) 3).put((byte) 7).put((byte) 200);
        le.put((byte) 3).put((byte) 4).put((byte) 0).put((byte) 1);
        le.order(ByteOrder.BIG_ENDIAN).put((byte) 4).put((byte) 5).putFloat(1.5f).putFloat(-2.25f);
        // Type 5 gives one value, taken unsigned from the second short: 65535, not -1.
        le.put((byte) 5).put((byte) 6).putShort((short) 9).putShort((short) 65535);
        // The expected M7 value 12345678 is the hex digits of the last four bytes.
        le.put(new byte[] {6, 7, 0x00, 0x00, 0x00, 0x01, 0x12, 0x34, 0x56, 0x78});
        return Arrays.copyOf(le.array(), le.position());
    }

    private ObjectNode text(String reply) throws Exception
    {
        // Uses the platform default charset, which is enough for these ASCII replies.
        return adapter.decode(reply.getBytes());
    }

    private String encode(String json) throws Exception
    {
        byte[] bytes = adapter.encode((ObjectNode) mapper.readTree(json));
        // A null result from encode stays null, so tests can assert on unsupported messages.
        return bytes == null ? null : new String(bytes);
    }

    private String command(String cmd, String paras) throws Exception
    {
        // Mid 26 is written as 001a in hex after "MID", which is why every expected string starts
        // with MID001a.
        return encode("{\"msgType\":\"cloudReq\",\"mid\":26,\"cmd\":\"" + cmd + "\",\"paras\":" + paras + "}");
    }

    @Test
    public void decodesDataFrameWithEveryUnitType() throws Exception
    {
        byte[] bytes = frame(7, 2, units());
        JsonNode root = adapter.decode(bytes);

        assertEquals("deviceReq", root.get("msgType").asText());
        assertEquals("7", root.get("identifier").asText());
        assertEquals("{\"batteryLevel\":3600,\"signalStrength\":25}", root.get("data").get(0).get("serviceData").toString());
        JsonNode water = root.get("data").get(1);
        assertEquals("WaterMeter", water.get("serviceId").asText());
        assertEquals("{\"address\":\"7\",\"source\":\"" + ProtocolAdapter.bytesToHexString(bytes) + "\",\"interval\":15,"
                + "\"points\":2,\"timeOfStarting\":\"2024-05-17 08:30:00\",\"L1\":100,\"P1\":[1234,-5],\"K3\":[7,200],"
                + "\"B4\":[0,1],\"A5\":[1.5,-2.25],\"Q6\":65535,\"M7\":12345678}", water.get("serviceData").toString());
    }

    @Test
    public void unknownUnitTypeGivesNull() throws Exception
    {
        assertNull(adapter.decode(frame(7, 1, new byte[] {9, 1, 0})));
    }

    @Test
    public void damagedFrameGivesOnlyTheSource() throws Exception
    {
        byte[] good = frame(7, 1, new byte[] {2, 1, 5});
        byte[] badSum = good.clone();
        // The checksum sits three bytes from the end, just before 0D 2A.
        badSum[good.length - 3]++;
        byte[] badTail = good.clone();
        badTail[good.length - 1] = 0x2B;
        byte[] shortFrame = Arrays.copyOf(good, 30);
        for (byte[] bytes : new byte[][] {badSum, badTail, shortFrame})
        {
            JsonNode root = adapter.decode(bytes);
            assertEquals("deviceReq", root.get("msgType").asText());
            assertEquals("{\"source\":\"" + ProtocolAdapter.bytesToHexString(bytes) + "\"}",
                    root.get("data").get(0).get("serviceData").toString());
        }
        // Too little input for even a header gives null rather than a source-only message.
        assertNull(adapter.decode(new byte[0]));
        assertNull(adapter.decode(new byte[] {(byte) 0xAB}));
    }

    @Test
    public void decodesTextReply() throws Exception
    {
        assertEquals("{\"identifier\":\"123456789\",\"msgType\":\"deviceRsp\",\"errcode\":0,\"mid\":26,\"body\":{\"result\":0}}",
                text("MID001a;OK").toString());
        for (String error : new String[] {"MID0002;error", "MID0002;DATE NOT SAVED!", "MID0002;Date too long,can not place in a frame!"})
        {
            ObjectNode root = text(error);
            assertEquals(1, root.get("errcode").asInt());
            assertEquals(1, root.get("body").get("result").asInt());
        }
        // A reply without a MID prefix still decodes and gets mid 0.
        assertEquals(0, text("OK").get("mid").asInt());
        assertNull(text("xMID;"));
    }

    @Test
    public void decodesConfigReply() throws Exception
    {
        // UA values are two fixed five-character fields, so 1.50012.34 splits into 1.500 and
        // 12.34.
        JsonNode root = text("MID001a;D:E;E5:08305C0;F5:127.0.0.1:5683;APN:cmnet;UA5:1.50012.34;UA6:-1.000.000");
        assertEquals("{\"interval\":10,\"freqVal\":240,\"ramVal\":\"510\",\"serverIp\":\"127.0.0.1\",\"serverPort\":\"5683\","
                + "\"apn\":\"cmnet\",\"upLimit_1\":\"1.500\",\"downLimit_1\":\"12.34\",\"upLimit_2\":\"-1.00\",\"downLimit_2\":\"0.000\"}",
                root.get("body").toString());
    }

    @Test
    public void encodesEveryCommand() throws Exception
    {
        assertEquals("MID001a;AT+RESET", command("GENERAL_CMD", "{\"command\":\"AT+RESET\"}"));
        // Interval 7 has no code and encodes as 0.
        assertEquals("MID001a;666666#D:C#", command("SET_GATHER_INTERVAL", "{\"interval\":1}"));
        assertEquals("MID001a;666666#D:0#", command("SET_GATHER_INTERVAL", "{\"interval\":7}"));
        assertEquals("MID001a;666666#E5:08307C0#", command("SET_REPORT_FREQ_VAL", "{\"freqVal\":720,\"ramVal\":\"510\"}"));
        assertEquals("MID001a;666666#APN:cmnet*#", command("SET_APN", "{\"apn\":\"cmnet\"}"));
        assertEquals("MID001a;666666#F5:127.0.0.1:5683#", command("SET_SERVER_IP_PORT", "{\"ip\":\"127.0.0.1\",\"port\":5683}"));
        // Numbers and strings are both cut to five characters, so 12.345 becomes 12.34.
        assertEquals("MID001a;666666#UA5:1.50012.34#", command("SET_LIMIT_ANALOG1", "{\"upLimit\":1.5,\"downLimit\":\"12.345\"}"));
        // A non-numeric limit is written as the text null.
        assertEquals("MID001a;666666#UA6:12345null#", command("SET_LIMIT_ANALOG2", "{\"upLimit\":123456,\"downLimit\":\"high\"}"));
        assertEquals("MID001a;666666#D?E5?F5?APN?UA5?UA6?A?#", command("GET_CONFIG", "{}"));
        assertEquals("MID001a;", command("REBOOT", "{}"));
        // A command lacking its needed parameter, or lacking paras, encodes to null.
        assertNull(command("SET_APN", "{}"));
        assertNull(encode("{\"msgType\":\"cloudReq\",\"mid\":1,\"cmd\":\"SET_APN\"}"));
        assertEquals("@222", encode("{\"msgType\":\"cloudRsp\",\"mid\":1}"));
        assertNull(encode("{\"msgType\":\"deviceReq\"}"));
    }

    @Test
    public void replyParserReadsBackTheCodesThatEncodeWrites() throws Exception
    {
        String tail = ";F5:h:1;APN:a;UA5:;UA6:";
        for (int value : new int[] {1, 5, 10, 15, 30, 60, 120})
        {
            // Extracts only the interval code so it can be fed back through the reply parser.
            String code = command("SET_GATHER_INTERVAL", "{\"interval\":" + value + "}").replaceAll(".*D:(.*)#", "$1");
            assertEquals(value, text("MID0001;D:" + code + ";E5:" + tail).get("body").get("interval").asInt());
        }
        for (int value : new int[] {1, 5, 10, 15, 30, 60, 120, 240, 360, 720, 1440})
        {
            String e5 = command("SET_REPORT_FREQ_VAL", "{\"freqVal\":" + value + ",\"ramVal\":\"1439\"}").replaceAll(".*E5:(.*)#", "$1");
            JsonNode body = text("MID0001;D:;E5:" + e5 + tail).get("body");
            assertEquals(value, body.get("freqVal").asInt());
            assertEquals("1439", body.get("ramVal").asText());
        }
        // D:9 is not a known code, so interval is 0; E5 and UA5 values of the wrong shape are left
        // out.
        JsonNode body = text("MID0001;D:9;E5:0830Z;F5:h:1;APN:a;UA5:1.5;UA6:").get("body");
        assertEquals(0, body.get("interval").asInt());
        assertFalse(body.has("freqVal") || body.has("upLimit_1"));
    }

    @Test
    public void mapsIntervalCodesToMilliseconds()
    {
        assertEquals(40, ProtocolAdapter.getInterval((short) 0x30));
        assertEquals(600000, ProtocolAdapter.getInterval((short) 0x39));
        assertEquals(900000, ProtocolAdapter.getInterval((short) 0x40));
        assertEquals(86400000, ProtocolAdapter.getInterval((short) 0x47));
        // 0x3A and 0x48 fall outside the table and map to 0.
        assertEquals(0, ProtocolAdapter.getInterval((short) 0x3A));
        assertEquals(0, ProtocolAdapter.getInterval((short) 0x48));
    }
}
