// Billing stand-in: the "sms" connection MicroEmulator's Connector.open looks up as
// org.microemu.cldc.<scheme>.Connection. It answers unpaid: every send throws IOException.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, TextMessage {

    /**
     * Set by test code only: when not null, open is passed on to it.
     */
    public static ClosedConnection testConnection;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (testConnection != null) {
            return testConnection.open(name);
        }
        return this;
    }

    public Message newMessage(String type) {
        return this;
    }

    public void setPayloadText(String data) {
    }

    public void send(Message msg) throws IOException {
        throw new IOException("unpaid");
    }

    public void close() {
    }
}
