package com.alnolix.pclutilities;

/**
 * A key or trust store for the SSL bridge, with its password: a file at a path or, when the path
 * is null, a file of the given package's private files.
 */
public class SslObject {
    private final String mPath;
    private final String mPackage;
    private final String mName;
    private final String mPassword;

    /**
     * PclService always passes a null path, so the name is looked up in the package's private
     * files. The trust store has a null password.
     */
    public SslObject(String path, String packageName, String name, String password) {
        mPath = path;
        mPackage = packageName;
        mName = name;
        mPassword = password;
    }

    public String getPath() {
        return mPath;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }
}
