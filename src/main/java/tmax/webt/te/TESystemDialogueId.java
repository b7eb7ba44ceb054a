package tmax.webt.te;

/**
 * 이 class는 TE에서 system dialogue id로 사용되어 진다.
 * <pre>
 * system dialogue id를 통해 식별이 된다.
 * </pre>
 */
public class TESystemDialogueId
{
	private String nodeName;
	private short systemDialogue;
	private short identCheck;

	/**
	  * <pre>
	  *  TESystemDialogueId를 구성한다.
	  * </pre>
	  * @param nodeName : java.lang.String 노드 이름 설정
	  * @param systemDialogue : short system dialogue number 설정
	  * @param identCheck : short dialogue 식별자 설정
	  */
	public TESystemDialogueId(String nodeName, short systemDialogue, short identCheck)
	{
		this.nodeName = nodeName;
		this.systemDialogue = systemDialogue;
		this.identCheck = identCheck;
	}

	/**
	  * <pre>
	  * nodeName 설정
	  * </pre>
	  * @param name : java.lang.String 노드 이름 설정
	  */
	public void setNodeName(String name)
	{ this.nodeName = name; }

	/**
	  * <pre>
	  * systemDialogue 설정
	  * </pre>
	  * @param value : short system dialogue number 설정
	  */
	public void setSystemDialogue(short value)
	{ this.systemDialogue = value; }

	/**
	  * <pre>
	  * Ident Check 설정
	  * </pre>
	  * @param value : short dialogue 식별자 설정
	  */
	public void setIdentCheck(short value)
	{ this.identCheck = value; }

	/**
	  * <pre>
	  * nodeName 얻음
	  * </pre>
	  * @return java.lang.String - nodeName
	  */
	public String getNodeName()
	{ return this.nodeName; }

	/**
	  * <pre>
	  * systemDialogue 얻음
	  * </pre>
	  * @return short - systemDialogue
	  */
	public short getSystemDialogue()
	{ return this.systemDialogue; }

	/**
	  * <pre>
	  * identCheck 얻음
	  * </pre>
	  * @return short - identCheck
	  */
	public short getIdentCheck()
	{ return this.identCheck; }
}
