/*
 * Encodes a Map as its entry count followed by a key and a value for each entry, in the map's
 * iteration order. Decoding reads the count, then that many key-value pairs into a new HashMap, so
 * a repeated key keeps its last value.
 */
package com.dalsatro.n6platform.util.serializer.serializers;

import com.dalsatro.n6platform.util.serializer.byteblock.ByteBlock;
import com.dalsatro.n6platform.util.serializer.byteblock.CompoundByteBlock;
import com.dalsatro.n6platform.util.serializer.wrapper.ByteArrayWrapper;
import com.dalsatro.n6platform.util.serializer.writer.BaseByteSerializer;
import com.dalsatro.n6platform.util.serializer.writer.ByteSerializer;

import java.util.HashMap;
import java.util.Map;

public class MapByteSerializer<K, V> extends BaseByteSerializer<Map<K, V>> {

    private final ByteSerializer<K> keySerializer;
    private final ByteSerializer<V> valueSerializer;
    private static final IntegerByteSerializer integerByteSerializer = IntegerByteSerializer.INSTANCE;

    public MapByteSerializer(ByteSerializer<K> keySerializer, ByteSerializer<V> valueSerializer) {
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
    }

    @Override
    public ByteBlock toByteBlock(Map<K, V> map) {
        if (map == null) {
            return NullByteBlock.INSTANCE;
        }
        // Two blocks per entry plus one for the count. Nulls are not packed into runs here; each
        // one goes to its serializer.
        ByteBlock[] blocks = new ByteBlock[map.size() * 2 + 1];
        blocks[0] = integerByteSerializer.toByteBlock(map.size());
        int i = 1;
        for (Map.Entry<K, V> entry : map.entrySet()) {
            blocks[i++] = keySerializer.toByteBlock(entry.getKey());
            blocks[i++] = valueSerializer.toByteBlock(entry.getValue());
        }
        return new CompoundByteBlock(blocks);
    }

    @Override
    public Map<K, V> fromBytes(byte firstByte, ByteArrayWrapper bytes) {
        // A null count, decoded from firstByte, means the whole map was null.
        Integer length = integerByteSerializer.fromBytes(firstByte, bytes);
        if (length == null) {
            return null;
        }
        Map<K, V> map = new HashMap<K, V>();
        for (int i = 0; i < length; i++) {
            // The key serializer reads its own lead byte from the stream. The value's lead byte is
            // read here, so a negative byte yields null without calling valueSerializer.
            K key = keySerializer.fromBytes(bytes);
            V value;
            byte valueFirstByte = bytes.read();
            if (valueFirstByte < 0) {
                value = null;
            } else {
                value = valueSerializer.fromBytes(valueFirstByte, bytes);
            }
            map.put(key, value);
        }
        return map;
    }


}
