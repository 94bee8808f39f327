// Stand-in for the IoT platform's interface jar, which no registry serves: only the members that
// ProtocolAdapter overrides.
package com.huawei.m2m.cig.tup.modules.protocol_adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;

public interface IProtocolAdapter
{
    ObjectNode decode(byte[] bytes) throws Exception;

    byte[] encode(ObjectNode input) throws Exception;

    String getManufacturerId();

    String getModel();
}
