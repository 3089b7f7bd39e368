/*
 * Fetches an audio stream from a local file or over HTTP, decodes it with the Native decoder, and
 * writes the PCM into the streamer's circular buffer for the play thread. run drives the whole
 * path: the subclass's prepareStream supplies the stream, a first block of about 20000 bytes is
 * read, a frame boundary is found and decoded, the decoder is queried to build the AudioTrack, and
 * goOn then loops over further blocks. State is shared through Streamer fields: reading blocks a
 * second run, runout marks end of input, and audioTrackWriteDone, set by the play thread, stops
 * the loops at their next check.
 */
package com.sollavo.core.player.streamer;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.Utils;
import com.bralevio.rc.lib.Native;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;

//==============================================================================

/**
 * IncrementalHttpInputStreamThread is a thread that reads, decodes
 * and writes to the streamer's circular byte buffer a stream of MP3,
 * AAC or WMA. By incremental, we mean that as bytes arrive, we
 * decode them and write the resulting PCM to the buffer.
 */


abstract public class IncrementalHttpInputStreamThread implements Runnable  {
    
    //==========================================================================
    
    protected Streamer _streamer;
    /**
     * Passed into every ErrorInfo this class reports.
     */
    protected String _streamURL;
    
    /**
     * Chooses the decoder start call, the frame-boundary search and the decode call in both run
     * and goOn.
     */
    private StreamingConsts.StreamType _streamType;

    //--------------------------------------------------------------------------

    /**
     * Constructor.
     * 
     * @param streamer Streamer object
     * @param streamURL the url of the stream
     * @param streamType the type of the stream
     */

    protected IncrementalHttpInputStreamThread(Streamer streamer, String streamURL, StreamingConsts.StreamType streamType) {
        _streamer = streamer;
        _streamURL = streamURL;
        _streamType = streamType;
    }

    //--------------------------------------------------------------------------

    /**
     * Implemented by subclasses to prepare the stream.
     * 
     * @return an InputStream or null
     */

    abstract protected InputStream prepareStream() throws IOException;

    //--------------------------------------------------------------------------

    protected InputStream openStream(String URL) throws IOException {
        // Paths starting with "/" are read as local files, and anything else is parsed as a URL.
        if (URL.startsWith("/")) {
            return openLocalStream(URL);
        }
        return openRemoteStream(URL);
    }

    //--------------------------------------------------------------------------

    private InputStream openLocalStream(String URL) throws FileNotFoundException {
        // FileNotFoundException propagates to run, whose catch reports it as a fatal error.
        return new BufferedInputStream(new FileInputStream(new File(URL)));
    }

    //--------------------------------------------------------------------------

    /*
     * Open the remote HTTP stream for reading.
     * 
     * Returns null and reports an error to the streamer when the server
     * answers 403 or 404 or when the host is unknown.
     */

