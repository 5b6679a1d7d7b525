/*
 * Sends one binary request to a URL by HTTP POST and reads back the response body. Calls go in
 * order: open configures a connection, send writes the body and returns the status code, receive
 * reads the body into a buffer, and close disconnects. Each step uses the connection that open
 * stored.
 */
package com.selretro.filesync.messaging;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Make a gateway connection to send and receive messages
 */
public class GatewayConnectionImpl {

    private HttpURLConnection con;

    /**
     * Open the connection
     * 
     * @param url
     * @throws IOException
     */
    public void open(String url) throws IOException {

        // Configure the connection
        URL theURL = new URL(url);
        con = (HttpURLConnection) theURL.openConnection();
        con.setUseCaches(false);
        con.setDoOutput(true);
        con.setDoInput(true);
        // Asks the server to close the connection after the response instead of keeping it for
        // reuse; connecting waits at most ten seconds.
        con.setRequestProperty("connection", "close");
        con.setConnectTimeout(10000);
    }

    /**
     * Send data to the gateway
     * 
     * @param data
     * @return int
     * @throws IOException
     */
    public int send(byte[] data) throws IOException {

        // Set the request properties
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/octet-stream");
        con.setRequestProperty(
                "Content-Length",
                Integer.toString((data != null ? data.length : 0)));

        // Send the data
        OutputStream os = con.getOutputStream();
        try {
            if (data != null) {
                os.write(data);
            }
        } finally {
            // Closing the output stream completes the body before getResponseCode waits for the
            // status line.
            if (os != null) {
                os.close();
            }
        }

        // Return the response
        return con.getResponseCode();
    }

    /**
     * Receive data from the gateway
     * 
     * @return byte[]
     * @throws IOException
     */
    public byte[] receive() throws IOException {
        byte[] data;
        DataInputStream is = null;

        try {
            // Check the content length
            int len = con.getContentLength();
            // A length of -1, meaning the server declared none, or of 0 both produce an empty
            // array, so a body without a declared length is not read.
            if (len > 0) {
                // Read and reform the message
                data = new byte[len];
                int tot = 0;
                is = new DataInputStream(con.getInputStream());
                // read may return fewer bytes than asked, so the loop keeps filling from offset
                // tot; if the stream ends early, an EOFException reports how many of the expected
                // bytes arrived.
                while (tot < len) {
                    int read = is.read(data, tot, len - tot);
                    if (read == -1)
                        throw new EOFException("Connection closed after " + tot + " of " + len + " bytes");
                    tot += read;
                }
            } else {
                // No data
                data = new byte[0];
            }
        } finally {
            if (is != null) {
                try {
                    // A failure while closing is ignored so it cannot replace the data or an
                    // exception from the read.
                    is.close();
                } catch (final IOException e) {
                }
            }
        }

        return data;
    }

    /**
     * Close the connection
     * 
     * @throws IOException
     */
    public void close() throws IOException {
        con.disconnect();
    }

}
