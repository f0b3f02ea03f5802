/*
 * Records a rebalance plan as nested maps, from source executor name to target executor name to
 * the task names to move, in the order moveTask added them; a name added twice is kept twice.
 */
package com.vmware.vcops.platform.distributedtask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tasks to move between executors: source executor -> (target executor -> task names).
 */
public class DistributedTaskBalancingScheme implements Serializable {
   private static final long serialVersionUID = 1L;

   public final Map<String, Map<String, List<String>>> tasksToMove = new HashMap<String, Map<String, List<String>>>();

   public void moveTask(String fromExecutor, String toExecutor, String taskName) {
      // The inner map and list are created on the first move for that source and target, so
      // moveTask("a","b","t1") then moveTask("a","b","t2") gives {a={b=[t1, t2]}}.
      Map<String, List<String>> targets = tasksToMove.get(fromExecutor);
      if (targets == null) {
         targets = new HashMap<String, List<String>>();
         tasksToMove.put(fromExecutor, targets);
      }
      List<String> names = targets.get(toExecutor);
      if (names == null) {
         names = new ArrayList<String>();
         targets.put(toExecutor, names);
      }
      names.add(taskName);
   }

   @Override
   public String toString() {
      return tasksToMove.toString();
   }
}
