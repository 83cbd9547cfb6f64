/*
 * Declares an empty public class that has no fields or methods.
 */
package eu.quamera.baxi.client;

public class TesterController
{
}
