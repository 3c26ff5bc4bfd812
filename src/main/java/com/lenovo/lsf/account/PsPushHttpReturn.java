/*
 * A plain holder that is filled through setters and read through getters, and it does no I/O
 * itself. Nothing here reads from or closes the reader or the stream, so whoever receives them
 * must handle them.
 */
package com.lenovo.lsf.account;

import java.io.InputStream;
import java.io.Reader;

/**
 * What PsPushHttpRequest hands back: the HTTP status (or -1/-2 for a failed https request), the
 * body as text and as a reader, or the body as a stream for binary answers.
 */
class PsPushHttpReturn {
    private int code;
    private String body;
    private Reader reader;
    private InputStream stream;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Reader getReader() {
        return reader;
    }

    public void setReader(Reader reader) {
        this.reader = reader;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }
}
