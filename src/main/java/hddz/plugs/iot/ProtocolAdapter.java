/*
 * Converts between the raw bytes a metering device exchanges and the JSON objects passed through
 * the IProtocolAdapter interface. decode treats input starting with 0xAB 0xCD as a binary frame:
 * check verifies its header, tail and checksum, then toJsonNode parses the fixed header and the
 * typed data units. Any other input is read as a text reply to an earlier command and split into
 * fields by getDefaultDataNode. encode goes the other way, building text commands of the form
 * MIDxxxx;... whose settings come back in those replies. decode stores the input's hex form in
 * sourceHex before either builder runs, and both builders read it from there, so that field and
 * defaultDataNode carry per-call state shared by all calls on one instance.
 */
package hddz.plugs.iot;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.m2m.cig.tup.modules.protocol_adapter.IProtocolAdapter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ProtocolAdapter implements IProtocolAdapter
{
    /**
     * Type codes of the data units in a binary frame; toJsonNode names each unit's JSON key with
     * the matching letter plus the unit's id byte, so type 3 with id 2 gives the key B2.
     */
    private final static int TYPE_P = 1;
    private final static int TYPE_K = 2;
    private final static int TYPE_B = 3;
    private final static int TYPE_A = 4;
    private final static int TYPE_Q = 5;
    private final static int TYPE_M = 6;

    /**
     * Replaced on every decode call. It is returned as-is when a binary frame fails check or the
     * input is text, and it is null when getDefaultDataNode threw.
     */
    public ObjectNode defaultDataNode; /** 默认数据格式，当上报的数据有错误时，返回该默认数据 */
    /**
     * Lowercase hex of the last input given to decode. getDefaultDataNode and toJsonNode copy it
     * into the source field, so decode must set it before calling either of them.
     */
    private String sourceHex;



	/**
	 * Returns the parsed report for a valid binary frame, the fallback node for a bad frame or a
	 * text reply, and null when toJsonNode meets an unknown unit type or anything throws.
	 */
	@Override
    public ObjectNode decode( byte[] bytes ) throws Exception
    {
        try
        {
            sourceHex = bytesToHexString(bytes);
            // This is rebuilt on every call and also serves as the fallback result. If the input
            // is empty or a lone 0xAB, the index checks below throw, and the catch makes decode
            // return null.
            defaultDataNode = getDefaultDataNode(bytes);
            // 判断是否为二进制数据，从头两个字节判断
            if (bytes[0] == (byte)0xAB && bytes[1] == (byte)0xCD)
            {
                ///////////////////////// 二进制 ///////////////////////////
                ByteBuf in = Unpooled.copiedBuffer(bytes);
                // A negative result covers a frame shorter than 31 bytes, a wrong header, a wrong
                // tail or a checksum mismatch; the caller then gets the WaterMeter node that
                // carries only the source hex.
                if (check(in) < 0)
                {
                    return defaultDataNode;
                }
                // check has already read the first six bytes, so the reader index goes back to 0
                // because toJsonNode reads from the frame start.
                return toJsonNode(in.readerIndex(0));
            }
            else    /** 反馈消息，字符串 */
            {
                // For text, the fallback node is the full parse of the reply built by
                // getDefaultDataNode.
                return defaultDataNode;
            }
        }
        catch ( Exception e )
        {
            // The exception is printed and control falls through to return null, so callers must
            // handle a null result.
            e.printStackTrace();
        }

        return null;
    }
    
    /**
     * The same two-byte test as decode chooses between a minimal binary-frame report and the full
     * parse of a text reply. Any exception, such as a bad MID field or a short F5 value, makes it
     * return null.
     */
    public ObjectNode getDefaultDataNode(byte[] bytes)
    {
    	ObjectNode root = null;
        try
        {
        	ObjectMapper mapper = new ObjectMapper();

            //制造数据格式
            root = mapper.createObjectNode();  /** 每次调用生成新的ObjectNode */
            //1. 画出根节点
            root.put( "identifier", "123456789" );
            
            //判断是否为二进制数据，从头2个字节判断
            if (bytes[0] == (byte)0xAB && bytes[1] == (byte)0xCD)
            {
            	root.put( "msgType", "deviceReq" ); /** 消息类型{deviceReq:设备请求;deviceRsp:设备响应} */
                root.put( "hasMore", 0 );
                //2. 画出数组节点
    	        ArrayNode data = mapper.createArrayNode();
    	        //3. 构建水表部件
    	        ObjectNode watermeter = mapper.createObjectNode();
    	        watermeter.put( "serviceId", "WaterMeter" );
    	        ObjectNode meterData = mapper.createObjectNode();
    	        // Reads the field decode set just before this call; called on its own, it would
    	        // carry the previous input's hex.
    	        meterData.put( "source", sourceHex );
    	        watermeter.set( "serviceData", meterData );
    	        data.add( watermeter );
    	        root.set( "data", data );
            }
            else
            {
            	// Decodes the reply with the platform default charset.
            	String desString = new String(bytes);
            	
            	int code = 0;
            	// The reply is upper-cased first, so the match ignores case. A reply containing
            	// any of the three markers gets errcode 1; anything else gets 0.
            	if (desString.toUpperCase().indexOf("ERROR") != -1 || desString.toUpperCase().indexOf("DATE NOT SAVED!") != -1
            			|| desString.toUpperCase().indexOf("DATE TOO LONG,CAN NOT PLACE IN A FRAME!") != -1)
            	{
                   	code = 1;   //错误
            	}
            	
            	root.put( "msgType", "deviceRsp" );
            	root.put( "errcode", code);
            	
            	int mid = 0;
        		if ( desString.toUpperCase().indexOf("MID") != -1)
        		{
        			// If MID appears anywhere, the four characters after the first three of the
        			// reply are parsed as hex, which fits the prefix encode writes: MID001a;...
        			// gives 001a, which is 26. Non-hex characters there make parseInt throw, and
        			// the whole method returns null.
        			mid = Integer.parseInt(desString.substring(3, 7), 16);
        		}
            	
            	root.put( "mid", mid);

                ObjectNode body = mapper.createObjectNode();
                // Only a reply that holds all six setting keys is parsed item by item. Any other
                // reply gets just a result field.
                if ( desString.indexOf("D") != -1 && desString.indexOf("E5") != -1 && desString.indexOf("F5") != -1
        		&& desString.indexOf("APN") != -1 && desString.indexOf("UA5") != -1 && desString.indexOf("UA6") != -1) /** 判断回复消息 */
                {
            		// Each ;-separated item is key:value. index points past the first colon, or to
            		// 0 when there is no colon, in which case the value is the whole item.
            		String kvpArray[] = desString.split(";");
            		for(int i = 0; i < kvpArray.length; i++)
            		{
            			String kvp = kvpArray[i];
            			int index = kvp.indexOf(":") + 1;
            			// Any item whose text starts with D is taken as the collection interval
            			// code.
            			if (kvp.startsWith("D"))
            			{
            				String interval = kvp.substring(index);
            				int nInterval = 0;
            				// Codes mirror SET_GATHER_INTERVAL in encode: 1, 2, 3 and 4 give 15,
            				// 30, 60 and 120, and C, D and E give 1, 5 and 10; any other code, 0
            				// included, gives 0.
            				if ("1".compareTo(interval) == 0)
            				{
            					nInterval = 15;
            				}
            				else if ("2".compareTo(interval) == 0)
            				{
            					nInterval = 30;
            				}
            				else if ("3".compareTo(interval) == 0)
            				{
            					nInterval = 60;
            				}
            				else if ("4".compareTo(interval) == 0)
            				{
            					nInterval = 120;
            				}
            				else if ("C".compareTo(interval) == 0)
            				{
            					nInterval = 1;
            				}
            				else if ("D".compareTo(interval) == 0)
            				{
            					nInterval = 5;
            				}
            				else if ("E".compareTo(interval) == 0)
            				{
            					nInterval = 10;
            				}
            				else
            				{
            					nInterval = 0;
            				}
            				body.put("interval", nInterval);
            			}
            			else if (kvp.startsWith("E5"))
            			{
            				String val = kvp.substring(index);
            				// The value must be exactly 7 characters: two hour digits, two minute
            				// digits, one frequency code and two more characters, the layout
            				// encode writes as HHMM plus code plus C0. Other lengths leave freqVal
            				// and ramVal unset.
            				if (val.length() == 7)
            				{
            			        // Non-digits here throw NumberFormatException, which makes the
            			        // method return null.
            			        int hour = Integer.parseInt(val.substring(0, 2));
            			        int min = Integer.parseInt(val.substring(2, 4));
            			        
            			        String freqVal = val.substring(4, 5);
                               	int nFreqVal = 0;
                				// Same code table as SET_REPORT_FREQ_VAL in encode, where 5, 6, 7
                				// and 8 stand for 240, 360, 720 and 1440.
                				if ("1".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 15;
                				}
                				else if ("2".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 30;
                				}
                				else if ("3".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 60;
                				}
                				else if ("4".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 120;
                				}
                				else if ("5".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 240;
                				}
                				else if ("6".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 360;
                				}
                				else if ("7".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 720;
                				}
                				else if ("8".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 1440;
                				}
                				else if ("C".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 1;
                				}
                				else if ("D".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 5;
                				}
                				else if ("E".compareTo(freqVal) == 0)
                				{
                					nFreqVal = 10;
                				}
                				else
                				{
                					nFreqVal = 0;
                				}
                				
                				body.put("freqVal", nFreqVal);
                				// ramVal is the time as minutes since midnight, stored as a
                				// string: 0830 gives 8*60+30 = 510, which encode splits back into
                				// 08 and 30.
                				body.put("ramVal", Integer.toString(hour * 60 + min));
            				}
            			}
            			else if (kvp.startsWith("F5"))
            			{
            				// The value is split again on colons; the first part becomes serverIp
            				// and the second serverPort. A value with no second part throws
            				// ArrayIndexOutOfBoundsException, and the method returns null.
            				String addr[] = kvp.substring(index).split(":");
            				
            				body.put("serverIp", addr[0]);
            				body.put("serverPort", addr[1]);
            			}
            			else if (kvp.startsWith("APN"))
            			{
            				String apn = kvp.substring(index);
            				body.put("apn", apn);
            			}
            			else if (kvp.startsWith("UA5"))
            			{
            				String limit = kvp.substring(index);
            				// The first ten characters hold two 5-character limits, the width
            				// formatLimitAnalog produces. Shorter values are skipped, and anything
            				// past ten characters is ignored.
            				if (limit.length() >= 10)
            				{
                				String up = limit.substring(0, 5);
                				String down = limit.substring(5, 10);
                				
                				body.put("upLimit_1", up);
                				body.put("downLimit_1", down);
            				}
            			}
            			else if (kvp.startsWith("UA6"))
            			{
            				String limit = kvp.substring(index);
            				if (limit.length() >= 10)
            				{
                				String up = limit.substring(0, 5);
                				String down = limit.substring(5, 10);
                				
                				body.put("upLimit_2", up);
                				body.put("downLimit_2", down);
            				}
            			}
            		}
                }
                else
                {
                	// A reply without the setting keys carries the same 0 or 1 as errcode.
                	body.put("result", code);
                }
    	        root.set( "body", body );
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // A null here reaches decode, which returns it for text input, and for binary input
            // returns it when check fails.
            root = null;
        }
        return root;
    }

    /**
     * 检测数据包是否为一个完整的数据包
     * 1). 包头 AB CD
     * 2). 数据包的长度
     * 3). 序列号
     * 4). 尾部 0D 2A
     * 5). 累加合校验
     * @param in 数据包
     * @return 校验通过时返回 长度+4，否则返回 -1
     */
    public int check(ByteBuf in)
    {
        // A frame is a 2-byte header, a 2-byte length and a 2-byte serial, then content, with the
        // checksum byte at offset length+3 and the tail at length+4 and length+5, so it spans
        // length+6 bytes. Buffers under 31 bytes are rejected before any read.
        if(in.readableBytes() < 31)
        {
            return -1;  //数据长度不够
        }
        // These three reads move the reader index forward by six, which decode undoes before
        // parsing.
        final int head = in.readUnsignedShort();
        final int length = in.readUnsignedShort();
        in.readUnsignedShort();    // 流水号
       
        if( head != 0xABCD)
        {
            return -1;  //包头标识错误
        }

        // slice takes an absolute index, not one relative to the reader index, so with length 40
        // this reads offsets 44 and 45. A slice past the buffer end throws, and decode catches it.
        ByteBuf other = in.slice(length + 4, 2);
        int tail = other.readUnsignedShort();
        if(tail != 0x0D2A)
        {
            return -1;
        }

        // Sums every byte from offset 0 through length+2, header included, and compares the low
        // eight bits with the byte at length+3; a sum of 0x1234 must be followed by checksum byte
        // 0x34.
        int sum=0;
		other = in.slice(0, length + 4);
        for(int i=0; i<length + 3; i++)
        {
            sum+=other.readUnsignedByte();
        }
        int checksum = other.readUnsignedByte();
        if( sum % 256 != checksum)
        {
            return -1;  //累加合校验错误
        }

        // length+4 is the tail's offset; decode only tests the result for a negative value.
        return length + 4;
    }

    /**
     * Expects a buffer that passed check, read from offset 0. It reads a 46-byte header, builds a
     * Meter service with battery and signal and a WaterMeter service with the header fields, then
     * adds keys per data unit until the reader reaches the checksum byte. An unknown unit type
     * returns null and drops all that was built.
     */
    public ObjectNode toJsonNode(ByteBuf in)
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();

        in.skipBytes(2);
       
        final int length = in.readUnsignedShort();  // 整包长度
        final int serial = in.readUnsignedShort();  // 识别号

        // getInstance starts from the current time in the default time zone. set overwrites year
        // through second, but milliseconds stay from now, and the formatter below drops them.
        Calendar calendar = Calendar.getInstance();
        // The time is five BCD bytes: years after 2000, month, day, hour and minute. The month is
        // lowered by one because Calendar months start at 0.
        int nYear = 2000 + BCD(in.readUnsignedByte());
        int nMonth = BCD(in.readUnsignedByte()) - 1;
        int nDay = BCD(in.readUnsignedByte ());
        int nHour = BCD(in.readUnsignedByte());
        int nMinute = BCD(in.readUnsignedByte());
        int nSecond = 0;
        calendar.set(nYear, nMonth, nDay, nHour, nMinute, nSecond);
        Date sTime = calendar.getTime();
        
        int points = in.readUnsignedByte();         // 每包点数
        // The byte holds minutes and is turned into milliseconds here, then divided back for the
        // interval field: 15 becomes 900000 and then 15 again.
        int nInterval = in.readUnsignedByte() * 60 * 1000;  // 记录间隔
        int battery = in.readUnsignedShort();       // 电压
        in.readUnsignedShort();                     // 数据单元标识
        int signal = in.readUnsignedByte();             // 信号强度
        // Skips bytes this parser does not use. With the fields above, the header totals
        // 2+2+2+5+1+1+2+2+1+28 = 46 bytes, so units start at offset 46.
        in.skipBytes(28);

        //1. 画出根节点
        root.put( "identifier", String.valueOf(serial) );
        root.put( "msgType", "deviceReq" ); /** 消息类型{deviceReq:设备请求;deviceRsp:设备响应} */
        root.put( "hasMore", 0 );

        //2. 画出数组节点
        ArrayNode data = mapper.createArrayNode();
        //3. 构建设备部件
        ObjectNode meter = mapper.createObjectNode();
        meter.put( "serviceId", "Meter" );
        ObjectNode meterData = mapper.createObjectNode();
        meterData.put( "batteryLevel", battery );
        meterData.put( "signalStrength", signal );
        meter.set( "serviceData", meterData );

        data.add( meter );

        //4. 添加水表部件
        ObjectNode watermeter = mapper.createObjectNode();
        watermeter.put( "serviceId", "WaterMeter" );
        ObjectNode watermeterData = mapper.createObjectNode();
        // identifier and address both hold the serial as a decimal string.
        watermeterData.put( "address", String.valueOf(serial) );
        watermeterData.put( "source", sourceHex );
        watermeterData.put( "interval", nInterval / (60 * 1000) );
        watermeterData.put( "points", points );
        SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        watermeterData.put( "timeOfStarting", formatter.format(sTime) );
        
        watermeter.set( "serviceData", watermeterData );

        data.add( watermeter );
        root.set( "data", data );

        //5. 读数据单元
        while ( in.readerIndex() < length + 3)
        {
            // The loop continues while the reader index is below length+3, the checksum offset.
            // Each unit is a type byte, an id byte, then data whose size depends on the type and
            // on points.
            int type = in.readUnsignedByte();
            int no = in.readUnsignedByte();         // Data ID
            String JsonNodeName;
            switch ( type )
            {
                case TYPE_P:
                    // A P unit has one extra 4-byte little-endian value before its points, stored
                    // as L plus id. reverseBytes undoes the big-endian readInt, so bytes 01 00 00
                    // 00 give 1.
                    final int val = Integer.reverseBytes(in.readInt());
                    watermeterData.put( "L" + no, val );
                    JsonNodeName = "P" + no;
                    break;
                case TYPE_K:
                    JsonNodeName = "K" + no;
                    break;
                case TYPE_B:
                    JsonNodeName = "B" + no;
                    break;
                case TYPE_A:
                    JsonNodeName = "A" + no;
                    break;
                case TYPE_Q:
                    JsonNodeName = "Q" + no;
                    break;
                case TYPE_M:
                    JsonNodeName = "M" + no;
                    break;
                default:
                    // The null goes back through decode to the caller.
                    return null;
            }

            // Fresh arrays are made for each unit, and only the matching one is attached, at the
            // first point, so a unit with points 0 adds no array key.
            ArrayNode pnode = mapper.createArrayNode();
            ArrayNode knode = mapper.createArrayNode();
            ArrayNode bnode = mapper.createArrayNode();
            ArrayNode anode = mapper.createArrayNode();

            //读取每个数据点
            for ( int i = 0; i < points; i++ )
            {
                // Per-point sizes: P reads a 4-byte little-endian int, K and B one unsigned byte,
                // A a 4-byte big-endian float, Q an unsigned short and M four BCD bytes.
                switch ( type )
                {
                    case TYPE_P:
                        int val = Integer.reverseBytes(in.readInt());
                        
                        if (!watermeterData.has(JsonNodeName))
                        {
                        	watermeterData.set( JsonNodeName, pnode);
                        }
                        pnode.add(val);
                        break;

                    case TYPE_K:
                        val = in.readUnsignedByte();
                        if (!watermeterData.has(JsonNodeName))
                        {
                        	watermeterData.set( JsonNodeName, knode);
                        }
                        knode.add(val);
                        break;
                        
                    case TYPE_B:
                        val = in.readUnsignedByte();
                        
                        if (!watermeterData.has(JsonNodeName))
                        {
                        	watermeterData.set( JsonNodeName, bnode);
                        }
                        bnode.add(val);
                        break;

                    case TYPE_A:
                        float fval = in.readFloat();
                        
                        if (!watermeterData.has(JsonNodeName))
                        {
                        	watermeterData.set( JsonNodeName, anode);
                        }
                        anode.add(fval);
                        break;

                    case TYPE_Q:
                        val = in.readUnsignedShort();
                        
                        // put replaces any earlier value, so for Q and M the key ends with the
                        // last point's value rather than an array.
                        watermeterData.put( JsonNodeName, val );
                        break;

                    case TYPE_M:
                        int val1 = BCD(in.readUnsignedByte());
                        int val2 = BCD(in.readUnsignedByte());
                        int val3 = BCD(in.readUnsignedByte());
                        int val4 = BCD(in.readUnsignedByte());

                        // Four BCD bytes form an eight-digit decimal, high byte first: 0x12 0x34
                        // 0x56 0x78 give 12*1000000 + 34*10000 + 56*100 + 78 = 12345678.
                        val = 1000000 * val1 + 10000 * val2 + 100 * val3 + val4;
                        watermeterData.put( JsonNodeName, val );
                        break;
                    default:
                        return null;
                }
            }
        }

        return root;
    }

    /**
     * Maps a code to a fixed value from a table. The listed codes are 0x30 to 0x39 and 0x40 to
     * 0x47; every other code, 0x3A to 0x3F included, gives 0.
     */
    public static int getInterval(short type)
    {
        int nInterval;
        switch ( type )
        {
            case 0x30:
                nInterval = 40;
                break;
            case 0x31:
                nInterval = 100;
                break;
            case 0x32:
                nInterval = 200;
                break;
            case 0x33:
                nInterval = 1000;
                break;
            case 0x34:
                nInterval = 5000;
                break;
            case 0x35:
                nInterval = 15000;
                break;
            case 0x36:
                nInterval = 30000;
                break;
            case 0x37:
                nInterval = 60000;
                break;
            case 0x38:
                nInterval = 300000;
                break;
            case 0x39:
                nInterval = 600000;
                break;
            case 0x40:
                nInterval = 900000;
                break;
            case 0x41:
                nInterval = 1800000;
                break;
            case 0x42:
                nInterval = 3600000;
                break;
            case 0x43:
                nInterval = 7200000;
                break;
            case 0x44:
                nInterval = 14400000;
                break;
            case 0x45:
                nInterval = 21600000;
                break;
            case 0x46:
                nInterval = 43200000;
                break;
            case 0x47:
                nInterval = 86400000;
                break;
            default:
                nInterval = 0;
        }
        return  nInterval;
    }
    
    /**
     * Renders each byte as two lowercase hex digits, so 0x0A becomes 0a and 0xAB becomes ab. Null
     * or empty input returns null.
     */
    public static String bytesToHexString(byte[] src) {
    	 StringBuilder stringBuilder = new StringBuilder("");
    	 if (src == null || src.length <= 0) {
    	 return null;
    	 }
    	 for (int i = 0; i < src.length; i++) {
    	 // The mask drops sign extension, so byte -1 becomes 255 and prints as ff, not as a
    	 // negative number.
    	 int v = src[i] & 0xFF;
    	 String hv = Integer.toHexString(v);
    	 // toHexString drops the leading zero, so single-digit values are padded to keep two
    	 // characters per byte.
    	 if (hv.length() < 2) {
    	 stringBuilder.append(0);
    	 }
    	 stringBuilder.append(hv);
    	 }
    	 return stringBuilder.toString();
    	}

	/**
	 * Returns command bytes for a cloudReq, fixed reply bytes for a cloudRsp, and null for any
	 * other msgType or when a needed field is missing and the lookup throws.
	 */
	@Override
	public byte[] encode(ObjectNode input) throws Exception
	{
		try
		{
			String msgType = input.get("msgType").asText(); // 消息类型 cloudReq：命令下发 cloudRsp：响应
            if (msgType.equals( "cloudReq" ))
            {
            	String cmd = input.get("cmd").asText();
            	int mid = input.get("mid").asInt();
            	JsonNode paras = input.get("paras");
            	// Every command starts with MID and the message id as at least four lowercase hex
            	// digits; mid 26 gives MID001a;. getDefaultDataNode reads those four digits back
            	// from the reply, and an id above 0xFFFF would print more digits.
            	String command = String.format("MID%04x;", mid);
            	
            	if (cmd.equals("GENERAL_CMD"))  //通用命令
            	{
            		// The given command text follows the MID prefix unchanged.
            		command += paras.get("command").asText();
            	}
            	else if (cmd.equals("SET_GATHER_INTERVAL")) //设置采集频率
            	{
                	// Only 1, 5, 10, 15, 30, 60 and 120 have codes. Any other value, including one
                	// that is not a number, sends code 0. A missing one makes encode return null.
                	int interval = paras.get("interval").asInt(0);
                	switch (interval)
                	{
                	case 1:
                		command += "666666#D:C#";
                		break;
                		
                	case 5:
                		command += "666666#D:D#";
                		break;
                		
                	case 10:
                		command += "666666#D:E#";
                		break;
                		
                	case 15:
                		command += "666666#D:1#";
                		break;
                		
                	case 30:
                        command += "666666#D:2#";
                        break;

                	case 60:
                        command += "666666#D:3#";
                        break;
                        
                	case 120:
                        command += "666666#D:4#";
                        break;
                                            
                	default:
                        command += "666666#D:0#";
                        break;
                	}
            	}
            	else if (cmd.equals("SET_REPORT_FREQ_VAL")) // 设置上报频率值
            	{
                	int freqVal = paras.get("freqVal").asInt();
                	// ramVal arrives as text and is parsed, so a non-numeric string throws and
                	// encode returns null.
                	int ramVal = Integer.parseInt(paras.get("ramVal").asText());
                	
                	int nHour = ramVal / 60;
                	String hour = String.format("%02d", nHour);
                	int nMin = ramVal % 60;
                	String min = String.format("%02d", nMin);
                	
                	String interval = null;
                	// Same code table getDefaultDataNode reads for E5; a value with no code sends
                	// 0.
                	switch(freqVal)
                	{
                	case 1:
                		interval = "C";
                		break;
                		
                	case 5:
                		interval = "D";
                		break;
                		
                	case 10:
                		interval = "E";
                		break;
                	
                	case 15:
                		interval = "1";
                		break;
                		
                	case 30:
                		interval = "2";
                		break;
                	
                	case 60:
                		interval = "3";
                		break;
                		
                	case 120:
                		interval = "4";
                		break;
                	
                	case 240:
                		interval = "5";
                		break;
                		
                	case 360:
                		interval = "6";
                		break;
                		
                	case 720:
                		interval = "7";
                		break;
                	
                	case 1440:
                		interval = "8";
                		break;
                	
					default:
						interval = "0";
                		break;	
                	}
                	
                	// Builds a 7-character value after E5:. ramVal 510 and freqVal 60 give
                	// E5:08303C0, the length getDefaultDataNode requires when it reads this back.
                	command += "666666#E5:" + hour + min + interval + "C0#";
            	}
            	else if (cmd.equals("SET_APN")) // 设置APN
            	{
                	String apn = paras.get("apn").asText();
                	
                	command += "666666#APN:" + apn + "*#";
            	}
            	else if (cmd.equals("SET_SERVER_IP_PORT")) // 设置服务器IP+Port
            	{
                	String ip = paras.get("ip").asText();
                	String port = paras.get("port").asText();
                	
                	// ip and port are joined with a colon, which the F5 parsing in
                	// getDefaultDataNode splits again.
                	command += "666666#F5:" + ip + ":" + port + "#";
            	}
            	else if (cmd.equals("SET_LIMIT_ANALOG1")) // 设置模拟量1上下限
            	{
            		String up = paras.get("upLimit").asText();
            		String down = paras.get("downLimit").asText();

            		// Each limit becomes five characters, so up and down join into the ten
            		// characters the UA5 and UA6 parsing splits at five.
            		up = formatLimitAnalog(up);
            		down = formatLimitAnalog(down);
            		
            		command += "666666#UA5:" + up + down + "#";
            	}
            	else if (cmd.equals("SET_LIMIT_ANALOG2")) // 设置模拟量2上下限
            	{
            		String up = paras.get("upLimit").asText();
            		String down = paras.get("downLimit").asText();

            		up = formatLimitAnalog(up);
            		down = formatLimitAnalog(down);
            		
            		command += "666666#UA6:" + up + down + "#";
            	}
            	else if (cmd.equals("GET_CONFIG")) // 获取配置信息
            	{
            		// Asks for each setting with a question mark. D, E5, F5, APN, UA5 and UA6 are
            		// the six keys getDefaultDataNode needs together before it parses a reply as
            		// settings.
            		command += "666666#D?E5?F5?APN?UA5?UA6?A?#";
            	}

            	if (command != null && command.isEmpty())
            	{
            		return null;
            	}
            	
            	// getBytes uses the platform default charset. A cmd matching none of the branches
            	// still sends the MID prefix alone.
            	return command.getBytes();
            }
            else if (msgType.equals("cloudRsp"))
        	{
            	// The same fixed reply is sent whatever the other input fields hold.
            	String rsp = "@222";
            	
            	return rsp.getBytes();
        	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Formats a number with at least one integer digit and exactly three decimals, then cuts it to
	 * five characters: 12.5 gives 12.500 then 12.50, 3 gives 3.000, and 123.4 gives 123.4. Text
	 * that is not a number returns null.
	 */
	public String formatLimitAnalog(String val)
	{
		String result = null;
		
		try
		{
			DecimalFormat df = new DecimalFormat("####0.000");
			double dd = Double.valueOf(val);
			result = df.format(dd);
			if (result.length() > 5)
			{
				result = result.substring(0, 5);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Both identity getters return constants, so one adapter serves one manufacturer id and model
	 * pair.
	 */
	@Override
	public String getManufacturerId() {
		return "HDKJ";
	}

	@Override
	public String getModel() {
		return "HD86";
	}

    /** 将BCD码转换为10进制 */
	public static int BCD(short value)
	{
		// The high nibble is the tens digit and the low nibble the units: 0x59 gives 5*10+9 = 59.
		// Nibbles above 9 are not rejected, so 0x1A gives 10+10 = 20.
		return (((value >>> 4) & 0x0F) * 10) + (value & 0x0F);
	}
}
