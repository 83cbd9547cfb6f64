/*
 * Maps two EF-specific reject codes, 7998 and 7999, to fixed text and hands every other code to
 * the base MethodReject lookup for its text.
 */
package eu.quamera.baxi.ef;

import eu.quamera.baxi.client.MethodReject;

public class EFMethodReject extends MethodReject{
    protected static final int EF_BUSY = 7998;
    protected static final int EF_NOT_ACTIVATED = 7999;

    protected static String getMethodRejectString(int code){
        switch (code){
            case EF_BUSY:
                return "EF FUNCTIONALITY IS BUSY";
            case EF_NOT_ACTIVATED:
                return "EF FUNCTIONALITY IS NOT ACTIVATED";
            default:
                return MethodReject.getMethodRejectString(code);
        }
    }
}
