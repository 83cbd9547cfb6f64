package mono;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

/**
 * Stand-in for the managed runtime's provider (not here): the manifest's provider that starts the
 * runtime before any activity, by loading the application when it is attached.
 */
public class MonoRuntimeProvider extends ContentProvider
{
	@Override
	public void attachInfo (Context context, ProviderInfo info)
	{
		MonoPackageManager.LoadApplication (context);
		super.attachInfo (context, info);
	}

	@Override
	public boolean onCreate ()
	{
		return true;
	}

	@Override
	public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// The runtime's own provider throws a plain RuntimeException with this message;
		// UnsupportedOperationException subclasses it, so a catch of RuntimeException still
		// matches.
		throw new UnsupportedOperationException ("This operation is not supported.");
	}

	@Override
	public String getType (Uri uri)
	{
		throw new UnsupportedOperationException ("This operation is not supported.");
	}

	@Override
	public Uri insert (Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException ("This operation is not supported.");
	}

	@Override
	public int delete (Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException ("This operation is not supported.");
	}

	@Override
	public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException ("This operation is not supported.");
	}
}
