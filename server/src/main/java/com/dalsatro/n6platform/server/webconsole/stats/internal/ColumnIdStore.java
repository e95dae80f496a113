/*
 * Keeps the mapping from column name to numeric column id in a columnId.json file inside a given
 * directory. A single-item cache loads the map lazily on the first getMap or persist call, and the
 * map starts empty when the file does not exist. Callers add entries to the map from getMap and
 * then call persist, which writes the map the cache returns back as UTF-8 JSON and replaces the
 * file's previous content.
 */
package com.dalsatro.n6platform.server.webconsole.stats.internal;

import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.cache.SingleItemCache;
import com.dalsatro.n6platform.util.json.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class ColumnIdStore {

    private final File file;
    private final SingleItemCache<Map<String,Long>> values = new SingleItemCache<>(new Callable<Map<String,Long>>() {
        @Override
        public Map<String,Long> call() {
            // A first start has no file yet, so an empty map is returned and every column will
            // receive a fresh id.
            if (!file.exists()) {
                return new ConcurrentHashMap<>();
            }
            // A file that cannot be read or parsed fails the load, so the caller can report it.
            //noinspection unchecked
            return (Map<String,Long>)Guards.unchecked(() -> {
                try {
                    String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    return JSON.parse(json);
                } catch (IOException e) {
                    throw rethrow(e);
                }
            });
        }
    });

    public ColumnIdStore(File directory) {
        this.file = new File(directory, "columnId.json");
    }

    // Rethrows a checked exception without declaring it, so it reaches Guards.unchecked unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public Map<String, Long> getMap() {
        return values.get();
    }

    public void persist() throws IOException {
        Map<String, Long> map = values.get();

        byte[] bytes = JSON.serializeObject(map).getBytes(StandardCharsets.UTF_8);

        Files.write(file.toPath(), bytes);
    }
}
