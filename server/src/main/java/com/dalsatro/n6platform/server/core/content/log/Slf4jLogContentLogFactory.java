/*
 * Supplies content logs that write each item as one INFO line to an SLF4J logger named after the
 * content class. Every create overload funnels into the four-argument one, which passes on only
 * the class and the persistent flag. A non-persistent log accepts items but writes nothing and
 * reports itself inactive. One shared Jackson mapper renders items as JSON.
 */
package com.dalsatro.n6platform.server.core.content.log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataOverride;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Slf4jLogContentLogFactory implements ContentLogFactory {

    private static final ObjectMapper OM = new ObjectMapper();

    public Slf4jLogContentLogFactory() {}

    @Override
    public <T> ContentLog<T> create(Class<T> contentClass, boolean persistent) {
        // The null first argument can only match the String-name overload, because contentClass is
        // a Class and not a ContentMetaDataOverride.
        return create(null, contentClass, persistent);
    }

    @Override
    public <T> ContentLog<T> create(String name, Class<T> contentClass, boolean persistent) {
        return create(contentClass, null, persistent);
    }

    @Override
    public <T> ContentLog<T> create(Class<T> contentClass, ContentMetaDataOverride contentMetaDataOverride, boolean persistent) {
        return create(contentClass, contentMetaDataOverride, persistent, null);
    }

    @Override
    public <T> ContentLog<T> create(Class<T> contentClass, ContentMetaDataOverride contentMetaDataOverride, boolean persistent, ContentLogSerDes<T> contentLogSerDes) {
        return new Slf4jLog<>(contentClass, persistent);
    }

    static class Slf4jLog<T> implements ContentLog<T> {
        private final Logger log;
        private final boolean persist;

        public Slf4jLog(Class<T> contentClass, boolean persist) {
            this(LoggerFactory.getLogger(contentClass), persist);
        }

        public Slf4jLog(Logger log, boolean persist) {
            this.log = log;
            this.persist = persist;
        }

        @Override
        public boolean log(T content) {
            // Nothing is written when persistence is off, the content is null or INFO is disabled;
            // this also skips the serialization cost.
            if((persist) && content != null && log.isInfoEnabled()) {
                try {
                    log.info(OM.writeValueAsString(content));
                } catch (Exception e) {
                    // Any serialization failure falls back to the item's toString, so the item
                    // still produces a line.
                    log.info(content.toString());
                }
            }
            // Returns true in every case, including when nothing was written.
            return true;
        }

        @Override
        public boolean log(T content, Throwable throwable, LogLevel logLevel) {
            return log(content);
        }

        @Override
        public void flush() {
        }

        @Override
        public boolean isActive() {
            return persist;
        }

        @Override
        public String getPath() {
            return null;
        }

        @Override
        public void setRetention(long retentionMilliseconds) {
        }
    }
}
