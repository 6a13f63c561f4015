/*
 * Checks that a DataSetContainer built with size 3 passes all 10 sets from a producer thread to
 * its stream, and that the stream ends once the producer calls setEnd.
 */
package com.amazon.sct.nosqlextractor.structures.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.amazon.sct.nosqlextractor.structures.dataset.buffer.Buffer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DataSetContainerTest {

    @Test
    void smallContainerHandsOverEverySet() throws Exception {
        DataSetContainer container = new DataSetContainer((byte) 3);
        Thread producer = new Thread(() -> {
            try {
                for (int i = 0; i < 10; i++) {
                    container.add(new DataSet(new Buffer[1][1], new DmlAction[1], new long[1]));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // setEnd in finally ends the stream even if the producer is interrupted, so count
                // can return.
                container.setEnd();
            }
        });
        producer.start();
        // The producer fills the container before the stream starts to take from it.
        TimeUnit.MILLISECONDS.sleep(500);
        // The preemptive timeout fails the test after 20 seconds instead of hanging if the stream
        // never ends.
        assertEquals(10, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> container.stream().count()));
    }
}
