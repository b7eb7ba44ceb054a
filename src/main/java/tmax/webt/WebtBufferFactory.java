/*
 * Declares creation of string, carray and field buffers; the field variants return
 * WebtFieldBuffer, and one of them takes a WebtFDLKeyTable.
 */
package tmax.webt;

import tmax.webt.io.WebtFieldBuffer;

public interface WebtBufferFactory {
	
	public WebtBuffer createStringBuffer();
	public WebtBuffer createStringBuffer(int size);
	
	public WebtBuffer createCarrayBuffer();
	public WebtBuffer createCarrayBuffer(int size);
	
	public WebtFieldBuffer createFieldBuffer();
	public WebtFieldBuffer createFieldBuffer(int size);
	public WebtFieldBuffer createFieldBuffer(WebtFDLKeyTable table);
}
