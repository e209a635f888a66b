package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one purchase SMS on its own thread and reports the outcome to game.onPurchaseResult.
 */
public final class SmsSender implements Runnable {

    public String address;
    private GameEngine game;
    private String number;
    private String text;

    /**
     * Throws ClassNotFoundException when the phone has no Wireless Messaging API.
     */
    public SmsSender(GameEngine game) throws ClassNotFoundException {
        Class.forName("javax.wireless.messaging.MessageConnection");
        this.game = game;
    }

    /**
     * port, when given, is appended as the address port (sms://number:port).
     */
    public final void send(String number, String text, String port) {
        this.number = port == null ? number : number + ":" + port;
        this.text = text;
        new Thread(this).start();
    }

    public void run() {
        boolean sent = false;
        try {
            MessageConnection connection = (MessageConnection) Connector.open(address + number);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(text);
                connection.send(message);
                sent = true;
            } finally {
                connection.close();
            }
        } catch (Exception error) {
        }
        game.onPurchaseResult(sent);
    }
}
