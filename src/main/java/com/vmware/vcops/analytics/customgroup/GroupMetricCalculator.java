/*
 * Turns resources' badge states into per-population tallies. For each PopulationEntry it counts
 * how many resources sit in each BadgeState and sums the scores of those with a known state, so a
 * group can report an average score. retrievePopulationCount builds one PopulationCount per entry
 * from a single ResourceCache. merge adds tallies together, so a group total is built by merging
 * its members' counts. Childless groups get a preset array holding one scored record per entry.
 */
package com.vmware.vcops.analytics.customgroup;

import com.galvarex.alive.common.PlatformConstants;
import com.galvarex.alive.common.PlatformConstants.PopulationEntry;
import com.galvarex.analytics.dataobject.ResourceCache;
import com.galvarex.analytics.vm.BadgeAttributeCache;
import com.galvarex.analytics.vm.BadgeResourceCache;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings.BadgeState;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class GroupMetricCalculator {
   private static final Logger logger = Logger.getLogger(GroupMetricCalculator.class);

   /**
    * Interface to retrieve population count of each badgestate from a given ResourceCache.
    */
   public static PopulationCount[] retrievePopulationCount(ResourceCache resCache) {
      // Indexed by PopulationEntry ordinal, so slot i holds the tally for the entry whose ordinal
      // is i.
      PopulationCount[] populationCounts = new PopulationCount[PlatformConstants.PopulationEntry.values().length];
      for (final PlatformConstants.PopulationEntry pe : PlatformConstants.PopulationEntry.values()) {
         populationCounts[pe.ordinal()] = new PopulationCount(pe);
      }

      // Only a BadgeResourceCache exposes per-metric badge caches; any other cache is tallied as
      // UNKNOWN for every entry.
      if (resCache instanceof BadgeResourceCache) {
         for (PopulationCount pc : populationCounts) {
            final BadgeAttributeCache badgeAttrCache = ((BadgeResourceCache) resCache)
                  .getBadgeAttributeCache(pc.populationEntry.badgeMetric);
            if (badgeAttrCache != null) {
               BadgeState bs = badgeAttrCache.getBadgeState();
               if (bs == null) {
                  if (logger.isDebugEnabled()) {
                     logger.debug("BadgeState is null for BadgeMetric: " + pc.populationEntry.metricKey
                           + " in ResourceCache" + resCache);
                  }
                  // A missing state is tallied as UNKNOWN rather than skipped, so the resource is
                  // still counted once for this entry.
                  bs = BadgeState.UNKNOWN;
               }
               // The score is looked up only for a known state. UNKNOWN passes -1, which
               // addPopulationCountEntry ignores, so it never lowers the sum.
               pc.addPopulationCountEntry(bs,
                     bs != BadgeState.UNKNOWN ? bs.getScore(Badge.fromMetricKey(pc.populationEntry.badgeMetric
                           .getMetricKey())).intValue() : -1);
            } else {
               if (logger.isDebugEnabled()) {
                  logger.debug("Could not get BadgeAttributeCache for BadgeMetric: " + pc.populationEntry.metricKey
                        + " from ResourceCache" + resCache);
               }
               pc.addPopulationCountEntry(BadgeState.UNKNOWN, -1);
            }
         }
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("Cannot retrieve population counts for resource: " + resCache
                  + ". It was not instantiated as BadgeResourceCache.");
         }
         for (PopulationCount pc : populationCounts) {
            pc.addPopulationCountEntry(BadgeState.UNKNOWN, -1);
         }
      }
      return populationCounts;
   }

   public static class PopulationCount implements Serializable {
      private static final long serialVersionUID = -6250152133199605623L;
      /**
       * One counter per BadgeState, indexed by ordinal.
       */
      private final int[] values = new int[BadgeState.values().length];
      /**
       * Together with resCountHavingScore, covers only non-UNKNOWN entries; the two give the
       * average.
       */
      private double populationScoreSum = 0;
      private int resCountHavingScore = 0;

      public final PopulationEntry populationEntry;

      /**
       * Use this method to construct PopulationCount[] for childless group (group with no member resource)
       */
      public static PopulationCount[] constructChildlessGroupPopulationCount() {
         PopulationCount[] populationCount = new PopulationCount[PopulationEntry.values().length];
         for (PopulationEntry pe : PopulationEntry.values()) {
            PopulationCount pc = new PopulationCount(pe);
            populationCount[pe.ordinal()] = pc;

            pc.resCountHavingScore = 1;// we have exactly one record having score

            // if we keep score as 0, then that will bring average score of 0 for recs with ZERO_IS_BETTER=false,
            // which means score in Badge.GOOD band (and that is wrong) when data exists
            pc.populationScoreSum = BadgeThresholdSettings.ZERO_IS_BETTER.contains(Badge.fromMetricKey(pc.populationEntry.badgeMetric.getMetricKey())) ? 0 : 100;
         }
         // Each entry then averages to 0 or 100 (sum over a count of 1), while its per-state
         // counters all stay zero.
         return populationCount;
      }

      public PopulationCount(PopulationEntry populationEntry) {
         assert populationEntry != null;
         this.populationEntry = populationEntry;
      }

      /**
       * Every call bumps the state's counter, but only a known state adds to the score sum and the
       * scored count.
       */
      private void addPopulationCountEntry(BadgeState entry, int entryScore) {
         values[entry.ordinal()]++;

         if (entry != BadgeState.UNKNOWN) {
            resCountHavingScore++;
            populationScoreSum += entryScore;
         }
      }

      public int getPopulationCountEntry(BadgeState entry) {
         return values[entry.ordinal()];
      }

      /**
       * @return Returns average score based on badge state of the population. Returns -1 if no data is available
       */
      public double getPopulationAvgScore() {
         // Example: scores 80 and 40 plus one UNKNOWN give a sum of 120 over a count of 2, so the
         // average is 60. With only UNKNOWN entries the count is 0, and -1 is returned instead of
         // dividing by zero.
         return resCountHavingScore != 0 ? populationScoreSum / resCountHavingScore : -1;
      }

      /**
       * Adds raw counts and sums instead of averaging the averages, so the result is weighted by
       * scored resources. For example, 60 over 2 merged with 90 over 1 gives 210 / 3 = 70. A null
       * argument is ignored.
       */
      public void merge(PopulationCount mergeObj) {
         if (mergeObj != null) {
            for (int i = 0; i < values.length; i++) {
               values[i] += mergeObj.values[i];
            }
            resCountHavingScore += mergeObj.resCountHavingScore;
            populationScoreSum += mergeObj.populationScoreSum;
         }
      }
   }
}
