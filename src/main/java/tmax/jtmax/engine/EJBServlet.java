/*
 * Calls an EJB method through reflection on behalf of a service request and wraps the return value
 * as a reply buffer. init looks up the EJB home by JNDI name, creates a bean, keeps its Handle and
 * finds the method matching the descriptor's argument classes. service then gets the bean from the
 * Handle on each call, builds the arguments from the request, invokes the method and turns the
 * result into a reply whose header mirrors the request. When the bean is gone or suspended, it
 * re-runs init and retries once.
 */
package tmax.jtmax.engine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.InitialContext;

import jeus.util.logging.Journal;

import tmax.jtmax.ATMI;
import tmax.jtmax.FieldKeys;
import tmax.jtmax.descriptor.ServiceDescriptor;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.WebtFieldSet;
import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;

/**
 * Invokes the EJB method described by a ServiceDescriptor and puts the
 * result into a WebtBuffer.
 */

public class EJBServlet implements FieldKeys {
	private ServiceDescriptor serviceDesc;
	/**
	 * Kept instead of the bean itself so each call can obtain a live EJBObject again.
	 */
	private Handle handle;	
	/**
	 * Resolved once in init against the class of the first created bean and reused for every later
	 * bean from the handle.
	 */
	private Method method;	
	private Class[] types;
	/**
	 * Makes init a no-op after success; service clears it to force a new lookup.
	 */
	private boolean initialized = false;

	private Journal logger;

	public EJBServlet(ServiceDescriptor serviceDesc) {
		this.serviceDesc = serviceDesc;
		this.logger = WebtLogger.getLogger(serviceDesc.getContextName());
	}

	/**
	 * Synchronized so concurrent first calls resolve the bean only once.
	 */
	public synchronized void init() throws ServiceException {
		if (initialized)
			return;

		logger.debug("[EJBServlet/init] "+serviceDesc.getServiceName()+" init");

		try {
			InitialContext ctx = new InitialContext();

			EJBHome ejbHome = (EJBHome) ctx.lookup(serviceDesc.getEJBExportName());
			// This ServiceException is caught by the catch (Exception) below and rethrown with the
			// same code and message.
			if (ejbHome == null)
				throw new ServiceException(ServiceException.TPENOREADY, "Cannot find exported EJB : " +serviceDesc.getEJBExportName());

			EJBObject target = getEJBInstance(ejbHome);
			handle = target.getHandle();
	
			Class ejbClass = target.getClass();
	
			types = serviceDesc.getArgumentClasses();
			method = ejbClass.getMethod(serviceDesc.getMethodName(),types);
		} catch (NoSuchMethodException nme) {
			// Logs the wanted method and each argument class before reporting TPENOREADY.
			nme.printStackTrace();
			logger.log ("[EJBServlet/service] "+serviceDesc.getMethodName() + " : " + serviceDesc.getInputArgs());
			if (types != null)
				for (int i=0; i<types.length; i++)
					logger.debug ("[EJBServlet/service] arg "+i+" : " + types[i].getName());

			throw new ServiceException(ServiceException.TPENOREADY, 
                                        "Cannot find matching EJB method");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceException(ServiceException.TPENOREADY, e.getMessage());
		}

		logger.debug("[EJBServlet/init] initialized"); 
		initialized = true; 
	}
	
	public void destroy() {
	}

