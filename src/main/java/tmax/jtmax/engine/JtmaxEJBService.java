/*
 * Runs a remote EJB method as a service. initialize() looks up the EJB home in JNDI, creates a
 * bean instance through the home's no-argument create, and resolves the target method from the
 * descriptor's method name and argument classes. service() calls initialize(), turns the request
 * buffer into method arguments, invokes the method reflectively, and returns a response in the
 * same buffer family as the request. The fields target, method, types and initialized hold state
 * shared across requests, and initialize() is synchronized so this state is built once.
 */
package tmax.jtmax.engine;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.naming.InitialContext;

import jeus.util.logging.Journal;

import tmax.common.BufferAccess;
import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxHeader;
import tmax.jtmax.FieldKeys;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtException;
import tmax.webt.WebtField;
import tmax.webt.WebtFieldElement;
import tmax.webt.WebtFieldSet;
import tmax.webt.WebtSystem;
import tmax.webt.io.WebtBufferImpl;
import tmax.webt.io.WebtFieldBuffer;
import tmax.webt.io.WebtHeader;
import tmax.webt.io.WebtLogger;
import tmax.webt.util.WebtProperties;

public class JtmaxEJBService implements JtmaxServiceHandle {
    private EJBServiceDescriptor serviceDesc;
    private EJBObject target;
    private Method method;
    private Class[] types;
    /**
     * Guards initialize(). Only the reconnect path in service() clears it.
     */
    private boolean initialized;
    private Journal logger;

    public JtmaxEJBService(EJBServiceDescriptor serviceDesc) {
        this.serviceDesc = serviceDesc;
        this.logger = WebtLogger.getLogger(serviceDesc.getContextName());
    }

    /**
     * Synchronized so that concurrent first requests do one lookup between them; once initialized,
     * later calls return at once.
     */
    public synchronized void initialize() throws WebtException {
        if (this.initialized) {
            return;
        } else {
            this.logger.debug("[EJBServlet/init] " + this.serviceDesc.getServiceName() + " init");

            try {
                InitialContext ctx = new InitialContext();
                // If the binding is not an EJBHome the cast fails, and the general catch below
                // wraps the failure as TPENOREADY.
                EJBHome ejbHome = (EJBHome)ctx.lookup(this.serviceDesc.getEJBExportName());
                if (ejbHome == null) {
                    throw new WebtException(ServiceException.TPENOREADY, "Cannot find exported EJB : " + this.serviceDesc.getEJBExportName());
                }

                this.target = this.getEJBInstance(ejbHome);
                Class ejbClass = this.target.getClass();
                this.types = this.serviceDesc.getArgumentClasses();
                // getMethod finds public methods only, and the parameter types must match the
                // descriptor's classes exactly. For example, an int parameter will not match a
                // descriptor that gives Integer.
                this.method = ejbClass.getMethod(this.serviceDesc.getMethodName(), this.types);
                // The flag is set only after target, types and method are all assigned. A failure
                // leaves it false, so the next request repeats the whole lookup.
                this.initialized = true;
            } catch (NoSuchMethodException nme) {
                this.logger.log("[EJBServlet/service] " + this.serviceDesc.getMethodName() + " : " + this.serviceDesc.getInputArgs());
                // types may already be set when getMethod fails, so each expected class is logged
                // to show the mismatch.
                if (this.types != null) {
                    for(int i = 0; i < this.types.length; ++i) {
                        this.logger.debug("[EJBServlet/service] arg " + i + " : " + this.types[i].getName());
                    }
                }

                throw new WebtException(ServiceException.TPENOREADY, "Cannot find matching EJB method", nme);
            } catch (WebtException e) {
                // A WebtException from inside the block is rethrown as it is, so its own error
                // code is kept.
                throw e;
            } catch (Exception e) {
                throw new WebtException(ServiceException.TPENOREADY, e.toString(), e);
            }

            this.logger.debug("[EJBServlet/init] initialized");
        }
    }

    public void destroy() {
    }

