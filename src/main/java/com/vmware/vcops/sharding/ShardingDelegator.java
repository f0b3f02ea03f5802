/*
 * Acts as the invocation handler behind dynamic proxies for shard servers. Each proxied call is
 * matched by name to a method on the subclass's target, invoked there, and returned wrapped in a
 * PlatformResult that carries a tracer. Results of methods named in methodsToFilter pass through
 * the subclass's filterResult first. Exceptions from the target call or the filter are not
 * rethrown; they become a failure result whose message chains the message of every cause.
 */
package com.vmware.vcops.sharding;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.model.common.result.Result;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public abstract class ShardingDelegator<S> implements InvocationHandler {
	private static final Logger logger = Logger.getLogger(ShardingDelegator.class);
	protected Set<String> methodsToFilter;

	protected abstract S getTarget();

	protected abstract Object filterResult(Object data) throws Exception;

	protected ShardingDelegator(Set<String> methodsToFilter) {
		this.methodsToFilter = methodsToFilter;
	}

	/**
	 * The proxy uses this class's class loader and implements resultingInterface followed by the
	 * extra interfaces; the cast to T is unchecked.
	 */
	public static <T> T createDelegate(InvocationHandler server, Class<T> resultingInterface, Class< ? >... extraInterfaces) {
		return (T) Proxy.newProxyInstance(ShardingDelegator.class.getClassLoader(),
		    (Class[]) ArrayUtils.addAll(new Class< ? >[] { resultingInterface }, extraInterfaces), server);
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Object resultValue;
		PlatformTracer tracer = newTracer(method.getName());
		PlatformResult result = null;
		if (logger.isDebugEnabled()) {
			logger.debug("Trying " + method.getName());
		}
		Method targetMethod = null;
		try {
			// The lookup searches the target class's public methods by name and by the proxy
			// method's parameter types.
			targetMethod = getTarget().getClass().getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			// Fall back to a target method taking only Object parameters.
			Class< ? >[] c = method.getParameterTypes();
			// getParameterTypes returns a fresh array, so overwriting it leaves the proxy method
			// unchanged; if this fallback lookup also fails, its NoSuchMethodException escapes
			// invoke.
			for (int i = 0; i < c.length; i++) {
				c[i] = Object.class;
			}
			targetMethod = getTarget().getClass().getMethod(method.getName(), c);
		}
		if (targetMethod == null) {
			throw new NoSuchMethodException("could not find method: " + method.getName() + " with types: "
			    + method.getParameterTypes());
		}
		try {
			resultValue = targetMethod.invoke(getTarget(), args);
			// Both checks are needed because Void.TYPE is the primitive void and Void.class is the
			// wrapper; void methods get an empty PlatformResult.
			if (targetMethod.getReturnType() != Void.class && targetMethod.getReturnType() != Void.TYPE) {
				if (methodsToFilter.contains(method.getName())) {
					resultValue = filterResult(resultValue);
				}
				result = Result.success(resultValue);
			} else {
				result = new PlatformResult();
			}
		} catch (Exception e) {
			String errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			Throwable cause = e.getCause();
			// For example, an exception with message A caused by one with message B gives the text
			// "A; Caused by: B".
			while (cause != null) {
				errorMessage += "; Caused by: " + (cause.getMessage() != null ? cause.getMessage() : cause.toString());
				cause = cause.getCause();
			}
			result = Result.failure(tracer, "ShardingDelegator has caught: " + errorMessage);
			if (e.getCause() != null) {
				result.addError(new PlatformError(e.getMessage(), 0, e.getCause()));
			}
			logger.error("Caught error in invoking function:" + method.getName(), e);

		} finally {
			// The tracer is ended and attached on both the success path and the failure path.
			tracer.end();
			result.setTracer(tracer);
		}
		return result;
	}

	private PlatformTracer newTracer(String methodName) {
		return new PlatformTracer(getTarget().getClass().getSimpleName() + "." + methodName);
	}
}
