package example.jtmax;

import tmax.common.BufferAccess;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.engine.ServiceException;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtException;

/**
 * A bean service for JtmaxHost: replies with the request's string upper-cased,
 * and refuses any buffer that is not a STRING buffer.
 */
public class UpperBean implements JtmaxService {

	public void initialize() {
	}

	public void destroy() {
	}

	public BufferAccess service(BufferAccess input) throws WebtException {
		if (input.getBufferType() != WebtBuffer.BT_STRING)
			throw new WebtException(ServiceException.TPEITYPE, "UPPER takes a STRING buffer");
		input.setString(input.getString().toUpperCase());
		return input;
	}
}