	/**
	 * The first flag allows exactly one retry: the recursive call passes false, so a second
	 * failure is thrown.
	 */
	public WebtBufferImpl service(WebtBuffer request, boolean first) throws ServiceException {
		logger.debug("[EJBServlet/service] service : "+serviceDesc.getServiceName());

		// get a matching EJB Object
		EJBObject target;
		try {
			target = handle.getEJBObject();
		} catch (RemoteException re) {
			throw new ServiceException(ServiceException.TPENOREADY, 
				"Cannot find matching EJB object");
		}
		
		// prepare arguments (set arguments)
		Object[] args = getArgument(request);

		// invoke method
		try {
			Object result = method.invoke(target, args);

			WebtHeader header = request.getHeader();

			// put the result into WebtBuffer
			if (result instanceof WebtBuffer) {
				logger.debug("[EJBServlet/putResult] return type is WebtBuffer");
				WebtBufferImpl resBuffer = (WebtBufferImpl) result;
				WebtHeader resHeader = resBuffer.getHeader();

				resHeader.setMessageType(header.getMessageType() + ATMI.REPLY_START);
				resHeader.setSequenceNumber(header.getSequenceNumber());
				resHeader.setSvciName(header.getSvciName());
				resHeader.setSvciFlags(header.getSvciFlags());
				resHeader.setXidNclhno(header.getXidNclhno());
				resHeader.setXidSeqno(header.getXidSeqno());
				resHeader.setXidBqualno(header.getXidBqualno());

				return resBuffer;
			} else if (result instanceof WebtFieldSet) {
				logger.debug("[EJBServlet/putResult] return type is WebtFieldSet");
				// A WebtFieldSet is unwrapped to its field buffer, whose header gets the same
				// reply fields as above.
				WebtBufferImpl resBuffer = (WebtFieldBuffer)((WebtFieldSet)result).getFieldBuffer();
				WebtHeader resHeader = resBuffer.getHeader();

				resHeader.setMessageType(header.getMessageType() + ATMI.REPLY_START);
				resHeader.setSequenceNumber(header.getSequenceNumber());
				resHeader.setSvciName(header.getSvciName());
				resHeader.setSvciFlags(header.getSvciFlags());
				resHeader.setXidNclhno(header.getXidNclhno());
				resHeader.setXidSeqno(header.getXidSeqno());
				resHeader.setXidBqualno(header.getXidBqualno());

				return resBuffer;
			} else 
				return putResult(header, result);
		} catch (InvocationTargetException ite) {
			Throwable t = ite.getTargetException();
			// The bean object no longer exists: init is forced to run again to create a fresh bean
			// and handle.
			if (t instanceof NoSuchObjectException) {
				initialized = false;
				init();
				
				if (first) 
					return service(request, false);
			}
			
			if (t instanceof RemoteException && 
				t.getMessage().indexOf("suspended") > 0) {
				initialized = false;
				init();
				
				if (first) return service(request, false);
			}

			// Any other exception from the bean, or a retried call made with first false, ends
			// here as TPESVCERR carrying the bean's exception.
			throw new ServiceException (ServiceException.TPESVCERR,
				"fail to invoke "+serviceDesc.getEJBExportName()+"."+serviceDesc.getMethodName(), t);
		} catch (IllegalArgumentException iae) {
			// Method.invoke throws this when the built arguments do not fit the parameter types;
			// each value is logged to show which one.
			for (int i=0; i<args.length; i++) 
				logger.debug("[EJBServlet/service] arg "+i+" : "+args[i]);
			
			throw new ServiceException (ServiceException.TPESVCERR,
				"fail to invoke "+serviceDesc.getEJBExportName()+"."+serviceDesc.getMethodName(), iae);
		} catch (Throwable t) {	
			t.printStackTrace();
	
			throw new ServiceException (ServiceException.TPESVCERR,"fail to invoke "+
			serviceDesc.getEJBExportName()+"."+serviceDesc.getMethodName(), t);
		}
	}

	/**
	 * Calls the home's no-argument create method through reflection; ServiceExceptions pass
	 * through, and any other failure becomes TPENOREADY.
	 */
	private EJBObject getEJBInstance(EJBHome ejbHome) throws ServiceException {
		logger.debug("[EJBServlet/getEJBInstance]");

		try {
			Class ejbClass = ejbHome.getClass();
			Class[] types = new Class[0];
			Method createMethod = ejbClass.getMethod("create",types);

			if (createMethod == null)
				throw new ServiceException (ServiceException.TPENOREADY, "fail to get EJBInstacne");

			Object[] arguments = new Object[0];

			return (EJBObject)createMethod.invoke(ejbHome, arguments);
		} catch (ServiceException tse) {
			throw tse;
		} catch (Throwable t) {	
			throw new ServiceException (ServiceException.TPENOREADY, "fail to get EJBInstance", t);
		}
	}

