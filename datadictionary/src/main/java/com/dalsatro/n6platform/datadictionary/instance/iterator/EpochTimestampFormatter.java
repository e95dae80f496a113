/*
 * Turns epoch timestamps into text for date and date-time leaves; MILLIS writes the raw number
 * unchanged for both, so 1500 becomes "1500".
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

public interface EpochTimestampFormatter {
    String formatDateTime(long epochTime);
    String formatDate(long epochTime);
    EpochTimestampFormatter MILLIS = new EpochTimestampFormatter() {
        @Override
        public String formatDateTime(long epochTime) {
            return String.valueOf(epochTime);
        }

        @Override
        public String formatDate(long epochTimestamp) {
            return String.valueOf(epochTimestamp);
        }
    };

}
