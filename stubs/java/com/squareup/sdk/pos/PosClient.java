package com.squareup.sdk.pos;

/**
 * Stand-in for the point-of-sale SDK's client (not here); the peers only pass it on.
 */
public interface PosClient
{
}
