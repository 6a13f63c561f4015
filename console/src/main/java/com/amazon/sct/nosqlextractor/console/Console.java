/*
 * Abstracts reading console lines and passwords as a closable resource.
 */
package com.amazon.sct.nosqlextractor.console;

import java.io.IOException;

public interface Console extends AutoCloseable {

    String readLine() throws IOException;

    String readPass() throws IOException;

}
