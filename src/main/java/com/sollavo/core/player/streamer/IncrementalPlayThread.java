/*
 * Plays decoded PCM. The constructor creates, or clears and reuses, the streamer's circular buffer
 * and its two ends, and run copies blocks from the input end to the AudioTrack until the streamer
 * is stopped or the input ends. The block size comes from mbs, which the reader thread sets after
 * decoding its first block, so run waits in 200 ms steps until mbs is positive. On exit it sets
 * audioTrackWriteDone, which the reader thread checks to stop.
 */
package com.sollavo.core.player.streamer;

import com.sollavo.core.utils.Logger;

//------------------------------------------------------------------------------

/*
 * IncrementalPlayThread is a thread that plays from the circular byte buffer.
 */

public class IncrementalPlayThread implements Runnable {

    private Streamer _streamer;

    //--------------------------------------------------------------------------

    /*
     * Constructor.
     */

    public IncrementalPlayThread(Streamer streamer) {
        _streamer = streamer;
        // Only the first thread allocates the buffer; later ones clear and reuse it.
        if(_streamer.cbb == null) {
            _streamer.cbb = new CircularByteBuffer(1000000, true, _streamer.bytesManager, StreamerBytesManager.BytesName.CIRCULAR_BYTE_BUFFER, 250000);
        } else {
            _streamer.cbb.clear();
        }
        _streamer.cbbIn = _streamer.cbb.getInputStream();
        _streamer.cbbOut = _streamer.cbb.getOutputStream();
    }

    //--------------------------------------------------------------------------

    /*
     * The thread's main loop.
     */
    
    public void run() {
        int total = 0;
        try {
            byte[] buffer = null;
            while(!_streamer.stopped) {

                if(buffer == null) {
                    if(_streamer.mbs > 0) {
                        buffer = new byte[_streamer.mbs];
                    } else {
                        Thread.sleep(200);
                        continue;
                    }

                }

                int l = 0;
                int tl = 0;

                // Fills the block until it is full or a read returns zero or less.
                while(l < buffer.length && (tl = _streamer.cbbIn.read(buffer, l, buffer.length - l)) > 0) {
                    l += tl;
                }

                if(l > 0) {
                    if(_streamer.getAudioTrack() != null) {
                        _streamer.getAudioTrack().write(buffer, 0, l);
                        if(_streamer.cbbf != null) {
                            _streamer.cbbfOut.write(buffer, 0, l);
                            _streamer.cbbfOut.flush();
                        }
                        // This is where we actually start playing back at AudioTrack
                        if(total == 0) {
                            // play is called only once, after the first block has been written.
                            _streamer.getAudioTrack().play();
                        }
                    }
                    total += l;
                    _streamer.anySuccess = true;
                } else {
                    // A negative read count is treated as the end of the stream; zero waits 50 ms
                    // and tries again.
                    if(tl < 0) {
                        _streamer.onCompletion();
                        break;
                    } else {
                        Thread.sleep(50);
                    }
                }
            }
        } catch(Exception e) {
            Logger.logE("IPT: Failed.", e);
            ErrorInfo errorInfo =
                    new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, null, e, null, null);
            _streamer.onError(errorInfo);
        }

        // Reached on every exit, including after an error.
        _streamer.audioTrackWriteDone = true;
        _streamer.setAudioTrack(null);
    }

    //----------------------------------------------------------------------------
}
