/*
 * Splits a tracking path into trimmed, non-empty elements and joins them back with '/'.
 */
package com.zendeno.agent.probe.structures;

import java.util.ArrayList;
import java.util.List;

/**
 * The call path that a remote caller sends in the tracking header, elements separated by '/'.
 */
public class ParsedPath {
    private final List<String> elements;

    private ParsedPath(List<String> elements) {
        this.elements = elements;
    }

    /**
     * Throws IllegalArgumentException for a value without any element.
     */
    public static ParsedPath parse(String value) {
        List<String> elements = new ArrayList<>();
        // Blank pieces drop out: ' a//b/ ' gives elements a and b, with toString a/b, while '/ /'
        // throws.
        for (String element : value.split("/")) {
            if (!element.trim().isEmpty()) {
                elements.add(element.trim());
            }
        }
        if (elements.isEmpty()) {
            throw new IllegalArgumentException("Empty tracking path: " + value);
        }
        return new ParsedPath(elements);
    }

    @Override
    public String toString() {
        return String.join("/", elements);
    }
}
