package com.sollavo.core.player.streamer;

/**
 * Constants shared by the streaming code.
 */
public class StreamingConsts {

    /**
     * The kind of a stream. The int value travels in intents.
     */
    public enum StreamType {
        HLS(0), AAC(1), MP3(2), WMA(3), UNKNOWN(-1);

        public final int value;

        StreamType(int value) {
            this.value = value;
        }

        /**
         * Values that name no type give UNKNOWN.
         */
        public static StreamType parse(int value) {
            for (StreamType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
