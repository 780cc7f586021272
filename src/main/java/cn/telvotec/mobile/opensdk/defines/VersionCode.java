/*
 * Parses a version string into a two-character major and the remaining characters as minor, and
 * toString rejoins them. CardDetails uses it as cosVersion. reset gives "0100", and only major
 * "02" makes isSecondVersion true.
 */
package cn.telvotec.mobile.opensdk.defines;

public class VersionCode
{
	public static final String CODE_ONE = "01";
	public static final String CODE_TWO = "02";

	public String major;
	public String minor;

	public VersionCode()
	{
		reset();
	}

	public VersionCode(String strCode)
	{
		// "0210" gives major "02" and minor "10"; fewer than two characters throws from substring.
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
