/*
 * Lets a type write its own JSON text straight into the writer during serialization.
 */
package com.dalsatro.n6platform.util.json;

import java.io.IOException;

public interface JsonWritable {

    void write(OutputStreamWriter outputStreamWriter) throws IOException;

}
