/*
 * Represents a control message that has no body: serializing writes only the inherited header, and
 * deserializing reads nothing further from the stream.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TuxControlBuffer extends TuxBuffer {

	public TuxControlBuffer(int buftype) {
		super(buftype);
	}

	public TuxControlBuffer(int opcode, int diag) {
		super(opcode, diag);
	}

	public TuxControlBuffer(TuxHeader header) {
		super(header);
	}

	/**
	 * The output ends right after the header bytes; no payload is appended.
	 */
	public void serialize(DataOutputStream out) throws IOException {
		header.serialize(out);
	}

	public void deserialize(DataInputStream in) throws IOException {
	}
}
