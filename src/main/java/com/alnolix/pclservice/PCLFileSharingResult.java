/*
 * Maps integer result codes to named file sharing results. Errno stands for any code from -1 down
 * to -9999 and keeps the received number in its errno field. get() turns a raw code into a
 * constant, and getValue() turns it back.
 */
package com.alnolix.pclservice;

public enum PCLFileSharingResult {
    PCLFileSharingResultOk(0),
    PCLFileSharingResultErrno(-1),
    PCLFileSharingResultInternalResourceError(-10000),
    PCLFileSharingResultInvalidParameterError(-10001),
    PCLFileSharingResultInvalidHandlerError(-10002),
    PCLFileSharingResultInvalidRightsError(-10003),
    PCLFileSharingResultAbortedError(-10004),
    PCLFileSharingResultCommunicationError(-10005),
    PCLFileSharingResultTimeoutError(-10006),
    PCLFileSharingResultProtocolError(-10007),
    PCLFileSharingResultInterruptedError(-10008),
    PCLFileSharingResultCompressionError(-10009),
    PCLFileSharingResultInvalidPackageError(-10010),
    PCLFileSharingResultIdentificationError(-10011),
    PCLFileSharingResultInjectionError(-10012),
    PCLFileSharingResultNothingToInstallError(-10013),
    PCLFileSharingResultInstallationError(-10014),
    PCLFileSharingResultInvalidPackageListError(-10015),
    PCLFileSharingResultInvalidCallError(-10016),
    PCLFileSharingResultConnectionError(-10017),
    PCLFileSharingResultPostponedJob(-10018),
    PCLFileSharingResultServerError(-10019),
    PCLFileSharingResultFileSystemError(-10020),
    PCLFileSharingResultRefusedError(-10021),
    PCLFileSharingResultTerminalDisconnected(-20000),
    PCLFileSharingResultUnknown(-30000);

    private final int value;
    /**
     * Read only for PCLFileSharingResultErrno, whose getValue() returns it; get() overwrites it
     * for each code in the errno range.
     */
    private int errno = 0;

    /**
     * PCLFileSharingResult constructor
     * @param value a value
     */
    PCLFileSharingResult(int value) {
        this.value = value;
    }

    /**
     * Get PCLFileSharingResult value
     * @return a value
     */
    public int getValue() {
        if(value == -1) return errno;
        return value;
    }

    /**
     * Set PCLFileSharingResult as Errno value
     * @param errno a value
     * @return PCLFileSharingResultErrno
     */
    private PCLFileSharingResult setErrno(int errno) {
        this.errno = errno;
        return this;
    }

    /**
     * Get a PCLFileSharingResult instance from an int
     * @param i an int
     * @return PCLFileSharingResult
     */
    static PCLFileSharingResult get(int i) {
        // Codes strictly between 0 and -10000 become Errno. For example, get(-5) returns
        // PCLFileSharingResultErrno with getValue() -5, while get(-10003) fails this test and the
        // loop returns PCLFileSharingResultInvalidRightsError.
        if(i < PCLFileSharingResultOk.value && i > PCLFileSharingResultInternalResourceError.value)
            return PCLFileSharingResultErrno.setErrno(i);

        for(PCLFileSharingResult it : PCLFileSharingResult.values()) {
            if(it.getValue() == i)
                return it;
        }

        // Reached for codes that match no constant, such as any positive number.
        return PCLFileSharingResultUnknown;
    }
}
