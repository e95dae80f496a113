/*
 * Node kinds: a single leaf, a list, a nested structure, or an absent value.
 */
package com.dalsatro.n6platform.datadictionary.instance.iterator;

public enum StructureType {
    SINGLE, LIST, STRUCTURED, NULL
}
