/*
 * Adds to LeafIterator a method that returns a value as a Jackson JsonNode.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

import com.fasterxml.jackson.databind.JsonNode;

public interface JsonLeafIterator extends LeafIterator {

  JsonNode getValue();
}
