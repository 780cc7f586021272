/*
 * Splits a version string into its first two characters as major and the rest as minor, and
 * toString joins them back, so "0203" round-trips. Defaults are "01" and "00". isSecondVersion is
 * true only for major "02".
 */
package cn.telvotec.mobile.opensdk.defines;

public class SecondVersionCode
{
	public static final String CODE_ONE = "01";
	public static final String CODE_TWO = "02";

	public String major;
	public String minor;

	public SecondVersionCode()
	{
		reset();
	}

	public SecondVersionCode(String strCode)
	{
		// A string shorter than two characters makes substring throw.
		major = strCode.substring(0, 2);
		minor = strCode.substring(2, strCode.length());
	}

	public void reset()
	{
		major = CODE_ONE;
		minor = "00";
	}

	public String toString()
	{
		return (major + minor);
	}

	public boolean isSecondVersion()
	{
		Boolean bRet = false;

		if (major.equals(CODE_TWO))
		{
			bRet = true;
		}

		return bRet;
	}
}