	/**
	 * Used for return values that are not buffers: builds a field buffer on the request's header
	 * and stores the value in one EJB_RESULT_* field.
	 */
	private WebtBufferImpl putResult(WebtHeader header, Object result) 
					throws ServiceException {

		logger.debug("[EJBServlet/putResult]");

		// Changes the request's own header: buffer type here, reply message type after the buffer
		// is built.
		header.setBufferType(WebtBuffer.BT_FIELD);
		WebtBufferImpl resBuffer = new WebtFieldBuffer(header);
		header.setMessageType(header.getMessageType() + ATMI.REPLY_START);

		// A void method or a null return gives a reply buffer with no fields.
		if (result == null) {
			logger.debug("[EJBServlet/putResult] return null");
			return resBuffer;
		}
		
		if (result instanceof String) {
			WebtField field = resBuffer.createField("EJB_RESULT_STRING");
			field.add((String)result);
		} else if (result instanceof Byte) {
			WebtField field = resBuffer.createField("EJB_RESULT_BYTE");
			field.add(((Byte)result).byteValue());
		} else if (result instanceof Short) {
			WebtField field = resBuffer.createField("EJB_RESULT_SHORT");
			field.add(((Short)result).shortValue());
		} else if (result instanceof Integer) {
			WebtField field = resBuffer.createField("EJB_RESULT_INT");
			field.add(((Integer)result).intValue());
		} else if (result instanceof Long) {
			WebtField field = resBuffer.createField("EJB_RESULT_LONG");
			field.add(((Long)result).longValue());
		} else if (result instanceof Float) {
			WebtField field = resBuffer.createField("EJB_RESULT_FLOAT");
			field.add(((Float)result).floatValue());
		} else if (result instanceof Double) {
			WebtField field = resBuffer.createField("EJB_RESULT_DOUBLE");
			field.add(((Double)result).doubleValue());
		} else if (result instanceof byte[]) {
			WebtField field = resBuffer.createField("EJB_RESULT_CARRAY");
			field.add((byte[])result);
		} else {
			logger.debug("[EJBServlet/putResult] invalid return type : "+result);

			throw new ServiceException(ServiceException.TPESVCERR, "unsupported ejb return type : " +result);
		}
		
		return resBuffer;
	}

	public ServiceDescriptor getServiceDesc() {
		return serviceDesc;
	}

	public boolean isInitialized() {
		return initialized;
	}
	
	/**
	 * Returns the argument array for method.invoke, in keyMap order.
	 */
	private Object[] getArgument(WebtBuffer request) 
					throws ServiceException {

		int bufType = request.getBufferType();
		logger.debug("[EJBServlet/getArgument] bufType : "+WebtBufferImpl.BUFFER_TYPE[bufType]);
		// a single String or byte[] argument is taken directly from a non-field buffer
		if (bufType != WebtBuffer.BT_FIELD) {
			// If neither flag is set, a non-field buffer falls through to the field lookup below.
			if (serviceDesc.isUseString()) {
				logger.debug("[EJBServlet/getArgument] arg type : String");
				return  new Object[]{request.getString()};
			} else if (serviceDesc.isUseBytes()) {
				logger.debug("[EJBServlet/getArgument] arg type : Bytes");
				return  new Object[]{request.getBytes()};
			}
		} 
	
		Integer[] keyMap = serviceDesc.getKeyMap();
		int argLen = keyMap.length;

		Object[] argArray; 

		if (!serviceDesc.isUseWebtBuffer()) {
			argArray = new Object[argLen];
			try {
				for (int i=0; i<argLen; i++) {
					// The key code selects both the field name in KEY_MAP and the conversion in
					// the switch below.
					int type = keyMap[i];
	
					logger.debug("[EJBServlet/getArgument] arg type : "+type+" -> "+KEY_MAP[type]);
					WebtField field = request.getField(KEY_MAP[type]);
					// A missing field gives a null argument; for a primitive parameter, invoke
					// then fails with IllegalArgumentException.
					if (field == null) {
						argArray[i] = null;
					}
					else {
						WebtFieldElement element = field.get();
		
						switch (type) {
							case 0 : 
								argArray[i] = new Byte(element.byteValue());
								break;
							case 1 : 
								argArray[i] = new Short(element.shortValue());
								break;
							case 2 : 
								argArray[i] = new Integer(element.intValue());
								break;
							case 3 : 
								argArray[i] = new Long(element.longValue());
								break;
							case 4 : 
								argArray[i] = new Float(element.floatValue());
								break;
							case 5 : 
								argArray[i] = new Double(element.doubleValue());
								break;
							case 6 : 
								argArray[i] = element.stringValue();
								break;
							case 7 : 
								argArray[i] = element.bytesValue();
								break;
							default : 
								throw new ServiceException(ServiceException.TPESVCERR, "unknown field type : "+type);
						}
					}
				}
			} catch (WebtBufferException be) {
				// Rethrown with only the message, so the error number is the default TPESVCFAIL.
				be.printStackTrace();
				throw new ServiceException(be.getMessage());		  	 
			}
		} else {
			logger.debug("[EJBServlet/getArgument] input arg is WebtBuffer");
			// A WebtBuffer method receives the whole request as its only argument.
			argArray = new Object[] {request};
		}

		return argArray;
	}
}