    protected InputStream openRemoteStream(String URL) throws IOException {
        
        // A string with no known protocol makes the URL constructor throw MalformedURLException,
        // an IOException that propagates to the caller.
        URL url = new URL(URL);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // The User-Agent carries the app version from Utils.getVersionName.
        c.addRequestProperty("User-Agent", "SollavoRadio/DR/" + Utils.getVersionName());
        
        InputStream stream;
        try {
            // The request is sent here, so an unknown host surfaces from this call and is caught
            // below.
            int responseCode = c.getResponseCode();
            // A 403 and a 404 are handled the same way. The decoder is freed, a non-fatal error
            // goes to the streamer, and the reading flag is cleared and the connection closed
            // before returning null.
            if (responseCode == 403) {
                Native.free();
                ErrorInfo errorInfo =
                        new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1,
                                      _streamURL,
                                      null, "This station is currently not available in your area", null);
                _streamer.onError(errorInfo);
                _streamer.reading = false;
                c.disconnect();
                
                Logger.logE("IHIST response code: " + responseCode);
                
                return null;
            }
            if (responseCode == 404) {
                Native.free();
                ErrorInfo errorInfo =
                        new ErrorInfo(ErrorInfo.Severity.SEVERITY_NON_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1,
                                      _streamURL,
                                      null, "This station is currently not available in your area", null);
                _streamer.onError(errorInfo);
                _streamer.reading = false;
                c.disconnect();
                
                Logger.logE("IHIST response code: " + responseCode);
                
                return null;
            }
            // Statuses other than 403 and 404 reach getInputStream, which throws IOException for
            // error statuses; that exception propagates to run's catch.
            stream = new BufferedInputStream(c.getInputStream());
        } catch (UnknownHostException e) {
            // An unknown host reports a fatal error to the streamer and returns null.
            Logger.logE("Unknown host exception");
            _streamer.onError(new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1,
                                            _streamURL, e, null, null));
            return null;
        }
        
        // The caller owns the stream; run stores it on the streamer and closes it in its finally
        // block.
        return stream;
    }

    //--------------------------------------------------------------------------

    /**
     * The thread's main loop.
     */
    
    public void run() {
        
        // If another run on the same Streamer is still reading, this one ends at once without
        // touching the decoder or the stream.
        if(_streamer.reading) {
            return;
        }
        try {
            // Both flags are reset before the stream is prepared, so a previous run's end-of-input
            // state does not end this one early.
            _streamer.reading = true;
            _streamer.runout = false;
                
            _streamer.stream = prepareStream();
            // A null stream ends the run, and the finally block then has nothing to close. The
            // reading flag is cleared so that a later run can read again.
            if(_streamer.stream == null) {
                    _streamer.reading = false;
                    return;
            }

            // First block: up to 1000 bytes per read at position numread. The loop stops once
            // 20000 bytes are in, so at most 20999 bytes land in the 25000-byte buffer.
            int l_in = 25000;
            int numread = 0;
            byte[] buffer = new byte[l_in];
            do {
                int n = _streamer.stream.read(buffer, numread, 1000);
                // A read of zero or less marks runout. With nothing read, it is a fatal error;
                // otherwise the loop ends and the partial block is decoded.
                if(n <= 0) {
                    _streamer.runout = true;
                    if(numread == 0) {
                        Native.free();
                        Logger.logE("IHRT: Failed to read from stream, numread = 0");
                        ErrorInfo errorInfo =
                                new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1,
                                              _streamURL, null, null,
                                              "numread = 0");
                        _streamer.onError(errorInfo);
                        _streamer.reading = false;
                        return;
                    }
                } else {
                    numread += n;
                }
                
                if(_streamer.audioTrackWriteDone) {
                    Native.free();
                    _streamer.reading = false;
                    return;
                }
                // Reports numread/200, so 10000 bytes give 50 and the 20000-byte threshold gives
                // 100.
                _streamer.onBufferingUpdate(numread / 200);
            } while(numread < 20000 && _streamer.runout == false);
    
    

            // MP3 and AAC start their decoder here with an id and no data, while WMA is started
            // further down by begin_wma with the first block.
            if(_streamType != StreamingConsts.StreamType.WMA) {
                // decoder id: 86017 for MP3, 86018 for AAC
                int rc = Native.find_and_begin((_streamType == StreamingConsts.StreamType.MP3) ? 86017
                        : 86018);
                if(rc != 0) {
                    Native.free();
                    Logger.logE("IHRT: Failed to init decoder");
                    ErrorInfo errorInfo =
                            new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL,
                                          null, null, null);
                    _streamer.onError(errorInfo);
                    _streamer.reading = false;
                    return;
                }
            }
            
            if(_streamer.audioTrackWriteDone) {
                Native.free();
                _streamer.reading = false;
                return;
            }

            // l_in now holds the real number of bytes read, which may be below 20000 if the stream
            // ran out.
            byte[] input = new byte[25000];
            l_in = numread;
            System.arraycopy(buffer, 0, input, 0, l_in);
            int l_out = 0;
    
            // goOn asks bytesManager for the same name and size.
            byte[] output = _streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_250000, 250000);
    
            // Starting at -1 makes the first search begin at index 0.
            int offset = -1;
            if(_streamType != StreamingConsts.StreamType.WMA) {
                // Finds a frame start, shifts it to index 0 and decodes. While output stays under
                // 10000 bytes, the search restarts at index 1, dropping leading bytes each time,
                // until no boundary is left. Example: a boundary at 37 in 20000 bytes leaves l_in
                // 19963, with the frame at index 0.
                do {
                    if(_streamType == StreamingConsts.StreamType.MP3) {
                        offset = mp3Boundary(input, offset + 1, l_in);
                    } else {
                        offset = aacBoundary(input, offset + 1, l_in);
                    }
                    if(offset >= 0) {
                        if(offset > 0) {
                            l_in -= offset;
                            System.arraycopy(input, offset, input, 0, l_in);
                            offset = 0;
                        }
                        l_out = Native.decode(input, l_in, output, output.length);
                    }
                    
                    if(_streamer.audioTrackWriteDone) {
                        Native.free();
                        _streamer.reading = false;
                        return;
                    }
                } while(l_out < 10000 && offset >= 0);
            } else {
                // WMA hands the whole first block to begin_wma and then to decode_wma, with no
                // boundary search.
                l_in = numread;
                System.arraycopy(buffer, 0, input, 0, l_in);
                int rc = Native.begin_wma(input, l_in);
                if(rc != 0) {
                    Native.free();
                    Logger.logE("IHRT: Failed to init wma decoder");
                    ErrorInfo errorInfo =
                            new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL,
                                          null, null, null);
                    _streamer.onError(errorInfo);
                    _streamer.reading = false;
                    return;
                }
                l_out = Native.decode_wma(input, l_in, output, output.length);
            }
            
            // 10000 bytes or less counts as failure; this includes l_out still 0 because no frame
            // boundary was found.
            if(l_out <= 10000) {
                Native.free();
                Logger.logE("IHRT: Failed to decode the stream");
                ErrorInfo errorInfo =
                        new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, null,
                                      null, null);
                _streamer.onError(errorInfo);
                _streamer.reading = false;
                return;
            }
                        
            // info[0], info[1] and info[2] feed samplerate, channelconfig and format, which set up
            // the AudioTrack.
            int[] info = new int[10];
            Native.enquire(info);
                
            _streamer.onPrepare();
            if(_streamer.audioTrackWriteDone) {
                Native.free();
                _streamer.reading = false;
                return;
            }
                
            // Integer arithmetic: if samplerate returns 44100 and info[1] is 2, this gives
            // 176400/1024 = 172.
            _streamer.kPerSecond = _streamer.samplerate(info[0]) * info[1] * 2 / 1024;
            // mbs also sizes the play thread's read buffer, and that thread waits until mbs is
            // positive.
            _streamer.mbs =
                    AudioTrack.getMinBufferSize(_streamer.samplerate(info[0]), _streamer.channelconfig(info[1]), _streamer.format(info[2]));
            _streamer.setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, _streamer.samplerate(info[0]),
                                            _streamer.channelconfig(info[1]), _streamer.format(info[2]),
                                            _streamer.mbs, AudioTrack.MODE_STREAM));
    
            if(_streamer.audioTrackWriteDone) {
                Native.free();
                _streamer.reading = false;
                return;
            }

            if(_streamer.cbbOut == null) {
                // the output buffer has already been closed

                Native.free();
                _streamer.reading = false;
                return;
            }
            // When playMode is 101 and info[1] is 2, toMono halves l_out before the write.
            if(_streamer.playMode == 101 && info[1] == 2) {
                l_out = toMono(output, l_out);
            }
            // Unlike goOn, this first write does not check the buffer's free space first.
            _streamer.cbbOut.write(output, 0, l_out);
            _streamer.cbbOut.flush();

            if(_streamer.audioTrackWriteDone) {
                Native.free();
                _streamer.reading = false;
                return;
            }
                
            // goOn carries on from the bytes the decoder did not consume, from input_length_used
            // up to l_in.
            goOn(input, Native.input_length_used(), l_in, _streamType);
            Native.free();
            _streamer.reading = false;
        } catch(Exception e) {
            Logger.logE("IHRT failed.", e);
            Native.free();
            ErrorInfo errorInfo =
                    new ErrorInfo(ErrorInfo.Severity.SEVERITY_FATAL, ErrorInfo.Code.CODE_PLAYER_CREATE, -1, _streamURL, e, null,
                                  null);
            _streamer.onError(errorInfo);
            _streamer.reading = false;
        } finally {
            // Runs on every exit once prepareStream has returned a stream, and clears the field so
            // that a later run starts fresh.
            if(_streamer.stream != null) {
                try {
                    _streamer.stream.close();
                    Logger.logI("IHIST: Stream closed.");
                } catch(IOException e) {
                    Logger.logW("IHIST: Failed closing stream.", e);
                }
                _streamer.stream = null;
            }
        }
    }

    //--------------------------------------------------------------------------

    private void goOn(byte[] firstInput, int firstOffset, int length, StreamingConsts.StreamType streamType)
            throws Exception {

        // Decoding continues until the play thread is done or the stream runs out. firstInput
        // supplies the startup leftovers only on the first pass. from and nLeft carry the bytes the
        // decoder did not consume into the next pass.
        int nLeft = 0;
        int from = 0;
        // Holds carried-over bytes followed by newly read ones.
        byte[] input = new byte[30000];
        int l_out;

        byte[] output = _streamer.bytesManager.askFor(StreamerBytesManager.BytesName.OUTPUT_250000, 250000);
        
        while(_streamer.audioTrackWriteDone == false) {

            int numread = 0;
            int n;
            // First pass only: copies firstInput from firstOffset to length. Example: length 19963
            // with 18000 consumed carries 1963 bytes.
            if(firstInput != null) {
                n = length - firstOffset;
                numread = n;
                if(n > 0) {
                    System.arraycopy(firstInput, firstOffset, input, 0, n);
                }
                firstInput = null;
            } else {
                // Later passes move the unconsumed tail, starting at from, to index 0.
                if(nLeft > 0) {
                    System.arraycopy(input, from, input, 0, nLeft);
                    numread = nLeft;
                    nLeft = 0;
                }
            }
            do {
                // Reads 4000 bytes at a time, and less once past 26000 so the 30000-byte array is
                // never overrun. Example: numread 27500 reads at most 2500, and at 30000 no read
                // is made.
                n =
                        (numread > (input.length - 4000)) ? (input.length - numread)
                                : 4000;
                if(n > 0) {
                    n = _streamer.stream.read(input, numread, n);
                    if(n <= 0) {
                        _streamer.runout = true;
                    }
                }
                if(n > 0) {
                    numread += n;
                }
                if(_streamer.audioTrackWriteDone) {
                    return;
                }
            } while(numread < 10000 && _streamer.runout == false);

            // The boundary search works as in run, but retries only while more than 5000 input
            // bytes remain and output is under 5000.
            int offset = -1;

            l_out = 0;
            
            int l_in = numread;
            if(streamType != StreamingConsts.StreamType.WMA) {
                do {
                    if(streamType == StreamingConsts.StreamType.MP3) {
                        offset = mp3Boundary(input, offset + 1, l_in);
                    } else {
                        offset = aacBoundary(input, offset + 1, l_in);
                    }
                    if(offset >= 0) {
                        if(offset > 0) {
                            l_in -= offset;
                            System.arraycopy(input, offset, input, 0, l_in);
                            offset = 0;
                        }
                        l_out = Native.decode(input, l_in, output, output.length);
                    } else {
                        l_out = 0;
                    }
                    if(_streamer.audioTrackWriteDone) {
                        Native.free();
                        _streamer.reading = false;
                        return;
                    }
                } while(l_in > 5000 && l_out < 5000 && offset >= 0);
            } else {
                // WMA decodes the whole block with no boundary search.
                l_out = Native.decode_wma_more(input, numread, output, output.length);
            }

            int[] info = new int[10];
            Native.enquire(info);
    
            if(l_out > 0) {
                // from counts the bytes the decoder consumed; the remaining nLeft bytes are moved
                // to the front on the next pass.
                from = Native.input_length_used();
                n = l_in - from;
                nLeft = n;

                // Clearing runout keeps the end-of-stream check below from closing the output
                // while more than 1000 undecoded bytes remain after progress.
                if(from > 0 && nLeft > 1000) {
                    _streamer.runout = false;
                }

                if(_streamer.audioTrackWriteDone) {
                    return;
                }
            
                // Writes only once the circular buffer has room for all of l_out, polling every 50
                // ms. Space is checked against l_out before any mono halving.
                boolean written = false;
                do {
                    if(_streamer.cbbOut == null) {
                        return; // we're done streaming
                    }
                    int nSpaceLeft = _streamer.cbb.getSpaceLeft();
                    if(nSpaceLeft >= l_out) {

                        if(_streamer.playMode == 101 && info[1] == 2) {
                            l_out = toMono(output, l_out);
                        }

                        _streamer.cbbOut.write(output, 0, l_out);
                        _streamer.cbbOut.flush();
                        written = true;
                    } else {
                        if(_streamer.audioTrackWriteDone) {
                            return;
                        }

                        try {
                            Thread.sleep(50);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                            // Restores the interrupt flag and stops decoding, since every later
                            // sleep would throw at once.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                } while(!written);
            } else {
                // No output from the decoder is treated as end of input.
                _streamer.runout = true;
            }

            // At end of input the output side is closed and set to null, which ends this loop and
            // makes run's later cbbOut checks see it as closed.
            if(_streamer.runout) {
                try {
                    if(_streamer.cbbOut != null) {
                        _streamer.cbbOut.close();
                        _streamer.cbbOut = null;
                    }
                } catch(Exception x) {
                    Logger.logW("Failed closing.", x);
                }
                return;
            }
        }
    }

    //--------------------------------------------------------------------------

    private static int mp3Boundary(byte[] input, int offset, int length) {

        // An MP3 frame sync is 0xFF followed by a byte with its top three bits set. After a 0xFF,
        // the first later byte matching that mask returns the index just before it. -1 means
        // nothing was found in [offset, length).
        int state = 0; // "outside MP3 frame"
        for(int i = offset; i < length; i++) {
            int b = input[i];
            b &= 0xFF;
            if(state == 0) {
                if(b == 0xFF)
                    state = 1; // "received 0xFF"
            } else {
                if((b & 0xE0) == 0xE0)
                    return i - 1; // beginning of an MP3 frame
            }
        }
        return -1;
    }

    //--------------------------------------------------------------------------

    private static int aacBoundary(byte[] input, int offset, int length) {

        // Same search as mp3Boundary, but the second byte needs its top four bits set, the 12-bit
        // ADTS sync.
        int state = 0; // "outside AAC frame"
        for(int i = offset; i<length; i++) {
            int b = input[i];
            b &= 0xFF;
            if(state == 0) {
                if(b == 0xFF)
                    state = 1; // "received 0xFF"
            } else {
                if((b & 0xF0) == 0xF0)
                    return i - 1; // beginning of an AAC frame
            }
        }
        return -1;
    }

    //--------------------------------------------------------------------------

    private int toMono(byte[] pcm, int len) {
        // Averages each pair of 16-bit little-endian samples and writes the result in place from
        // the start; this works because the write index never passes the read index. Example: 1000
        // and -2000 give -500, stored as bytes 0x0C and 0xFE; 8 bytes in returns 4.
        int l = 0;
        for(int i=0; i<len; i+=4) {
            int s1 = pcm[i+1]<<8 | (pcm[i]&0xFF);
            int s2 = pcm[i+3]<<8 | (pcm[i+2]&0xFF);
            int s = (s1+s2)/2;
            pcm[l++] = (byte) (s&0xFF);
            pcm[l++] = (byte) (s>>8);
        }
        return l;
    }

    //--------------------------------------------------------------------------

    public abstract float getDuration();

}
