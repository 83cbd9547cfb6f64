package crc6466d8e86b1ec8bfa8;

/**
 * Stand-in for the MvvmCross fragment base (not here): a plain platform subclass with the
 * constructors the peers call; the layout id is kept.
 */
public class MvxFragment_1 extends android.app.Fragment
{
	protected final int layoutId;

	public MvxFragment_1 ()
	{
		this (0);
	}

	public MvxFragment_1 (int layoutId)
	{
		this.layoutId = layoutId;
	}
}
