/*
 * Carries the outcome of one agent action: a status, an optional field name and a list of
 * messages. Each constructor fills the messages differently. A single string becomes a one-element
 * list, and a format string with arguments is formatted first. A list is kept as given, and the
 * status-only form leaves the messages null.
 */
package com.amazon.sct.nosqlextractor.core;

import java.util.Collections;
import java.util.List;

public class ActionResult {

    public enum Status {
        SUCCESSFUL,
        FAILED,
        WARNING
    }

    private final List<String> msgs;
    private final String field;
    private final Status status;

    public List<String> getMsgs() {
        return msgs;
    }

    public String getField() {
        return field;
    }

    public Status getStatus() {
        return status;
    }

    public ActionResult(Status status, String msg) {
        this.status = status;
        this.field = null;
        this.msgs = Collections.singletonList(msg);
    }

    public ActionResult(Status status, String field, String msg, String... args) {
        this.status = status;
        this.field = field;
        // String.format applies args to msg; for example msg "Unknown nodes:[%s]" with args "[A,
        // B]" gives "Unknown nodes:[[A, B]]".
        this.msgs = Collections.singletonList(String.format(msg, args));
    }

    public ActionResult(Status status, String field, String msg) {
        this.status = status;
        this.field = field;
        this.msgs = Collections.singletonList(msg);
    }

    public ActionResult(Status status, List<String> msgs) {
        this.status = status;
        this.field = null;
        this.msgs = msgs;
    }

    public ActionResult(Status status, String field, List<String> msgs) {
        this.status = status;
        this.field = field;
        this.msgs = msgs;
    }

    public ActionResult(Status status) {
        this.status = status;
        this.field = null;
        // With no message, getMsgs returns null rather than an empty list, so callers must check
        // before iterating.
        this.msgs = null;
    }

    public boolean isSuccessful() {
        return status == Status.SUCCESSFUL;
    }

    public boolean isFailed() {
        return status == Status.FAILED;
    }

}
