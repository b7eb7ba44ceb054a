package tmax.webt.util.messages;

/**
 * WebT 메시지 파일의 상위 클래스. 하위 클래스(WebtMessage_default)가
 * "key=text" 형식의 줄들을 messages에 넣는다.
 */
public class WebtMessage
{
	protected static String[] messages;

	public static String[] getMessages() throws ClassNotFoundException
	{
		// Class.forName initializes WebtMessage_default, and that fills messages on first use.
		if (messages == null)
			Class.forName("tmax.webt.util.messages.WebtMessage_default");
		return messages;
	}
}
