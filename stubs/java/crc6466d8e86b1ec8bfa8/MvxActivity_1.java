package crc6466d8e86b1ec8bfa8;

/**
 * Stand-in for the MvvmCross activity base (not here): a plain platform subclass with the
 * constructors the peers call; the layout id is kept.
 */
public class MvxActivity_1 extends android.app.Activity
{
	protected final int contentLayoutId;

	public MvxActivity_1 ()
	{
		this (0);
	}

	public MvxActivity_1 (int contentLayoutId)
	{
		this.contentLayoutId = contentLayoutId;
	}
}
