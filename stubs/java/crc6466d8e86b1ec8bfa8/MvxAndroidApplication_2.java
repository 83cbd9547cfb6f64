package crc6466d8e86b1ec8bfa8;

/**
 * Stand-in for the MvvmCross application base (not here): a plain platform Application.
 */
public class MvxAndroidApplication_2 extends android.app.Application
{
}
