package eu.quamera.baxi.threadIO;

/**
 * An unchecked exception, thrown by the Message getters that a subclass has not overridden.
 */
public class NotImplementedException extends RuntimeException
{

	private static final long serialVersionUID = -1991439427049633173L;

	public NotImplementedException() 
	{
	// will automatically call the super()
	}

}
