/*
 * Runs a platform call "Interface.method" on other members through the GemfireFunctionHandler
 * function. Each public entry point builds a Geode Execution for all members of a group, one
 * member, or the members holding given region keys. It then hands that Execution to execute, which
 * packs the call and returns the non-null results. The *PR forms pass the list to merge, which
 * folds the PlatformResults into the first. They turn any exception, such as a missing region or a
 * wrongly typed result, into an error result through failed.
 */
package com.vmware.vcops.platform.gemfire;

import com.vmware.vcops.platform.api.PlatformError;
import com.vmware.vcops.platform.api.PlatformResult;
import com.vmware.vcops.platform.api.PlatformTracer;
import com.vmware.vcops.platform.api.UserContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.geode.cache.CacheFactory;
import org.apache.geode.cache.Region;
import org.apache.geode.cache.execute.Execution;
import org.apache.geode.cache.execute.FunctionService;
import org.apache.log4j.Logger;

/**
 * Executes "Interface.method" through {@link GemfireFunctionHandler} on the members of a Geode
 * group or on the members that hold the keys of a region argument, and collects the results
 * (one per member; nulls left out). The *PR forms merge the members' PlatformResults into one,
 * and turn a failed execution into an error result.
 */
public class GemfireFunctionExecutor {
   private static final Logger logger = Logger.getLogger(GemfireFunctionExecutor.class);

   private GemfireFunctionExecutor() {
   }

   /** Runs funcName on every member of group. */
   public static <T> List<T> onMembers(String funcName, String group, UserContext userContext, Object... args) {
      return execute(FunctionService.onMembers(group), funcName, userContext, null, args);
   }

   /** Runs funcName on one member of group. */
   public static <T> List<T> onMember(String funcName, String group, UserContext userContext, Object... args) {
      return execute(FunctionService.onMember(group), funcName, userContext, null, args);
   }

   /** Runs funcName on the members that hold the keys of regArgument in regionName. */
   public static <T> List<T> onRegion(String funcName, String regionName, UserContext userContext,
         RegionArgument<?> regArgument, Object... args) {
      // With no keys there is no member to run on, so onRegionPR gets an empty list and merge
      // returns its "no member answered" error.
      if (regArgument.getKeys().isEmpty()) {
         return new ArrayList<T>();
      }
      Region<?, ?> region = CacheFactory.getAnyInstance().getRegion(regionName);
      if (region == null) {
         throw new IllegalStateException("Region " + regionName + " does not exist");
      }
      // The filter sends the call only to members holding those keys; the whole regArgument also
      // travels so that each handler can cut out its own part.
      return execute(FunctionService.onRegion(region).withFilter(regArgument.getKeys()), funcName, userContext,
            regArgument, args);
   }

   public static <T extends PlatformResult> T onMembersPR(String funcName, String group, UserContext userContext,
         Object[] args, Class<T> resultType, PlatformTracer tracer) {
      try {
         return merge(funcName, onMembers(funcName, group, userContext, args), resultType, tracer);
      } catch (Exception e) {
         return failed(funcName, e, resultType, tracer);
      }
   }

   public static <T extends PlatformResult> T onRegionPR(String funcName, String regionName, UserContext userContext,
         Class<T> resultType, PlatformTracer tracer, RegionArgument<?> regArgument, Object... args) {
      try {
         return merge(funcName, onRegion(funcName, regionName, userContext, regArgument, args), resultType, tracer);
      } catch (Exception e) {
         return failed(funcName, e, resultType, tracer);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T> List<T> execute(Execution execution, String funcName, UserContext userContext,
         RegionArgument<?> regArgument, Object[] args) {
      if (logger.isDebugEnabled()) {
         logger.debug("Executing " + funcName);
      }
      // The slot order is what GemfireFunctionHandler.execute reads back: name, user context,
      // region argument or null, then the method arguments.
      Object[] call = new Object[] {funcName, userContext, regArgument, args};
      List<Object> results = (List<Object>) execution.withArgs(call).execute(GemfireFunctionHandler.FUNCTION_ID)
            .getResult();
      List<T> list = new ArrayList<T>(results.size());
      for (Object result : results) {
         // A member may answer null; those answers are dropped, so the list can be shorter than
         // the number of answers.
         if (result != null) {
            list.add((T) result);
         }
      }
      return list;
   }

   private static <T extends PlatformResult> T merge(String funcName, List<Object> results, Class<T> resultType,
         PlatformTracer tracer) {
      T merged = null;
      for (Object r : results) {
         // A result of another type throws ClassCastException here, which the *PR callers turn
         // into an error result.
         T result = resultType.cast(r);
         if (tracer != null) {
            tracer.add(result.getTracer());
         }
         // Each answer's tracer is moved into the caller's tracer and cleared, so the merged
         // result ends up carrying only the caller's tracer, set below.
         result.setTracer(null);
         if (merged == null) {
            // The first result becomes the merged one and absorbs the rest, so it is changed in
            // place.
            merged = result;
         } else {
            merged.merge(result);
         }
      }
      // Reached with no results, for example an empty key set or only null answers.
      if (merged == null) {
         return PlatformResult.createErrorResult(resultType, new PlatformError(funcName + ": no member answered"),
               tracer);
      }
      merged.setTracer(tracer);
      return merged;
   }

   private static <T extends PlatformResult> T failed(String funcName, Exception e, Class<T> resultType,
         PlatformTracer tracer) {
      // Logged here because the caller sees only the error result, not the exception.
      logger.error(funcName + " failed: " + e.getMessage(), e);
      return PlatformResult.createErrorResult(resultType, funcName + " failed: " + e.getMessage(), e, tracer);
   }
}
