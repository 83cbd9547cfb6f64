/*
 * Lists three states, IDLE, EFDATA and TRANSACTION, with no behaviour attached.
 */
package eu.quamera.baxi.ef;

public enum EFState {
    IDLE,
    EFDATA,
    TRANSACTION
}