    public BufferAccess service(BufferAccess request) throws WebtException {
        // Every request passes through here. After the first success this is only a flag check
        // under the lock.
        this.initialize();
        this.logger.debug("[EJBServlet/service] service : " + this.serviceDesc.getServiceName());
        // FDL_FILE is static and shared. The first request that finds it null loads the field key
        // table from the system property tmax.webt.fdlfile. If the property is unset the value
        // stays null and the check runs again on later requests. An IOException is printed and
        // does not stop the request.
        if (WebtProperties.FDL_FILE == null) {
            WebtProperties.FDL_FILE = System.getProperty("tmax.webt.fdlfile");
            this.logger.debug("[EJBServlet/service]" + WebtProperties.FDL_FILE);
            if (WebtProperties.FDL_FILE != null) {
                try {
                    WebtSystem.createDefaultFieldKeyTable(WebtProperties.FDL_FILE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Arguments are built outside the try, so conversion errors leave service() as they are,
        // without the wrapping below.
        Object[] args = this.getArgument(request);

        try {
            Object result;
            try {
                this.logger.dev("method > " + this.method);
                result = this.method.invoke(this.target, args);
            } catch (InvocationTargetException ite) {
                Throwable t = ite.getTargetException();
                // a stale or suspended EJB reference is looked up again and the call retried once
                if (!(t instanceof RemoteException) || !(t instanceof NoSuchObjectException) && t.getMessage().indexOf("suspended") <= 0) {
                    throw ite;
                }

                this.logger.info("fail to invoke " + this.serviceDesc.getEJBExportName() + "." + this.serviceDesc.getMethodName(), t);
                this.logger.info("trying to reinitialize EJB service " + this.serviceDesc.getEJBExportName());
                // Clearing the flag makes initialize() redo the lookup and create, replacing
                // target and method. If the second invoke fails, it is not retried again.
                this.initialized = false;
                this.initialize();
                result = this.method.invoke(this.target, args);
            }

            // A request that is not a WebtBuffer is taken to be a TuxBuffer, and the result is
            // cast to TuxBuffer too. The request's domain is copied to the reply header and the
            // message type is set to 2.
            if (!(request instanceof WebtBuffer)) {
                TuxHeader tuxHeader = ((TuxBuffer)request).getHeader();
                TuxBuffer resBuffer = (TuxBuffer)result;
                TuxHeader resHeader = resBuffer.getHeader();
                resHeader.setDomain(tuxHeader.getDomain());
                resHeader.setMessageType(2);
                return (BufferAccess)result;
            } else {
                // On the Webt path, a WebtBuffer or WebtFieldSet result is passed back with its
                // header aligned to the request. Any other result is wrapped by putResult.
                WebtHeader webtHeader = ((WebtBuffer)request).getHeader();
                if (result instanceof WebtBuffer) {
                    this.logger.debug("[EJBServlet/putResult] return type is WebtBuffer");
                    WebtBufferImpl resBuffer = (WebtBufferImpl)result;
                    WebtHeader resHeader = resBuffer.getHeader();
                    // Copying the sequence number, service name and the three xid parts makes the
                    // reply match the request and its transaction. The service flags are cleared.
                    resHeader.setSequenceNumber(webtHeader.getSequenceNumber());
                    resHeader.setSvciName(webtHeader.getSvciName());
                    resHeader.setXidNclhno(webtHeader.getXidNclhno());
                    resHeader.setXidSeqno(webtHeader.getXidSeqno());
                    resHeader.setXidBqualno(webtHeader.getXidBqualno());
                    resHeader.setSvciFlags(0);
                    return resBuffer;
                } else if (result instanceof WebtFieldSet) {
                    this.logger.debug("[EJBServlet/putResult] return type is WebtFieldSet");
                    // A field set is replaced by its underlying field buffer, whose header gets
                    // the same copying as a WebtBuffer result.
                    WebtBufferImpl resBuffer = (WebtFieldBuffer)((WebtFieldSet)result).getFieldBuffer();
                    WebtHeader resHeader = resBuffer.getHeader();
                    resHeader.setSequenceNumber(webtHeader.getSequenceNumber());
                    resHeader.setSvciName(webtHeader.getSvciName());
                    resHeader.setXidNclhno(webtHeader.getXidNclhno());
                    resHeader.setXidSeqno(webtHeader.getXidSeqno());
                    resHeader.setXidBqualno(webtHeader.getXidBqualno());
                    resHeader.setSvciFlags(0);
                    return resBuffer;
                } else {
                    return this.putResult(webtHeader, result);
                }
            }
        } catch (InvocationTargetException ite) {
            // Failures from the EJB method become TPESVCERR. The message names the target
            // exception, target and method, and the exception itself is not attached as a cause.
            throw new WebtException(ServiceException.TPESVCERR, "fail to invoke " + this.serviceDesc.getEJBExportName() + "." + this.serviceDesc.getMethodName() + " " + ite.getTargetException() + " target " + this.target + ", method " + this.method);
        } catch (IllegalArgumentException iae) {
            // An IllegalArgumentException from invoke means the built arguments do not fit the
            // method's parameters, so each argument is logged before TPENOENT is raised.
            for(int i = 0; i < args.length; ++i) {
                this.logger.debug("[EJBServlet/service] arg " + i + " : " + args[i]);
            }

            throw new WebtException(ServiceException.TPENOENT, "fail to invoke " + this.serviceDesc.getEJBExportName() + "." + this.serviceDesc.getMethodName(), iae);
        } catch (Throwable t) {
            throw new WebtException(ServiceException.TPESVCERR, "fail to invoke " + this.serviceDesc.getEJBExportName() + "." + this.serviceDesc.getMethodName(), t);
        }
    }

    private EJBObject getEJBInstance(EJBHome ejbHome) throws WebtException {
        this.logger.debug("[EJBServlet/getEJBInstance]");

        try {
            Class ejbClass = ejbHome.getClass();
            Class[] types = new Class[0];
            // The create method is looked up by reflection on the home's runtime class. Any
            // failure here, including a missing no-argument create, ends as TPENOREADY.
            Method createMethod = ejbClass.getMethod("create", types);
            if (createMethod == null) {
                throw new WebtException(ServiceException.TPENOREADY, "fail to get EJBInstacne");
            } else {
                Object[] arguments = new Object[0];
                return (EJBObject)createMethod.invoke(ejbHome, arguments);
            }
        } catch (WebtException tse) {
            throw tse;
        } catch (Throwable t) {
            throw new WebtException(ServiceException.TPENOREADY, "fail to get EJBInstance", t);
        }
    }

    private WebtBufferImpl putResult(WebtHeader header, Object result) throws WebtException {
        this.logger.debug("[EJBServlet/putResult]" + WebtProperties.FDL_FILE);

        // The request's header object is modified and reused as the reply header: it becomes a
        // field buffer type with its service flags cleared.
        header.setBufferType(WebtBuffer.BT_FIELD);
        WebtBufferImpl resBuffer = new WebtFieldBuffer(header);
        header.setSvciFlags(0);
        // A null result, including one from a void method, gives an empty field buffer.
        if (result == null) {
            this.logger.debug("[EJBServlet/putResult] return null");
            return resBuffer;
        } else {
            WebtField field;
            // Each supported boxed type goes into its own named field. For example, Integer 42
            // becomes one EJB_RESULT_INT occurrence with value 42.
            if (result instanceof String) {
                field = resBuffer.createField("EJB_RESULT_STRING");
                field.add((String)result);
            } else if (result instanceof Byte) {
                field = resBuffer.createField("EJB_RESULT_BYTE");
                field.add(((Byte)result).byteValue());
            } else if (result instanceof Short) {
                field = resBuffer.createField("EJB_RESULT_SHORT");
                field.add(((Short)result).shortValue());
            } else if (result instanceof Integer) {
                field = resBuffer.createField("EJB_RESULT_INT");
                field.add(((Integer)result).intValue());
            } else if (result instanceof Long) {
                field = resBuffer.createField("EJB_RESULT_LONG");
                field.add(((Long)result).longValue());
            } else if (result instanceof Float) {
                field = resBuffer.createField("EJB_RESULT_FLOAT");
                field.add(((Float)result).floatValue());
            } else if (result instanceof Double) {
                field = resBuffer.createField("EJB_RESULT_DOUBLE");
                field.add(((Double)result).doubleValue());
            } else {
                // Any result type not listed, such as Boolean or Character, is rejected as
                // TPESVCERR. byte[] is the last type accepted.
                if (!(result instanceof byte[])) {
                    this.logger.debug("[EJBServlet/putResult] invalid return type : " + result);
                    throw new WebtException(ServiceException.TPESVCERR, "unsupported ejb return type : " + result);
                }

                field = resBuffer.createField("EJB_RESULT_CARRAY");
                field.add((byte[])result);
            }

            return resBuffer;
        }
    }

    private Object[] getArgument(BufferAccess request) throws WebtException {
        int bufType = request.getBufferType();
        this.logger.debug("[EJBServlet/getArgument] bufType : " + WebtBuffer.BUFFER_TYPE[bufType]);
        // For a non-field request, useString takes priority over useBytes and passes the whole
        // payload as the only argument. A non-field request with neither flag set falls through to
        // the key-map path.
        if (bufType != WebtBuffer.BT_FIELD) {
            if (this.serviceDesc.isUseString()) {
                this.logger.debug("[EJBServlet/getArgument] arg type : String");
                return new Object[]{request.getString()};
            }

            if (this.serviceDesc.isUseBytes()) {
                this.logger.debug("[EJBServlet/getArgument] arg type : Bytes");
                return new Object[]{request.getBytes()};
            }
        }

        // keyMap[i] is the type code of the i-th parameter and also the index into
        // FieldKeys.KEY_MAP that names the field to read.
        Integer[] keyMap = this.serviceDesc.getKeyMap();
        int argLen = keyMap.length;
        Object[] argArray;
        if (!this.serviceDesc.isUseWebtBuffer() && !this.serviceDesc.isUseTuxBuffer()) {
            argArray = new Object[argLen];
            // One counter per type code tracks the next occurrence to read. For example, keyMap
            // {2,2,6} reads the first and second occurrences of the type-2 field, then the first
            // occurrence of the type-6 field.
            int[] counts = new int[FieldKeys.KEY_MAP.length];

            try {
                for(int i = 0; i < argLen; ++i) {
                    int type = keyMap[i];
                    this.logger.debug("[EJBServlet/getArgument] arg type : " + type + " -> " + FieldKeys.KEY_MAP[type]);
                    WebtField field = request.getField(FieldKeys.KEY_MAP[type]);
                    // A missing field gives a null argument and leaves that type's counter
                    // unchanged.
                    if (field == null) {
                        argArray[i] = null;
                    } else {
                        WebtFieldElement element = field.get(counts[type]++);
                        switch(type) {
                        case 0:
                            argArray[i] = new Character((char) element.byteValue());
                            break;
                        case 1:
                            argArray[i] = new Short(element.shortValue());
                            break;
                        case 2:
                            argArray[i] = new Integer(element.intValue());
                            break;
                        case 3:
                            argArray[i] = new Long(element.longValue());
                            break;
                        case 4:
                            argArray[i] = new Float(element.floatValue());
                            break;
                        case 5:
                            argArray[i] = new Double(element.doubleValue());
                            break;
                        case 6:
                            argArray[i] = element.stringValue();
                            break;
                        case 7:
                            argArray[i] = element.bytesValue();
                            break;
                        // A type code with no case here becomes TPESVCERR.
                        default:
                            throw new WebtException(ServiceException.TPESVCERR, "unknown field type : " + type);
                        }
                    }
                }

                return argArray;
            } catch (WebtBufferException be) {
                // Only the message is carried into the new WebtException; the original exception
                // is printed, not chained.
                be.printStackTrace();
                throw new WebtException(be.getMessage());
            }
        } else {
            this.logger.debug("[EJBServlet/getArgument] input arg is WebtBuffer or TuxBuffer");
            // When the descriptor declares a WebtBuffer or TuxBuffer parameter, the whole request
            // is passed as the single argument.
            argArray = new Object[]{request};
            return argArray;
        }
    }

    public String configuration() {
        return this.serviceDesc.configuration();
    }
}
