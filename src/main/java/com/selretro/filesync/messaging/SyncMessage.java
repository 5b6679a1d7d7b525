/*
 * Holds a message's type and a payload built up with DataOutputStream writes. An outgoing message
 * gets a type and has fields appended. An incoming message is filled by unmarshal from its wire
 * form, after which getPayload returns the received body.
 */
package com.selretro.filesync.messaging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message exchanged with the gateway's file sync servlet: a type and its payload
 */
public class SyncMessage {

    private String type;

    private ByteArrayOutputStream payload = new ByteArrayOutputStream();

    /**
     * Writes go straight into payload, so an appended value shows up in the next getPayload.
     */
    private DataOutputStream payloadWriter = new DataOutputStream(payload);

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Append a string to the payload
     * 
     * @param value
     * @throws IOException
     */
    public void writeUTF(String value) throws IOException {
        payloadWriter.writeUTF(value);
    }

    public byte[] getPayload() {
        // Returns a copy of the bytes so far; later writes do not change an array already
        // returned.
        return payload.toByteArray();
    }

    /**
     * Read a message as it is sent: int 1, the type, the payload's length, the payload
     * 
     * @param data
     * @throws IOException
     */
    public void unmarshal(byte[] data) throws IOException {
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
        // The leading int is read and discarded; its value is not checked.
        is.readInt();
        type = is.readUTF();
        // The length prefix sizes the body buffer; readFully throws EOFException if fewer bytes
        // follow.
        byte[] body = new byte[is.readInt()];
        is.readFully(body);
        // reset drops anything written earlier, so the payload holds only the received body.
        payload.reset();
        payload.write(body);
    }
}
