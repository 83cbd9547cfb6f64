package com.alnolix.pclservice;

/**
 * A file on the terminal, as the file sharing list gives it.
 */
public class TeliumFile {
    private final String mName;
    private final long mSize;

    /**
     * Both fields are set only here; the size is as the file sharing list gives it.
     */
    public TeliumFile(String name, long size) {
        mName = name;
        mSize = size;
    }

    public String getName() {
        return mName;
    }

    public long getSize() {
        return mSize;
    }
}
