/*
 * Turns a content object into a length-prefixed record: the metadata as JSON with the chunk field
 * removed, then that field's payload text, each part preceded by its UTF-8 byte length and a
 * separator character. When reading, the prefixes locate both parts, and the payload is cut into
 * fixed-size character slices; each slice is paired with its own copy of the metadata as a Chunk
 * for paged reading. chunksCount estimates the number of slices from the two length prefixes.
 * setContentMetaData must be called before serialize.
 */
package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import com.dalsatro.n6platform.server.core.config.types.SizeConfig;
import com.dalsatro.n6platform.server.core.content.ContentMetaDataProvider;
import com.dalsatro.n6platform.server.core.content.Format;
import com.dalsatro.n6platform.server.core.content.log.ContentLogSerDes;
import com.dalsatro.n6platform.util.datastructures.Pair;
import com.dalsatro.n6platform.util.json.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChunkContentLogSerDes<T> implements ContentLogSerDes<T> {
    private static final String RC_SEP = "\u001e";
    /**
     * Every character is counted as 8 bytes, so one chunk holds recordSize / 8 characters.
     */
    private static final int BYTES_IN_CHAR = 8;
    private ContentMetaDataProvider<T> contentMetaData;
    public static final String DATA_XML = "Data:" + Format.XML.getValue();
    public static final String DATA_JSON = "Data:" + Format.JSON_FRAGMENT.getValue();
    private final SizeConfig recordSize;
    private final String chunkFieldName;

    public ChunkContentLogSerDes(SizeConfig recordSize, String chunkFieldName) {
        this.recordSize = recordSize;
        this.chunkFieldName = chunkFieldName;
    }

    @Override
    public void setContentMetaData(ContentMetaDataProvider<T> contentMetaData) {
        this.contentMetaData = contentMetaData;
    }

    @Override
    public List<String> serialize(T obj) {
        Map<String, Object> dataMap = contentMetaData.asMap(obj);
        @SuppressWarnings("unchecked")
        Map<String,Object> payload = (Map) dataMap.remove(chunkFieldName);
        String payloadData = payload == null ? null : (String) payload.get(chunkFieldName);
        String json = JSON.serializeObject(dataMap);
        // Each part that is present adds three entries: length, separator and text.
        List<String> data = new ArrayList<String>(6);
        appendWithLength(json, data);
        appendWithLength(payloadData, data);
        return data;
    }

    @Override
    public String serializeAsString(T obj) {
        StringBuilder sb = new StringBuilder();
        serialize(obj).forEach(sb::append);
        return sb.toString();
    }

    @Override
    public int chunksCount(String dataToParse) {
        int sepIndex = dataToParse.indexOf(RC_SEP);
        int totalChars = 0;
        if (sepIndex > -1) {
            int jsonLength = Integer.parseInt(dataToParse.substring(0, sepIndex));
            totalChars += jsonLength;
            int secondSepIndex = dataToParse.indexOf(RC_SEP, sepIndex + 1);
            if (secondSepIndex > -1) {
                // The second length prefix starts where the first part ends; charEnd turns the
                // first byte count into that character index.
                totalChars += Integer.parseInt(dataToParse.substring(charEnd(dataToParse, sepIndex + 1, jsonLength), secondSepIndex));
            }
        }
        // For example, 300 chars give 2400 bytes. With a recordSize of 1024 bytes, ceil(2.34)
        // gives 3 chunks, and the result is never below 1.
        int totalPayloadInBytes = totalChars * BYTES_IN_CHAR;
        return (int) Math.max(1L, (long) Math.ceil((double)totalPayloadInBytes / recordSize.getBytes()));
    }

    @Override
    public List<Chunk> deserializeIntoChunks(String dataToParse, int startFrom, int maxResult) {
        // Null or empty input yields no chunks.
        if (dataToParse == null || dataToParse.isEmpty()) {
            return Collections.emptyList();
        }

        List<Chunk> toReturn = new ArrayList<>();
        Pair<String, Integer> data = getDataAndReadSoFarIndex(dataToParse, 0);
        // A missing or empty metadata part gives an empty list.
        if (data == null || data.getA().isEmpty()) {
            return toReturn;
        }
        String json = data.getA();
        Map<String, Object> map = new HashMap<>(JSON.parseMap(json));
        int idx = data.getB();
        data = getDataAndReadSoFarIndex(dataToParse, idx);
        if (data == null) {
            // With no payload part the record becomes one chunk holding only the metadata, sized
            // by the JSON length.
            toReturn.add(new Chunk(json.length(), map, json));
        } else {
            // Slices are cut from the trimmed payload, so leading whitespace does not shift the
            // slice offsets.
            String payload = data.getA().trim();
            int expectedChunks = chunksCount(dataToParse);
            // For example, a recordSize of 1024 bytes gives 128 characters per chunk.
            int chunkSize = (int) recordSize.getBytes() / BYTES_IN_CHAR;
            int startIdx = Math.max(0,startFrom);
            // For example, with startFrom 2, maxResult 10 and 3 expected chunks, i runs from 2 to
            // 4; a 300-character payload with 128-character chunks yields only slice 2 (256 to
            // 300), because slice 3 would start past the end.
            int endIdx = startIdx + Math.min(expectedChunks, maxResult);
            // The format tag comes from the first character: '[' or '{' marks a JSON fragment, and
            // anything else is tagged as XML.
            boolean isJson = payload.startsWith("[") || payload.startsWith("{");
            String payloadDataFormat = isJson ? DATA_JSON : DATA_XML;

            for (int i = startIdx;i<endIdx;i++) {
                int cStartIdx = chunkSize * i;
                if (cStartIdx < payload.length()) {
                    int cEndIdx = Math.min(payload.length(), cStartIdx + chunkSize);
                    String chunkPayload = payload.substring(cStartIdx, cEndIdx);
                    // Each chunk gets its own copy of the metadata, with the chunk field replaced
                    // by a one-entry map from the format tag to the slice.
                    Map<String, Object> chunkMap = new HashMap<>(map);
                    chunkMap.put(chunkFieldName, Collections.singletonMap(payloadDataFormat, chunkPayload));
                    //TODO count payload format chars
                    toReturn.add(new Chunk(chunkPayload.length() + json.length(), chunkMap, chunkPayload));
                }
            }
        }
        return toReturn;
    }

    private Pair<String, Integer> getDataAndReadSoFarIndex(String data, int idx) {
        int sepIndex = data.indexOf(RC_SEP, idx);
        if (sepIndex > -1) {
            // The digits from idx up to the separator are the part's UTF-8 byte length; the
            // returned index is the first character after the part, which is where the next prefix
            // starts.
            int length = Integer.parseInt(data.substring(idx, sepIndex));
            int endIndex = charEnd(data, sepIndex + 1, length);
            String chunk = data.substring(sepIndex + 1, endIndex);
            return new Pair<>(chunk, endIndex);
        }
        return null;
    }

    /**
     * Walks characters until their UTF-8 lengths add up to the byte count; for example, "aé" is 1
     * + 2 = 3 bytes, so a count of 3 from start returns start + 2. If the string ends first,
     * charAt throws.
     */
    private static int charEnd(String data, int start, int utf8Bytes) {
        int i = start;
        int bytes = 0;
        while (bytes < utf8Bytes) {
            bytes += Utf8ByteBufferFileWriter.utf8Length(String.valueOf(data.charAt(i++)));
        }
        return i;
    }

    private void appendWithLength(String json, List<String> parts) {
        if (json != null) {
            // The prefix is the UTF-8 byte count, not the character count, which is why readers go
            // through charEnd; a null part adds nothing.
            parts.add(String.valueOf(Utf8ByteBufferFileWriter.utf8Length(json)));
            parts.add(RC_SEP);
            parts.add(json);
        }
    }
}
