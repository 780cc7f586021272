package cn.telvotec.mobile.opensdk.defines;

public class CardDetails
{
	public String holderName;
	public String cardNumber;
	public VersionCode cardRecord;
	public String expiry;
	public String issueDate;
	public String serial;
	public String bankCode;

	public void reset()
	{
		holderName = "";
		cardNumber = "";
		cardRecord = null;
		expiry = "";
		issueDate = "";
		serial = "";
		bankCode = "";
	}

	/**
	 * True only when every field is non-null and every string is non-empty; cardRecord is only
	 * null-checked. A new object fails, and so does one after reset(), which nulls cardRecord.
	 */
	public boolean isComplete()
	{
		if (null == holderName || null == cardNumber || null == cardRecord || null == expiry || null == issueDate || null == serial || null == bankCode)
		{
			return false;
		}

		if (holderName.equals("") || cardNumber.equals("") || expiry.equals("") || issueDate.equals("") || serial.equals("") || bankCode.equals(""))
		{
			return false;
		}

		return true;
	}
}
