/*
 * Checks that CSVBufferWriter wraps a value containing the '|' separator in quotes when the last
 * writeNext flag is true and writes it bare when that flag is false, with each row ending in "\n".
 */
package com.amazon.sct.nosqlextractor.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CSVBufferWriterTest {

    @Test
    void collectionWithSeparatorIsQuotedOnlyWhenAsked() {
        CSVCollector collector = new CSVCollector();
        CSVBufferWriter writer = new CSVBufferWriter(collector, '|');
        writer.writeNext(new BufferObject[]{new BufferObject(null, "[\"a|b\"]")}, false, true, true);
        writer.writeNext(new BufferObject[]{new BufferObject(null, "[\"a|b\"]")}, false, true, false);
        assertEquals("\"[\"a|b\"]\"\n[\"a|b\"]\n", new String(collector.getCollection(), StandardCharsets.UTF_8));
    }
}
