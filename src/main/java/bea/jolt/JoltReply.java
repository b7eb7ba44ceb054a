package bea.jolt;

/**
 * 
 * The class that represents a JoltReply. 
 * 
 * 
 */
public class JoltReply {

	private Message message;

	JoltReply(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}

}
