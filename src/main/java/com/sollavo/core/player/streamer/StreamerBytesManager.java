package com.sollavo.core.player.streamer;

import java.util.EnumMap;

/**
 * Hands out the streamer's big byte arrays by name, so a restart reuses the array it had before
 * instead of allocating another one.
 */
public class StreamerBytesManager {

    public enum BytesName {
        CIRCULAR_BYTE_BUFFER, OUTPUT_250000
    }

    private final EnumMap<BytesName, byte[]> mBytes = new EnumMap<BytesName, byte[]>(BytesName.class);

    /**
     * Returns the array kept under name when it holds at least length bytes, else a new one that
     * replaces it.
     */
    public synchronized byte[] askFor(BytesName name, int length) {
        byte[] bytes = mBytes.get(name);
        if (bytes == null || bytes.length < length) {
            bytes = new byte[length];
            mBytes.put(name, bytes);
        }
        return bytes;
    }
}
