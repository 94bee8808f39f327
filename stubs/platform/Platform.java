// Stand-in for the IoT platform that loads this codec plug-in: it hands each line of standard
// input to the codec, a JSON message to encode and any other line, as hex, to decode.
package platform;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.m2m.cig.tup.modules.protocol_adapter.IProtocolAdapter;

import hddz.plugs.iot.ProtocolAdapter;
import io.netty.buffer.ByteBufUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Platform
{
    public static void main(String[] args) throws Exception
    {
        IProtocolAdapter adapter = new ProtocolAdapter();
        System.out.println(adapter.getManufacturerId() + " " + adapter.getModel());

        ObjectMapper mapper = new ObjectMapper();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null)
        {
            line = line.trim();
            if (line.startsWith("{"))
            {
                byte[] bytes = adapter.encode((ObjectNode) mapper.readTree(line));
                System.out.println(bytes == null ? "null" : new String(bytes));
            }
            else if (!line.isEmpty())
            {
                System.out.println(adapter.decode(ByteBufUtil.decodeHexDump(line)));
            }
        }
    }
}
