/*
 * Holds two settings for a financial card, whether it is enabled and which kind of card it is. New
 * objects and reset() both give disabled and TYPE_UNKNOWN.
 */
package cn.telvotec.mobile.opensdk.defines;

public class FinancialCardInfo
{
	private boolean enabled;

	private CardType cardType;

	public enum CardType
	{
		TYPE_DEBIT_CARD(1),
		//借记卡
		TYPE_CREDIT_CARD(2),
		//信用卡
		TYPE_SEMI_CREDIT_CARD(3),
		//准贷记卡
		TYPE_CASH_CARD(4),
		//现金卡
		TYPE_UNKNOWN(5),
		//未知类型
		;

		/**
		 * Numeric code for each kind, 1 to 5 in declaration order, read through getValue; the enum
		 * offers no lookup from a number back to a kind.
		 */
		private int value;

		CardType(int value)
		{
			this.value = value;
		}

		public final int getValue()
		{
			return value;
		}
	}

	public FinancialCardInfo()
	{
		enabled = false;
		cardType = CardType.TYPE_UNKNOWN;

		reset();
	}

	public void reset()
	{
		enabled = false;
		cardType = CardType.TYPE_UNKNOWN;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enable)
	{
		enabled = enable;
	}

	public CardType getCardType()
	{
		return cardType;
	}

	public void setCardType(CardType type)
	{
		cardType = type;
	}


}
