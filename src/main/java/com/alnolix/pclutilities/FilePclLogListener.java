/*
 * Base for file-writing log listeners: setPath stores the path atomically, so it is visible across
 * threads, and returns this for chaining; MAX_FILE_LENGTH is 1024 × 1024 = 1,048,576 bytes.
 */
package com.alnolix.pclutilities;

import java.util.concurrent.atomic.AtomicReference;

abstract class FilePclLogListener extends PclLog.Listener {
    protected static final String FILE_NAME = "PclServiceLog.txt";
    protected static final String FILE_NAME_0 = "PclServiceLog0.txt";
    protected static final long MAX_FILE_LENGTH = 1024 * 1024;
    protected AtomicReference<String> mPath = new AtomicReference<>(null);

    FilePclLogListener setPath (String path) {
        mPath.set(path);
        return this;
    }


}
