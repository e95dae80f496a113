/*
 * Compound block with one null-marker byte from addNullByte(false) in front, so its size is one
 * more than the children's; CompoundByteSerializer reads that byte as firstByte when nullable.
 */
package com.dalsatro.n6platform.util.serializer.byteblock;

import java.io.IOException;

public class NullableCompoundByteBlock extends CompoundByteBlock {

    public NullableCompoundByteBlock(ByteBlock[] list) {
        super(list);
    }

    @Override
    public int getSize() {
        return 1 + super.getSize();
    }

    @Override
    public void write(ByteWriter writer) throws IOException {
        writer.addNullByte(false);
        super.write(writer);
    }

}
