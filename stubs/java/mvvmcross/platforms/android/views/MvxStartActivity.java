package mvvmcross.platforms.android.views;

/**
 * Stand-in for the MvvmCross start activity base (not here): a plain platform subclass with the
 * constructors the peers call; the layout id is kept.
 */
public class MvxStartActivity extends android.app.Activity
{
	protected final int contentLayoutId;

	public MvxStartActivity ()
	{
		this (0);
	}

	public MvxStartActivity (int contentLayoutId)
	{
		this.contentLayoutId = contentLayoutId;
	}
}
