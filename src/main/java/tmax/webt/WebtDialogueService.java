/*
 * Holds the handle of one conversation: tpconnect opens it on the inherited connection, and tpsend
 * and tprecv go through that handle, so they must follow a tpconnect.
 */
package tmax.webt;

import tmax.webt.io.queue.DialogueQueue;
import tmax.webt.util.MessageUtil;

/**
 * conversation 서비스와 연동하는 원격 서비스 클래스. tpconnect로 세션을 연 뒤
 * tpsend/tprecv로 메시지를 주고 받는다.
 */
public class WebtDialogueService extends WebtRemoteService
{
	/**
	 * tpconnect가 돌려준 conversation handle
	 */
	private DialogueQueue dialogue;

	public WebtDialogueService(String svcname, WebtConnection con)
		throws WebtServiceException
	{
		super(svcname, con);
	}

	public void tpconnect(WebtBuffer tx, boolean recvNext) throws WebtException
	{
		// A second tpconnect replaces the stored handle, and later sends and receives use the new
		// conversation.
		dialogue = connection.tpconnect(tx, serviceName, attribute.duplicate(), recvNext);
	}

	public void tpsend(WebtBuffer tx, boolean recvNext) throws WebtException
	{
		connection.tpsend(getDialogue(), tx, attribute.duplicate(), recvNext);
	}

	public WebtBuffer tprecv() throws WebtException
	{
		return connection.tprecv(getDialogue(), attribute.duplicate());
	}

	private DialogueQueue getDialogue() throws WebtServiceException
	{
		// Before any tpconnect, sends and receives fail here with tperrno 9 and never reach the
		// connection.
		if (dialogue == null)
		{
			throw new WebtServiceException(
				9, MessageUtil.getText(connectionID, 2301));
		}
		return dialogue;
	}
}
