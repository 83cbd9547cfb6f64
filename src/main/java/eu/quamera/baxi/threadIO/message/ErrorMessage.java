package eu.quamera.baxi.threadIO.message;

public class ErrorMessage extends Message{
	/**
	 * A holder for int codes only. Its private constructor means no instance can be created, so
	 * the errorReason constructor parameter can only be passed null.
	 */
	public static final class ErrorReason
	{
		private ErrorReason()
		{	
		}
		
		public static final int TIMEOUT = 0;
		
		public static final int SOCKET = 1;
		
		public static final int MESSAGE_LENGTH = 2;
	}
	
	ErrorReason errorReason;
	
	public ErrorMessage(ErrorReason errorReason) {
		super(Type.LINK_LAYER_ERROR);

		this.errorReason = errorReason;
	}
	
}
