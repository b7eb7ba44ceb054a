package example.jtc;

import tmax.common.BufferAccess;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxStringBuffer;
import tmax.jtmax.JtmaxService;

/** a bean service of the JTC local domain (tux.beans.REVERSE.class): replies with the request's string reversed */
public class ReverseBean implements JtmaxService {

	public void initialize() {
	}

	public void destroy() {
	}

	public BufferAccess service(BufferAccess input) {
		TuxBuffer reply = new TuxStringBuffer("ISO-8859-1");
		reply.setString(new StringBuilder(((TuxBuffer) input).getString()).reverse().toString());
		return reply;
	}
}
