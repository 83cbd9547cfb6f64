package crc640e0e5b633e80e398;

/**
 * Stand-in for the payment SDK's result callback stub (not here): a plain binder.
 */
public class IPaymentResultCallbackStub extends android.os.Binder
{
}
