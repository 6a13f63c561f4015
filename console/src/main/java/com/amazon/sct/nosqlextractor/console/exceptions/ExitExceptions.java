/*
 * Unchecked exception with no fields, thrown by AbstractSettingsProvider.exit to abandon a prompt.
 */
package com.amazon.sct.nosqlextractor.console.exceptions;

public class ExitExceptions extends RuntimeException {

}
