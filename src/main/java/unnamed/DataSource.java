package unnamed;

import main.GameMIDlet;

/**
 * Purchase settings, read from the application properties (JAD or manifest) through the MIDlet.
 * A request entry holds the message text and, after its last space, the number to send it to.
 */
public final class DataSource {

    private static GameMIDlet midlet;

    public DataSource(GameMIDlet midlet) {
        DataSource.midlet = midlet;
    }

    /**
     * Without the Billing-Mode setting the mode is -1, which yields no request.
     */
    public static int getMode() {
        String mode = midlet.getAppProperty("Billing-Mode");
        if (mode == null) {
            return -1;
        }
        return Integer.parseInt(mode);
    }

    public static String getSessionId() {
        return midlet.getAppProperty("Billing-Link");
    }

    public static String[] getTableFields(int code) {
        return splitFields(midlet.getAppProperty("Billing-Table-" + code));
    }

    public static String getSenderCode() {
        return midlet.getAppProperty("Billing-Sender");
    }

    public static String getProductCode() {
        return midlet.getAppProperty("Billing-Product");
    }

    public static String getChannelCode() {
        return midlet.getAppProperty("Billing-Channel");
    }

    public static String getVersionCode() {
        return midlet.getAppProperty("Billing-Version");
    }

    public static String getDeviceCode() {
        return midlet.getAppProperty("Billing-Device");
    }

    /**
     * The complete request for price code value of game n, e.g. Billing-Store-231-2.
     */
    public String[] readStoredFields(int value, int n) {
        return splitFields(midlet.getAppProperty("Billing-Store-" + n + "-" + value));
    }

    private static String[] splitFields(String entry) {
        if (entry == null) {
            return null;
        }
        int space = entry.lastIndexOf(' ');
        return new String[] { entry.substring(0, space), entry.substring(space + 1) };
    }
}
