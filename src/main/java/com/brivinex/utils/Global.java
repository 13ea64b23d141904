package com.brivinex.utils;

public class Global
{
	/** The operator's server; the system property devreg.server sets it, this machine by default. */
	public static String serverAddress = System.getProperty("devreg.server", "http://localhost:8080/");

	/** The operator whose staff use the app: every rollout starts with it. */
	public static int leadershipOperatorId = 1;

	/** android:versionCode in AndroidManifest.xml */
	private static final int VERSION_CODE = 1;

	private static final int[] OPERATOR_IDS = { 1, 2, 3, 4 };
	private static final String[] OPERATOR_NAMES = { "Telnova", "Skyline", "Orbitel", "Metrocom" };

	private static boolean addOperator;

	public static void setAddOperator(boolean isAddOperator)
	{
		addOperator = isAddOperator;
	}

	public static int getVersionCode()
	{
		return VERSION_CODE;
	}

	/** The operator's name, or null for an unknown operator. */
	public static String getOperatorName(int operatorId)
	{
		for (int i = 0; i < OPERATOR_IDS.length; i++)
		{
			if (OPERATOR_IDS[i] == operatorId)
			{
				return OPERATOR_NAMES[i];
			}
		}
		return null;
	}

	/** Every operator in rollout order: the leadership operator first, then the others. */
	public static int[] getOperatorOrder(int leadershipOperatorId) throws Exception
	{
		if (getOperatorName(leadershipOperatorId) == null)
		{
			throw new Exception("Unknown operator " + leadershipOperatorId);
		}

		int[] order = new int[OPERATOR_IDS.length];
		order[0] = leadershipOperatorId;
		int next = 1;
		for (int operatorId : OPERATOR_IDS)
		{
			if (operatorId != leadershipOperatorId)
			{
				order[next++] = operatorId;
			}
		}
		return order;
	}
}
