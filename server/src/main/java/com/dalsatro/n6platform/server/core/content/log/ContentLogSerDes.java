/*
 * Converts content items to and from log text. serialize yields one or more strings per item, and
 * deserializeIntoChunks parses stored text back into Chunk records, each holding a size, the
 * parsed field map and the raw body. chunksCount tells callers how many chunks a text holds, so
 * they can page through it with startFrom and maxResult. The nested JSON implementation relies on
 * a ContentMetaDataProvider to turn an item into a map, and it treats each text as exactly one
 * chunk.
 */
package com.dalsatro.n6platform.server.core.content.log;

import com.dalsatro.n6platform.server.core.content.ContentMetaDataProvider;
import com.dalsatro.n6platform.util.json.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public interface ContentLogSerDes<T> {
    List<String> serialize(T content);
    String serializeAsString(T content);
    int chunksCount(String dataToParse);
    List<Chunk> deserializeIntoChunks(String dataToParse, int startFrom, int maxResult);
    void setContentMetaData(ContentMetaDataProvider<T> contentMetaData);

    class Chunk {
        private final int chunkSize;
        private final String chunkBody;
        private final Map<String, Object> data;

        public Chunk(int chunkSize, Map<String, Object> data, String chunkBody) {
            this.chunkSize = chunkSize;
            this.data = data;
            this.chunkBody = chunkBody;
        }

        public int getSize() {
            return chunkSize;
        }

        public String getBody() {
            return chunkBody;
        }

        public Map<String, Object> getData() {
            return data;
        }
    }

    /**
     * Needs its metadata provider, from the constructor or from setContentMetaData, before either
     * serialize method is called, since both call asMap on it.
     */
    class JsonContentLogSerDes<T> implements ContentLogSerDes<T> {
        private ContentMetaDataProvider<T> contentMetaData;

        public JsonContentLogSerDes() {}

        public JsonContentLogSerDes(ContentMetaDataProvider<T> contentMetaData) {
            this.contentMetaData = contentMetaData;
        }

        @Override
        public List<String> serialize(T t) {
            return Collections.singletonList(JSON.serializeObject(contentMetaData.asMap(t)));
        }

        @Override
        public String serializeAsString(T t) {
            return JSON.serializeObject(contentMetaData.asMap(t));
        }

        @Override
        public int chunksCount(String dataToParse) {
            return 1;
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<Chunk> deserializeIntoChunks(String dataToParse, int startFrom, int maxResult) {
            // The paging arguments are not used: the whole text is parsed as one JSON object and
            // returned as a single chunk of size 1, which matches chunksCount.
            Map<String, Object> data = (Map<String, Object>) JSON.parse(dataToParse);
            return Collections.singletonList(new Chunk(1, data, dataToParse));
        }

        @Override
        public void setContentMetaData(ContentMetaDataProvider<T> contentMetaData) {
            this.contentMetaData = contentMetaData;
        }
    }
}
