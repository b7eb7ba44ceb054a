/*
 * Declares a pair of methods that write an object to a data stream and read it back.
 */
package tmax.webt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Data stream을 이용해 객체를 직렬화/역직렬화하는 인터페이스.
 * 
 */
public interface Serialization {
	public void serialize(DataOutputStream dos) throws IOException;

	public void deserialize(DataInputStream dis) throws IOException;
}
