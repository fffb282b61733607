/*
 * Runs as a threaded queue that processes transport messages, where dispatch sorts each queued
 * item into a request, a response or some other type. Requests are decoded with a master secret
 * from the subclass, matched by method name against a map built once from the bridge configs,
 * checked for role access, invoked by reflection on the bridge object, and answered through the
 * transmitter when synchronous. Responses go to the invocation bridge found by request number in
 * the bridge table. Subclasses supply the role checks, the secret lookup and the handling of other
 * message types.
 */
package com.calsatro.transport2.common;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.transport.AbstractTransmitter;
import com.calsatro.transport.BridgeTable;
import com.calsatro.transport.Connection;
import com.calsatro.transport.DispatchObject;
import com.calsatro.transport.RemoteInvocationBridge;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.Request;
import com.calsatro.transport.Response;
import com.lorbenix.common.threading.threadedqueue.ThreadedQueue;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport.exceptions.RemoteException;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javolution.util.FastComparator;
import javolution.util.FastMap;
import javolution.util.FastSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDispatcher extends ThreadedQueue {
    private String _name;
    private AbstractTransmitter _transmitter;
    private BridgeTable _bridgeTable;
    /**
     * Keyed by interned method name only, so each name maps to a single BridgeMethodMapping; it is
     * filled in the constructor and only read afterwards.
     */
    private FastMap _methodMap;
    /**
     * May be null or empty, in which case nothing is stripped from invocation errors.
     */
    private List<Class> _filteredExceptionClasses;
    private static final Log logger = LogFactory.getLog(AbstractDispatcher.class);

    protected AbstractDispatcher(String name, int maxPoolSize, int persistentPoolSize, Set bridgeConfigs,
            AbstractTransmitter transmitter, BridgeTable bridgeTable, List<Class> filteredExceptionClasses) {
        super(name, maxPoolSize, persistentPoolSize);
        _name = name;
        _transmitter = transmitter;
        _bridgeTable = bridgeTable;
        _filteredExceptionClasses = filteredExceptionClasses;

        // Builds the method map before the queue settings below, and any RuntimeException it
        // throws propagates out of the constructor.
        preCacheBridges(bridgeConfigs);

        setWaitTime(Long.MAX_VALUE);
        setTimeOut(6);
    }

    private void preCacheBridges(Set bridgeConfigs) {
        _methodMap = new FastMap(64).setKeyComparator(FastComparator.STRING);
        try {
            Method[] methods;
            Iterator iter = bridgeConfigs.iterator();
            while (iter.hasNext()) {
                BridgeConfig config = (BridgeConfig) iter.next();
                String role = config.getRole();
                Object bridge = config.getBridge();
                methods = config.getInterface().getMethods();
                int num = methods.length;
                for (int i = 0; i < num; i++) {
                    Method method = methods[i];
                    // Interning here matches handleRequest, which interns the requested name
                    // before the lookup, so both sides use the canonical string.
                    String methName = method.getName().intern();
                    BridgeMethodMapping prevMapping = (BridgeMethodMapping) _methodMap.get(methName);
                    // A name already seen, for example the same interface listed again under a
                    // second role, is merged instead of replaced; merge throws if the bridge or
                    // parameter types differ, so overloaded names across configs are rejected.
                    if (prevMapping == null) {
                        _methodMap.put(methName, new BridgeMethodMapping(method, bridge, role));
                    } else {
                        prevMapping.merge(method, bridge, role);
                    }
                }
            }

            // head() and tail() are sentinel entries, so getNext() runs before each use and the
            // loop stops on reaching tail; roles are settled only after every config has been
            // merged.
            for (FastMap.Entry e = _methodMap.head(), end = _methodMap.tail(); (e = e.getNext()) != end;) {
                ((BridgeMethodMapping) e.getValue()).finalizeRoles();
            }
        } catch (RuntimeException e) {
            // Drops the partly built map before rethrowing, leaving the dispatcher without a
            // method map.
            _methodMap.clear();
            _methodMap = null;
            throw e;
        }
    }

    protected void handleThreadException(Throwable t) {
        logger.error("Uncaught Throwable in " + _name, t);
    }

    public final void shutdown() {
        try {
            super.terminate();
            logger.info(_name + " shutdown.");
        } catch (Exception ex) {
            logger.warn("Error shutting down " + _name, ex);
        }
    }

    /**
     * When waitForDispatching is true the caller blocks until the notifier registered for dObj is
     * notified; otherwise the object is just queued on the transmitter.
     */
    protected void transmit(DispatchObject dObj, boolean waitForDispatching) {
        if (waitForDispatching) {
            Object notifier = AbstractTransmitter.registerNotifier(dObj);
            // Holding the notifier lock while enqueuing means a notify made under that same lock
            // cannot land before this thread is waiting.
            synchronized (notifier) {
                _transmitter.addForDispatching(dObj);

                try {
                    notifier.wait();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns without waiting any further for
                    // dispatch.
                    Thread.currentThread().interrupt();
                }

            }
        } else
            _transmitter.addForDispatching(dObj);

    }

    protected abstract void checkRoleAccess(String role) throws AuthorizationException;

    protected abstract void checkRoleAccess(FastSet roles) throws AuthorizationException;

    protected abstract int[] lookupMasterSecret() throws Exception;

    /**
     * Each stage runs only while response is still null, and the first failure becomes an
     * ExceptionResponse carrying the request number; responseErr keeps that throwable for the
     * asynchronous warning at the end.
     */
    protected void handleRequest(Connection con, Request request) {
        if (logger.isDebugEnabled())
            logger.debug("Received request: " + request.toString());

        Response response = null;
        Throwable responseErr = null;

        RemoteStatement statement = null;
        int[] masterSecret = null;
        try {
            masterSecret = lookupMasterSecret();

            statement = request.getStatement(masterSecret);
        } catch (Exception ex) {
            TransportException te;
            // Transport exceptions pass through unchanged; anything else is wrapped in a
            // RemoteException with the request text.
            if ((ex instanceof TransportException))
                te = (TransportException) ex;
            else
                te = new RemoteException("Error decoding Remote Statement: " + request.toString(), ex);
            responseErr = te;
            response = new Response.ExceptionResponse(request.getRequestNumber(), te);
        }

        if (response == null) {
            String methName = statement.getMethodName().intern();
            BridgeMethodMapping mapping = null;
            try {
                mapping = (BridgeMethodMapping) _methodMap.get(methName);
                if (mapping == null)
                    throw new NoSuchMethodException("Unmapped method: " + methName);
            } catch (Exception ex) {
                TransportException te;
                if ((ex instanceof TransportException))
                    te = (TransportException) ex;
                else
                    te = new RemoteException("Method not remotely bridged: " + statement.toString(), ex);
                responseErr = te;
                response = new Response.ExceptionResponse(request.getRequestNumber(), te);
            }
            if (response == null) {
                Method meth = null;
                try {
                    // Throws AuthorizationException unless the mapping allows ROLE_ANONYMOUS or
                    // the subclass role check passes.
                    meth = mapping.checkMethodAccess(this);
                } catch (AuthorizationException ae) {
                    responseErr = ae;
                    response = new Response.ExceptionResponse(request.getRequestNumber(), ae);
                }
                if (response == null) {
                    Serializable result = null;
                    try {
                        try {
                            // The cast requires any non-void return value to be Serializable; a
                            // ClassCastException or reflection error here is caught by the outer
                            // handler and wrapped.
                            result = (Serializable) meth.invoke(mapping.getBridge(), statement.getParams());
                        } catch (InvocationTargetException ite) {
                            // Exceptions thrown by the bridge method itself arrive wrapped in this
                            // InvocationTargetException; filtered causes are replaced before
                            // encoding, and only this error response is built with the secure flag
                            // and master secret.
                            stripFilteredExceptions(ite);

                            responseErr = ite;
                            response = new Response.ExceptionResponse(request.getRequestNumber(), ite,
                                    request.isSecure(), masterSecret);
                        }
                    } catch (Throwable t) {
                        TransportException te;
                        if ((t instanceof TransportException))
                            te = (TransportException) t;
                        else
                            te = new RemoteException("Method invocation failed: " + statement.toString(), t);
                        responseErr = te;
                        response = new Response.ExceptionResponse(request.getRequestNumber(), te);
                    }
                    if (response == null) {
                        // Void methods get a bare Response holding only the request number.
                        Class returnType = meth.getReturnType();
                        if (returnType.equals(Void.TYPE))
                            response = new Response(request.getRequestNumber());
                        else {
                            try {
                                response = new Response.ObjectResponse(request.getRequestNumber(), result,
                                        request.isSecure(), masterSecret, request.isResponseZipped());
                            } catch (Exception ex) {
                                TransportException te;
                                if ((ex instanceof TransportException))
                                    te = (TransportException) ex;
                                else
                                    te = new RemoteException("Error encoding response.", ex);
                                responseErr = te;
                                response = new Response.ExceptionResponse(request.getRequestNumber(), te);
                            }
                        }
                    }
                }
            }
        }
        // Only synchronous requests are answered; for asynchronous ones an object or exception
        // response is logged and dropped, and a plain void Response is discarded silently.
        if (request.isSynchronous())
            transmit(new DispatchObject(con, response), false);
        else if ((response instanceof Response.ObjectResponse))
            logger.warn("Dropping response object for an asynchronous method invocation: " + response.toString());
        else if ((response instanceof Response.ExceptionResponse)) {
            logger.warn("Dropping response exception for an asynchronous method invocation: " + response.toString(),
                    responseErr);
        }
    }

    private boolean isFilteredException(Throwable ex) {
        if (_filteredExceptionClasses == null || _filteredExceptionClasses.isEmpty()) {
            return false;
        }

        for (Class exClazz : _filteredExceptionClasses) {
            // Matches subclasses too: with IOException filtered, a FileNotFoundException cause is
            // stripped.
            if (exClazz.isAssignableFrom(ex.getClass())) {
                return true;
            }
        }

        return false;
    }

    // Replaces the first filtered exception in the cause chain with a placeholder,
    // writing the parent's private cause field by reflection.
    private void stripFilteredExceptions(InvocationTargetException ite) {
        if (_filteredExceptionClasses == null || _filteredExceptionClasses.isEmpty()) {
            return;
        }

        // Walks the chain keeping the parent of each cause, because the replacement is written
        // into the parent's field rather than into the cause itself.
        Throwable parent = ite;
        Throwable cause = ite.getTargetException();
        while (cause != null) {
            if (isFilteredException(cause)) {
                try {
                    Field f;
                    // Only the top level is an InvocationTargetException whose target field holds
                    // the cause; deeper levels store it in Throwable's cause field. Example: for
                    // ite -> A -> B with B filtered, parent is A and A's cause becomes the
                    // placeholder.
                    if (parent instanceof InvocationTargetException) {
                        f = InvocationTargetException.class.getDeclaredField("target");
                    } else {
                        f = Throwable.class.getDeclaredField("cause");
                    }

                    f.setAccessible(true);
                    f.set(parent, new Exception("<<-- Exception Stripped -->>"));
                    // Stops after the first replacement, so the placeholder also cuts off
                    // everything below the filtered cause.
                    break;

                } catch (Exception e) {
                    logger.warn(
                            "Error stripping unwanted expceptions from return error: "
                                    + ObjectLibrary.captureStackTrace(ite), e);
                }
            }
            // Reached when the cause is not filtered or when setting the field failed, so a deeper
            // filtered cause can still be replaced.
            parent = cause;
            cause = cause.getCause();
        }
    }

    protected void handleResponse(Connection con, Response response) {
        if (logger.isDebugEnabled())
            logger.debug("Received response: " + response.toString());

        short reqNum = response.getRequestNumber();
        // The request number in the response is the key that links it back to the bridge waiting
        // on the outgoing call.
        RemoteInvocationBridge bridge = _bridgeTable.getBridge(reqNum);
        if (bridge != null) {
            long elapsedNanos = bridge.responseReceived(response);
            // Converts nanoseconds to milliseconds, for example 2,500,000 ns logs as 2.5ms.
            logger.trace("Method took " + (elapsedNanos / 1000000.0D) + "ms");
        } else
            logger.warn("Unable to locate bridge for received response: " + response.toString());
    }

    protected void handleUnknown(Object unknown) {
        logger.error("Received Unknown message type: " + unknown.toString());
    }

    protected abstract void handleOther(Connection con, int type, Object obj);

    protected void dispatch(Object obj) {
        DispatchObject dObj = (DispatchObject) obj;
        Connection con = dObj.getConnection();
        Object receivedObj = dObj.getObject();
        int type = dObj.getObjectType();
        // Type 1 objects are cast to Request and type 2 to Response; every other type code goes to
        // the subclass through handleOther.
        switch (type) {
        case 1:
            handleRequest(con, (Request) receivedObj);
            break;
        case 2:
            handleResponse(con, (Response) receivedObj);
            break;
        default:
            handleOther(con, type, receivedObj);
        }
    }
}
