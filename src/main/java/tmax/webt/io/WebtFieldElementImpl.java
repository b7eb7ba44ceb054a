package tmax.webt.io;

import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;

public abstract class WebtFieldElementImpl implements WebtFieldElement {
	protected final static short FLDKEY_SIZE = 4;
	protected final static short FLDLEN_SIZE = 4;

	protected final static short DFLT_FLDKEY_DATA_SIZE = 8;

	protected WebtField field;

	protected WebtFieldElementImpl(WebtField field) {
		this.field = field;
	}

	public WebtField getField() {
		return this.field;
	}

	/**
	 * Returns a field element as Double.
	 * If can't convert to Double, WebtBufferException is thrown.
	 */
	public Double getAsNumber() throws WebtBufferException {
		return getAsNumber(null);
	}

	/** Returns a field element as Double.
	 * If can't convert to Double, WebtBufferException is thrown.
	 */
	public abstract Double getAsNumber(String format) throws WebtBufferException;

	/** Returns a field element as bytes array.
	 * If can't to bytes array, WebtBufferException is thrown.
	 */
	public abstract byte[] getAsBytes() throws WebtBufferException;

	/** Returns a field element as String.
	 * If can't to String, WebtBufferException is thrown.
	 */
	public abstract String getAsString(String charset) throws WebtBufferException;

	public byte[] bytesValue() throws WebtBufferException {
		return getAsBytes();
	}

	public String stringValue() throws WebtBufferException {
		return getAsString(this.field.getDefaultCharset());
	}

	public String stringValue(String charset) throws WebtBufferException {
		return getAsString(charset);
	}

	public short shortValue() throws WebtBufferException {
		return getAsNumber().shortValue();
	}

	public int intValue() throws WebtBufferException {
		return getAsNumber().intValue();
	}

	public int longValue() throws WebtBufferException {
		return getAsNumber().intValue();
	}

	public float floatValue() throws WebtBufferException {
		return getAsNumber().floatValue();
	}

	public double doubleValue() throws WebtBufferException {
		return getAsNumber().doubleValue();
	}

	/**
	* Returns aligned arrays length
	*/
	public abstract int getAlignedLength() throws WebtBufferException;
}
