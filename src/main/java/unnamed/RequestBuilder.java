/*
 * Builds a two-element string array from DataSource, choosing the source by the mode read at
 * construction. Mode 0 takes fields from a table by code and composes a space-separated message as
 * the first element. Mode 1 reads stored fields and returns them unchanged. Any other mode, or
 * fewer than two fields, gives null.
 */
package unnamed;

import main.GameMIDlet;

public final class RequestBuilder {

    private DataSource store;
    public int mode;

    public RequestBuilder(GameMIDlet midlet) {
        store = new DataSource(midlet);
        mode = DataSource.getMode();
    }

    public final String getSessionId() {
        return DataSource.getSessionId();
    }

    public final String[] buildFields(int code, int value, int category) {
        if (mode == 0) {
            return buildFromTable(code, value, category);
        }
        if (mode == 1) {
            return buildFromStore(value, category);
        }
        return null;
    }

    private String[] buildFromStore(int value, int category) {
        String[] fields = store.readStoredFields(value, 231);
        // Needs at least two fields, because buildMessage reads the first two.
        if (fields == null || fields.length < 2) {
            return null;
        }
        return buildMessage(fields, value, category);
    }

    private String[] buildFromTable(int code, int value, int category) {
        String[] fields = DataSource.getTableFields(code);
        if (fields == null || fields.length < 2) {
            return null;
        }
        return buildMessage(fields, value, category);
    }

    private String[] buildMessage(String[] fields, int value, int category) {
        if (mode == 0) {
            // The message joins, with single spaces, fields[0], fixed tokens, the DataSource
            // codes, then category and value as two-digit strings, and ends with a fixed token.
            String message = new StringBuffer()
                .append(fields[0]).append(" ")
                .append("231").append(" ")
                .append("105").append(" ")
                .append("Z600").append(" ")
                .append(DataSource.getSenderCode()).append(" ")
                .append(DataSource.getProductCode()).append(" ")
                .append(DataSource.getChannelCode()).append(" ")
                .append(DataSource.getVersionCode()).append(" ")
                .append(DataSource.getDeviceCode()).append(" ")
                .append(formatTwoDigits(category)).append(" ")
                .append(formatTwoDigits(value)).append(" ")
                .append("Z600")
                .toString();
            // The second element is fields[1], passed through unchanged.
            return new String[] { message, fields[1] };
        }
        if (mode == 1) {
            return fields;
        }
        return null;
    }

    /**
     * Pads values below 10 with one leading zero: 7 gives "07", 12 stays "12", 123 stays "123",
     * and -3 gives "0-3".
     */
    private static String formatTwoDigits(int value) {
        if (value >= 10) {
            return String.valueOf(value);
        }
        return new StringBuffer().append("0").append(String.valueOf(value)).toString();
    }
}
