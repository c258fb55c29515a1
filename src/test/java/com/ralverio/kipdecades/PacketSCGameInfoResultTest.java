/*
 * Checks that PacketSCGameInfoResult accepts a little-endian buffer whose header holds its length
 * at offset 0 and its packet id at offset 4. It must read the user count from offset 8 and throw
 * PacketException whenever the buffer and header do not fit.
 */
package com.ralverio.kipdecades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketSCGameInfoResultTest {

    /**
     * Absolute putInt calls leave the position at 0, so the parser sees the buffer from its start;
     * bytes after offset 8 stay zero.
     */
    private static ByteBuffer packet(int size, int length, int id) {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, length).putInt(4, id);
        return buffer;
    }

    @Test
    public void acceptsGameInfoResult() throws PacketException {
        ByteBuffer buffer = packet(12, 12, Packet.ID_SC_GAME_INFO_RESULT);
        buffer.putInt(8, 3);
        PacketSCGameInfoResult result = new PacketSCGameInfoResult(buffer);
        assertEquals(12, result.length());
        assertEquals(3, result.getUserCount());
    }

    @Test
    public void rejectsMalformedBuffers() {
        // Rejected in turn: a 4-byte buffer too short for the 8-byte header, and a header claiming
        // 16 bytes in a 12-byte buffer. Also rejected: a 16-byte buffer whose header also says 16,
        // refused though the two agree, and a 12-byte packet carrying another id.
        assertThrows(PacketException.class, () -> new PacketSCGameInfoResult(ByteBuffer.allocate(4)));
        assertThrows(PacketException.class, () -> new PacketSCGameInfoResult(packet(12, 16, Packet.ID_SC_GAME_INFO_RESULT)));
        assertThrows(PacketException.class, () -> new PacketSCGameInfoResult(packet(16, 16, Packet.ID_SC_GAME_INFO_RESULT)));
        assertThrows(PacketException.class, () -> new PacketSCGameInfoResult(packet(12, 12, Packet.ID_SC_GAME_END)));
    }
}
