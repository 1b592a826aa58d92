/*
 * Fetches the radio over HTTPS and decodes it with JLayer. Callers open a connection and pass it
 * to body, which checks the response and returns its stream, then hand that stream to decode with
 * a Frames callback.
 */
package dbs;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/** Connects to the launcher radio and decodes its MP3 stream frame by frame. */
public final class Mp3Stream {
    /**
     * accept returns true to keep decoding; any exception it throws leaves decode unchanged.
     */
    @FunctionalInterface
    public interface Frames { boolean accept(SampleBuffer frame) throws Exception; }
    public static final URI STATION = URI.create("https://launcher.example/radio.mp3");
    private Mp3Stream() {}
    public static HttpsURLConnection connection() throws IOException {
        var result = (HttpsURLConnection) STATION.toURL().openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check in body.
        result.setInstanceFollowRedirects(false);result.setUseCaches(false);result.setConnectTimeout(8_000);result.setReadTimeout(12_000);
        result.setRequestProperty("Accept","audio/mpeg");result.setRequestProperty("Icy-MetaData","0");return result;
    }
    public static InputStream body(HttpsURLConnection connection) throws IOException {
        try {int code=connection.getResponseCode();String type=connection.getContentType();
            // Parameters and case are ignored, so "audio/mpeg; charset=x" passes and "audio/mp3"
            // does not.
            if(code!=200||type==null||!type.split(";",2)[0].trim().equalsIgnoreCase("audio/mpeg"))
                throw new IOException("La radio DragonBlockSuper ne répond pas en MP3.");
            // Closing the returned stream also disconnects. On any failure above, the connection
            // is dropped before the error is rethrown.
            return new FilterInputStream(connection.getInputStream()){@Override public void close()throws IOException{try{super.close();}finally{connection.disconnect();}}};
        }catch(IOException error){connection.disconnect();throw error;}
    }
    /** Stops when the stream ends or the consumer returns false for a non-empty frame. */
    public static void decode(InputStream input,Frames consumer) throws Exception {
        Bitstream stream=new Bitstream(new BufferedInputStream(input,8192));Decoder decoder=new Decoder();
        // closeFrame runs after every frame, even when the consumer stops or throws. Frames with
        // no samples are skipped without calling the consumer.
        try{for(Header header=stream.readFrame();header!=null;header=stream.readFrame())
                try{var frame=(SampleBuffer)decoder.decodeFrame(header,stream);if(frame.getBufferLength()>0&&!consumer.accept(frame))return;}
                finally{stream.closeFrame();}}finally{stream.close();}
    }
}
