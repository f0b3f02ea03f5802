package com.vmware.vcops.platform.gemfire;

import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContext;
import com.vmware.vcops.platform.api.UserContextHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.geode.cache.execute.Function;
import org.apache.geode.cache.execute.FunctionContext;
import org.apache.geode.cache.execute.FunctionException;
import org.apache.geode.cache.execute.FunctionService;
import org.apache.geode.cache.execute.RegionFunctionContext;
import org.apache.log4j.Logger;

/**
 * The one Geode function of the platform. It runs "Interface.method" with the call's arguments,
 * by reflection, on the object registered for that interface in this member, and sends back the
 * method's result; where several objects of this member serve the interface (the analytics and
 * the FSDB entity of one node), each runs the call and sends back its result. Region calls get
 * the region argument's part for the keys of this member as the method's first argument.
 * {@link GemfireFunctionExecutor} builds the calls.
 */
public class GemfireFunctionHandler implements Function {
   private static final long serialVersionUID = 1L;
   private static final Logger logger = Logger.getLogger(GemfireFunctionHandler.class);

   public static final String FUNCTION_ID = "GemfireFunctionHandler";

   private static final GemfireFunctionHandler instance = new GemfireFunctionHandler();

   // interface simple name -> the objects that serve it, one for each set of interfaces
   private final transient Map<String, List<Object>> handlers = new ConcurrentHashMap<String, List<Object>>();
   private final transient Map<String, Class<?>> interfaces = new ConcurrentHashMap<String, Class<?>>();
   private volatile boolean ready = false;

   private GemfireFunctionHandler() {
      FunctionService.registerFunction(this);
   }

   public static GemfireFunctionHandler getInstance() {
      return instance;
   }

   /**
    * Records serverObj under each platform interface it implements (with their super
    * interfaces), beside the objects recorded there that serve other interfaces too and in place
    * of one that serves the same ones, and returns those interfaces. Registers the function again
    * where a closed cache took it with it.
    */
   public Collection<Class<?>> registerHandler(Object serverObj) {
      if (!FunctionService.isRegistered(FUNCTION_ID)) {
         FunctionService.registerFunction(this);
      }
      Set<Class<?>> found = interfacesOf(serverObj);
      for (Class<?> iface : found) {
         List<Object> servers = handlers.computeIfAbsent(iface.getSimpleName(), k -> new CopyOnWriteArrayList<Object>());
         servers.removeIf(previous -> interfacesOf(previous).equals(found));
         servers.add(serverObj);
         interfaces.put(iface.getSimpleName(), iface);
      }
      logger.info("Registered " + serverObj.getClass().getName() + " for " + found);
      return new ArrayList<Class<?>>(found);
   }

   private static Set<Class<?>> interfacesOf(Object serverObj) {
      Set<Class<?>> found = new LinkedHashSet<Class<?>>();
      for (Class<?> c = serverObj.getClass(); c != null; c = c.getSuperclass()) {
         collectInterfaces(c.getInterfaces(), found);
      }
      return found;
   }

   private static void collectInterfaces(Class<?>[] candidates, Set<Class<?>> found) {
      for (Class<?> iface : candidates) {
         String name = iface.getName();
         if (!name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("org.") && found.add(iface)) {
            collectInterfaces(iface.getInterfaces(), found);
         }
      }
   }

   public void setReady(boolean ready) {
      this.ready = ready;
      logger.info("Function handler ready: " + ready);
   }

   @Override
   public String getId() {
      return FUNCTION_ID;
   }

   @Override
   public boolean optimizeForWrite() {
      // region calls run where the primary copies of their keys are
      return true;
   }

   @Override
   public boolean isHA() {
      return false;
   }

   /**
    * The arguments: { "Interface.method", UserContext, RegionArgument or null, Object[] args }.
    */
   @Override
   @SuppressWarnings({"unchecked", "rawtypes"})
   public void execute(FunctionContext context) {
      Object[] call = (Object[]) context.getArguments();
      String funcName = (String) call[0];
      UserContext userContext = (UserContext) call[1];
      RegionArgument regionArgument = (RegionArgument) call[2];
      Object[] args = call[3] != null ? (Object[]) call[3] : new Object[0];
      if (regionArgument != null) {
         Set<Object> localKeys = new HashSet<Object>();
         if (context instanceof RegionFunctionContext && ((RegionFunctionContext) context).getFilter() != null) {
            localKeys.addAll(((RegionFunctionContext) context).getFilter());
         } else {
            localKeys.addAll(regionArgument.getKeys());
         }
         Object[] withKeys = new Object[args.length + 1];
         withKeys[0] = regionArgument.getArgumentFor(localKeys);
         System.arraycopy(args, 0, withKeys, 1, args.length);
         args = withKeys;
      }
      List<Object> servers = handlers.get(funcName.substring(0, Math.max(funcName.lastIndexOf('.'), 0)));
      Object[] targets = servers != null ? servers.toArray() : new Object[0];
      if (targets.length == 0) {
         throw new FunctionException((ready ? "No handler registered for " : "Member is starting, no handler yet for ")
               + funcName);
      }
      for (int i = 0; i < targets.length - 1; i++) {
         context.getResultSender().sendResult(invoke(targets[i], funcName, userContext, args));
      }
      context.getResultSender().lastResult(invoke(targets[targets.length - 1], funcName, userContext, args));
   }

   private Object invoke(Object target, String funcName, UserContext userContext, Object[] args) {
      int dot = funcName.lastIndexOf('.');
      String ifaceName = dot > 0 ? funcName.substring(0, dot) : "";
      Method method = findMethod(interfaces.get(ifaceName), funcName.substring(dot + 1), args);
      if (method == null) {
         throw new FunctionException("No method " + funcName + " for " + args.length + " arguments");
      }
      UserContextHolder.set(userContext);
      try {
         return method.invoke(target, args);
      } catch (Exception e) {
         Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
         logger.error(funcName + " failed: " + cause, cause);
         if (PlatformResult.class.isAssignableFrom(method.getReturnType())) {
            Exception ex = cause instanceof Exception ? (Exception) cause : new Exception(cause);
            return PlatformResult.createErrorResult(method.getReturnType().asSubclass(PlatformResult.class),
                  funcName + " failed: " + cause, ex, new PlatformTracer(funcName).end());
         }
         throw new FunctionException(funcName + " failed", cause);
      } finally {
         UserContextHolder.set(null);
      }
   }

   private static Method findMethod(Class<?> iface, String name, Object[] args) {
      for (Method m : iface.getMethods()) {
         if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
            continue;
         }
         boolean fits = true;
         Class<?>[] types = m.getParameterTypes();
         for (int i = 0; i < types.length && fits; i++) {
            fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
         }
         if (fits) {
            m.setAccessible(true);
            return m;
         }
      }
      return null;
   }

   private static Class<?> wrap(Class<?> type) {
      if (!type.isPrimitive()) {
         return type;
      }
      if (type == int.class) return Integer.class;
      if (type == long.class) return Long.class;
      if (type == boolean.class) return Boolean.class;
      if (type == double.class) return Double.class;
      if (type == float.class) return Float.class;
      if (type == short.class) return Short.class;
      if (type == byte.class) return Byte.class;
      return Character.class;
   }
}
