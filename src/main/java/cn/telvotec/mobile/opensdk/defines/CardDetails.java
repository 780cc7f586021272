package cn.telvotec.mobile.opensdk.defines;

public class CardDetails
{
	public String issuerOrg;
	public String idcarrier;
	public VersionCode cosVersion;
	public String carrierType;
	public String fwVersion;
	public String appletVersion;
	public String developer;

	public void reset()
	{
		issuerOrg = "";
		idcarrier = "";
		cosVersion = null;
		carrierType = "";
		fwVersion = "";
		appletVersion = "";
		developer = "";
	}

	/**
	 * True only when every field is non-null and every string is non-empty; cosVersion is only
	 * null-checked. A new object fails, and so does one after reset(), which nulls cosVersion.
	 */
	public boolean isComplete()
	{
		if (null == issuerOrg || null == idcarrier || null == cosVersion || null == carrierType || null == fwVersion || null == appletVersion || null == developer)
		{
			return false;
		}

		if (issuerOrg.equals("") || idcarrier.equals("") || carrierType.equals("") || fwVersion.equals("") || appletVersion.equals("") || developer.equals(""))
		{
			return false;
		}

		return true;
	}
}
