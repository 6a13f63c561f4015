/*
 * Formats rows of typed values as CSV text and appends them straight to a CSVCollector's
 * StringBuilder, bypassing the Writer that CSVWriter would write to. printWithQuote decides the
 * quoting of each cell from the quote-all flag, special characters found by the inherited check,
 * whether the value looks like a collection, and whether its DataType prints as numeric. Escaping
 * uses the inherited processLine, and every row ends with "\n".
 */
package com.amazon.sct.nosqlextractor.structures;

import com.amazon.sct.nosqlextractor.processor.origin.DataType;
import com.opencsv.CSVWriter;

public class CSVBufferWriter extends CSVWriter {

    /**
     * A bare null is never quoted, and a quoted null is written without escaping.
     */
    private static final String NULL = "null";
    private static final String QUOTED_NULL = "\"" + NULL + "\"";
    private final char separator;
    private final char quotechar;
    private final char escapechar;
    private final String lineEnd;
    private final CSVCollector collector;

    /**
     * In this form the quote and escape characters are both '"'.
     */
    public CSVBufferWriter(final CSVCollector collector, final char separator) {
        super(collector, separator);
        this.separator = separator;
        this.quotechar = '"';
        this.escapechar = '"';
        lineEnd = "\n";
        this.collector = collector;
    }

    public CSVBufferWriter(final CSVCollector collector, final char separator, final char quotechar, final char escapechar) {
        super(collector, separator, quotechar, escapechar);
        this.separator = separator;
        this.quotechar = quotechar;
        this.escapechar = escapechar;
        lineEnd = "\n";
        this.collector = collector;
    }

    /**
     * True when the value starts with '[' and ends with ']', or starts with '{' and ends with '}',
     * e.g. "[1,2]" or "{a:1}". A lone "[" is false because its last char is '['.
     */
    private boolean isCollection(String nextElement) {
        if (nextElement.isEmpty()) {
            return false;
        }
        return (nextElement.charAt(0) == '[' && nextElement.charAt(nextElement.length() - 1) == ']') || (nextElement.charAt(0) == '{' && nextElement.charAt(nextElement.length() - 1) == '}');
    }

    /**
     * Clears the caller's array and leaves collections unquoted.
     */
    public void writeNext(final BufferObject[] nextLine, boolean applyQuotesToAll) {
        writeNext(nextLine, applyQuotesToAll, true, false);
    }

    /**
     * A null row writes nothing, not even a line end. A null cell or a null value still gets its
     * separator, so [a, null, b] becomes "a,,b\n". With shouldClearOrigin each slot of nextLine is
     * set to null as it is written, which changes the caller's array.
     */
    public void writeNext(final BufferObject[] nextLine, boolean applyQuotesToAll, final boolean shouldClearOrigin, final boolean quoteCollection) {
        if (nextLine == null) {
            return;
        }
        StringBuilder sb = collector.getCollector();
        for (int i = 0; i < nextLine.length; i++) {
            if (i != 0) {
                sb.append(separator);
            }

            BufferObject next = nextLine[i];
            if (next == null) {
                continue;
            }
            DataType dataType = next.getDataType();
            String nextElement = next.getValue();
            if (nextElement == null) {
                continue;
            }
            Boolean stringContainsSpecialCharacters = stringContainsSpecialCharacters(nextElement);
            if (printWithQuote(applyQuotesToAll, stringContainsSpecialCharacters, nextElement, dataType, quoteCollection)) {
                sb.append(quotechar);
            }
            if (stringContainsSpecialCharacters && !isCollection(nextElement)) {
                // If it's a collection we shouldn't escape the quotes, so we're
                // just not going to.
                if (!nextElement.equals(QUOTED_NULL)) {
                    sb.append(processLine(nextElement));
                } else {
                    sb.append(nextElement);
                }
            } else {
                sb.append(nextElement);
            }

            // Called with the same arguments as the opening check, so opening and closing quotes
            // always come in pairs.
            if (printWithQuote(applyQuotesToAll, stringContainsSpecialCharacters, nextElement, dataType, quoteCollection)) {
                sb.append(quotechar);
            }

            if (shouldClearOrigin) {
                nextLine[i] = null;
            }
        }

        sb.append(lineEnd);

    }

    /**
     * Quotes only when all of these hold: quote-all or special characters; a quote character is
     * configured; the value is not a collection, unless quoteCollection is set; and it is not
     * empty, does not already start with the quote character and is not "null". A numeric DataType
     * overrides all of this. Example: "abc" with quote-all and no type gives "\"abc\"", while
     * "[1,2]" without quoteCollection stays bare.
     */
    private boolean printWithQuote(boolean applyQuotesToAll, Boolean stringContainsSpecialCharacters, String nextElement, DataType dataType, boolean quoteCollection) {
        boolean quotes = (applyQuotesToAll || stringContainsSpecialCharacters) && quotechar != NO_QUOTE_CHARACTER;

        boolean isCollection = !isCollection(nextElement) || (isCollection(nextElement) && quoteCollection);
        boolean nextQuote = !(nextElement.isEmpty() || nextElement.charAt(0) == quotechar || nextElement.equals(NULL));

        quotes = quotes && isCollection && nextQuote;

        // If the dataType is not null we check if we are printing a numeric or not
        // If its numeric we don't want to print quotes.
        if (dataType == null || !dataType.printAsNumeric()) {
            return quotes;
        }
        return false;
    }
}
