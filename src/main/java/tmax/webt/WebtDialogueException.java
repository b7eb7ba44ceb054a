/*
 * Carries a conversation event code along with the fixed tperrno 22 it passes up; getEventString
 * turns a code into its TPEV_ name.
 */
package tmax.webt;

/**
 * conversation 중에 수신한 event(TPEV_*)를 알리는 예외. tperrno는 TPEEVENT(22)이다.
 */
public class WebtDialogueException extends WebtServiceException
{
	private int event;

	public WebtDialogueException(int event, String msg)
	{
		super(22, msg);
		this.event = event;
	}

	public int getEvent()
	{
		return event;
	}

	public static String getEventString(int event)
	{
		switch (event)
		{
			case Dialogue.TPEV_DISCONIMM :
				return "TPEV_DISCONIMM";
			case Dialogue.TPEV_SVCERR :
				return "TPEV_SVCERR";
			case Dialogue.TPEV_SVCFAIL :
				return "TPEV_SVCFAIL";
			case Dialogue.TPEV_SVCSUCC :
				return "TPEV_SVCSUCC";
			case Dialogue.TPEV_SENDONLY :
				return "TPEV_SENDONLY";
			default :
				// A code not listed above is shown as TPEV(n) with its number.
				return "TPEV(" + event + ")";
		}
	}
}
