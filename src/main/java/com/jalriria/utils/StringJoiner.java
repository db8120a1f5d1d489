/*
 * Joins added elements with the delimiter between them, never at the ends. With delimiter ",",
 * adding "a" then "b" gives "a,b"; with no adds the result is an empty string.
 */
package com.jalriria.utils;

public class StringJoiner {
    private final String delimiter;
    private StringBuilder value;

    public StringJoiner(CharSequence delimiter) {
        this.delimiter = delimiter.toString();
    }

    public StringJoiner add(CharSequence newElement) {
        prepareBuilder().append(newElement);
        return this;
    }

    public String toString() {
        return (this.value == null) ? "" : this.value.toString();
    }

    private StringBuilder prepareBuilder() {
        if (this.value != null) {
            this.value.append(this.delimiter);
        } else {
            this.value = new StringBuilder();
        }
        return this.value;
    }
}
