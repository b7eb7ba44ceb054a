/*
 * Lets a type write its state to a stream and read it back.
 */
package tmax.webt.jeus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface ISerializable
{
	void serialize(DataOutput out) throws IOException;
	void deserialize(DataInput in) throws IOException;
}
