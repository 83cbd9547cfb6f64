package eu.quamera.baxi.threadIO.message;

public class ErrorMessage extends Message{
	/**
	 * A holder for int codes only; the error reason is one of its codes.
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
	
	int errorReason;
	
	public ErrorMessage(int errorReason) {
		super(Type.LINK_LAYER_ERROR);

		this.errorReason = errorReason;
	}
	
}
