/*
 * Holds one resource's 26 health slots (metric ids, timestamps and values in the inherited
 * Observations arrays) plus four sets of alert IDs, and scores the resource's health from them.
 * The static key table must be filled by initializeAttributeKeyIds before any instance is built,
 * since the constructor turns each key into a metric id and uses a caller's set to decide which
 * slots are monitored. getChildHealthAttributes and getChildAlertIds add this object's counts and
 * IDs into arrays and sets a caller supplies, while updateHealthAttributes and addAlertIds write
 * such totals into it. calculateHealth turns parent and child counts, adjusted by the noise
 * fields, into a health from 1 to 100 and a change index computed without KI inputs. The
 * synchronized methods share the instance lock, and init locks the object it copies from.
 */
package com.galvarex.analytics.dataobject;

import com.galvarex.alive.common.dataobject.Observations;
import com.galvarex.alive.common.util.CommonConstants;
import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsMain;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Holds the various Health system attributes of the resource.
 * 
 */
public class HealthAttributes extends Observations implements Serializable {
	private static final long serialVersionUID = 3502016519962431836L;
	private static final transient Logger logger = Logger.getLogger(HealthAttributes.class);

    // Health attribute indices.
    public static final int HEALTH = 0;
    public static final int ALL_METRICS = 1;
    public static final int KI_METRICS = 2;
    public static final int ACTIVE_ALARMS = 3;
    public static final int NEW_ALARMS = 4;
    public static final int ACTIVE_KI_ALARMS = 5;
    public static final int NEW_KI_ALARMS = 6;
    public static final int CHILD_ALL_METRICS = 7;
    public static final int CHILD_KI_METRICS = 8;
    public static final int CHILD_ACTIVE_ALARMS = 9;
    public static final int CHILD_NEW_ALARMS = 10;
    public static final int CHILD_ACTIVE_KI_ALARMS = 11;
    public static final int CHILD_NEW_KI_ALARMS = 12;
    public static final int TOTAL_ALARMS = 13;
    public static final int AVAILABILITY = 14;
    public static final int CHANGE_INDEX = 15;
    public static final int ALL_METRICS_HAS_THRESHOLD = 16;
    public static final int KI_METRICS_HAS_THRESHOLD = 17;
    public static final int CHILD_ALL_METRICS_HAS_THRESHOLD = 18;
    public static final int CHILD_KI_METRICS_HAS_THRESHOLD = 19;
    public static final int ALERT_COUNT_CRITICAL = 20;
    public static final int ALERT_COUNT_IMMEDIATE = 21;
    public static final int ALERT_COUNT_WARNING = 22;
    public static final int ALERT_COUNT_INFO = 23;
    public static final int TOTAL_ALERT_COUNT = 24;
    public static final int SELF_ALERT_COUNT = 25;
    /**
     * Size of every per-slot array; it must stay one more than the highest index above, and the
     * child and alert range tests below rely on those indices being contiguous.
     */
    public static final int HEALTH_ATTRIBUTES_COUNT = 26;

    // Group health attribute indices.
    public static final int GROUP_ALL_METRICS_HAS_THRESHOLD = 0;
    public static final int GROUP_KI_METRICS_HAS_THRESHOLD = 1;
    public static final int GROUP_ACTIVE_ALARMS = 2;
    public static final int GROUP_ACTIVE_KI_ALARMS = 3;
    public static final int GROUP_METRIC_COUNT = 4;


    /**
     * Alert IDs per severity, filled by addAlertIds and init and copied out by getChildAlertIds;
     * being sets, an ID added twice is kept once.
     */
    public final Set<UUID> criticalAlertIds = new HashSet<UUID>();
    public final Set<UUID> immediateAlertIds = new HashSet<UUID>();
    public final Set<UUID> warningAlertIds = new HashSet<UUID>();
    public final Set<UUID> infoAlertIds = new HashSet<UUID>();

    /**
     * Key id per slot, written by initializeAttributeKeyIds; the constructor reads it, so that
     * method must run before any instance is built.
     */
    public final static int[] ATTRIBUTE_KEY_IDS = new int[HEALTH_ATTRIBUTES_COUNT];
	protected final int resourceId;
	/**
	 * Monitored slot counts overall, within the child range and within the alert range; getCount
	 * subtracts the last two, which is sound because the two ranges don't overlap.
	 */
	protected final short monitoringHealtAttributesCount;
    protected final short monitoringChildAttributesCount;
    protected final short monitoringAlertAttributesCount;
	protected final boolean[] monitoringHealtAttributes;

    /**
     * When true, calculateHealth and its helpers print intermediate values to standard output, and
     * the noise multiple is fixed at 2.0 instead of being read from the configuration.
     */
    public boolean isTestCase = false;

	/**
	 * Builds each slot's metric id from the resource id and its key, marks a slot monitored only
	 * when its key is in the given set, and tallies the counts. A null set leaves every slot
	 * unmonitored and every count 0.
	 */
	public HealthAttributes(int resId, Set<Integer> setMonitoringHealthAttributes) {
	    super(new long[HEALTH_ATTRIBUTES_COUNT], new long[HEALTH_ATTRIBUTES_COUNT],
                new double[HEALTH_ATTRIBUTES_COUNT]);

        this.resourceId = resId;
        this.monitoringHealtAttributes = new boolean[HEALTH_ATTRIBUTES_COUNT];

        short count = 0;
        short childCount = 0;
        short alertCount = 0;
        for (int i = 0; i < attrIds.length; i++) {
            attrIds[i] = CommonUtils.convertToMetricId(resId, ATTRIBUTE_KEY_IDS[i]);

            // NEW_KI_ALARMS and CHILD_NEW_KI_ALARMS are never monitored, whatever the set holds.
            monitoringHealtAttributes[i] =
                    (setMonitoringHealthAttributes != null) &&
                    setMonitoringHealthAttributes.contains(Integer.valueOf(ATTRIBUTE_KEY_IDS[i])) &&
                    (i != NEW_KI_ALARMS) && (i != CHILD_NEW_KI_ALARMS);

            if (monitoringHealtAttributes[i]) {
                count++;

                if (isChildAttribute(i)) {
                    childCount++;
                }

                if (isAlertAttribute(i)) {
                    alertCount++;
                }
            }
        }
	    this.monitoringHealtAttributesCount = count;
        this.monitoringChildAttributesCount = childCount;
        this.monitoringAlertAttributesCount = alertCount;

        // Initial value for ALL_METRICS is zero.
        values[ALL_METRICS] = 0.0;

        // Initial values for HEALTH and AVAILABILITY are -1.
        values[HEALTH] = -1.0;
        // AVAILABILITY at -1 keeps getChildHealthAttributes from treating a fresh resource as
        // unavailable, since that check looks for exactly 0.
        values[AVAILABILITY] = -1.0;

        // Initial value for CHANGE_INDEX is -1.
        values[CHANGE_INDEX] = -1.0;

        logger.debug(String.format("Monitoring health attributes count: %d, resource id: %d",
                monitoringHealtAttributesCount, resId));
	}


    /**
     * Initializes the Alert IDs.
     */
    private void initAlertIds(HealthAttributes other) {
        // Adds to the existing sets rather than replacing them, so IDs already held are kept.
        criticalAlertIds.addAll(other.criticalAlertIds);
        immediateAlertIds.addAll(other.immediateAlertIds);
        warningAlertIds.addAll(other.warningAlertIds);
        infoAlertIds.addAll(other.infoAlertIds);
    }


    /**
     * Initializes health attributes, and the Alert metrics.
     */
    public void init(HealthAttributes other) {
        // Copies another instance's timestamps and values and merges in its alert IDs; the
        // assertion requires both to have been built for the same resource from the same key
        // table.
        assert (other != null);

        // Holding other's lock keeps its synchronized writers from changing its arrays or sets
        // midway through the copy.
        synchronized (other) {
            for (int i = 0; i < HEALTH_ATTRIBUTES_COUNT; i++) {
                assert (this.attrIds[i] == other.attrIds[i]);
                this.timestamps[i] = other.timestamps[i];
                this.values[i] = other.values[i];
            }

            initAlertIds(other);
        }
    }


    /**
     * Returns whether the given attribute is a child attribute or not.
     */
    private static boolean isChildAttribute(int i) {
        // The CHILD_*_HAS_THRESHOLD indices (18, 19) fall outside this range, so they are kept
        // even when children are excluded. Reordering the constants breaks this.
        return (i >= CHILD_ALL_METRICS) && (i <= CHILD_NEW_KI_ALARMS);
    }


    /**
     * Returns whether the given attribute is Alert related attribute or not.
     */
    private static boolean isAlertAttribute(int i) {
        // Alert slots are the contiguous range 20 to 25, so reordering the constants changes this
        // test.
        return (i >= ALERT_COUNT_CRITICAL) && (i <= SELF_ALERT_COUNT);
    }


    /**
     * Returns the observation for monitoring attributes.
     */
    public Observations getMonitoredSubset(boolean excludeChildAttributes, boolean excludeAlertAttributes) {
        // The size comes from the precomputed counts and must match how many slots the filter
        // below accepts; e.g. 10 monitored slots with 3 child and 2 alert slots gives 5 when both
        // kinds are excluded.
        int size = (int)getCount(excludeChildAttributes, excludeAlertAttributes);

        Observations monitoredSubset = new Observations(
                new long[size], new long[size], new double[size]);

        // j packs accepted slots densely, in index order.
        int j = 0;
        for (int i = 0; i < HEALTH_ATTRIBUTES_COUNT; i++) {
            if (monitoringHealtAttributes[i] &&
                (!excludeChildAttributes || !isChildAttribute(i)) &&
                (!excludeAlertAttributes || !isAlertAttribute(i)))
            {
                monitoredSubset.attrIds[j] = attrIds[i];
                monitoredSubset.timestamps[j] = timestamps[i];
                monitoredSubset.values[j] = values[i];
                j++;
            }
        }

        // Checks that the last entry was written, taking a zero id to mean it was left unfilled.
        assert ((size == 0) || (monitoredSubset.attrIds[size - 1] != 0));

        return monitoredSubset;
    }


    /**
     * Returns the count of monitoring attributes.
     */
    public int getCount(boolean excludeChildAttributes, boolean excludeAlertAttributes) {
        // Counts are fixed at construction, so this needs no loop; excluding both kinds subtracts
        // both counts.
        int size = (int)monitoringHealtAttributesCount;
        if (excludeChildAttributes) {
            size -= monitoringChildAttributesCount;
        }
        if (excludeAlertAttributes) {
            size -= monitoringAlertAttributesCount;
        }
        return size;
    }


    /**
     * Returns the observation for monitoring Alert-related attributes.
     */
    public Observations getMonitoredAlertSubset() {
        // Only alert slots that are also monitored are copied, which is exactly what
        // monitoringAlertAttributesCount counted.
        int size = monitoringAlertAttributesCount;

        Observations monitoredSubset = new Observations(
                new long[size], new long[size], new double[size]);

        int j = 0;
        for (int i = 0; i < HEALTH_ATTRIBUTES_COUNT; i++) {
            if (monitoringHealtAttributes[i] && isAlertAttribute(i)) {
                monitoredSubset.attrIds[j] = attrIds[i];
                monitoredSubset.timestamps[j] = timestamps[i];
                monitoredSubset.values[j] = values[i];
                j++;
            }
        }

        assert ((size == 0) || (monitoredSubset.attrIds[size - 1] != 0));

        return monitoredSubset;
    }


    /**
     * Returns child Alert IDs.
     */
    public synchronized void getChildAlertIds(Set<UUID> criticalAlertIds,
                                              Set<UUID> immediateAlertIds,
                                              Set<UUID> warningAlertIds,
                                              Set<UUID> infoAlertIds)
    {
        // Copies into the caller's sets rather than returning new ones, so one set can gather IDs
        // from many children; the lock keeps addAlertIds or clearAlertIds from running midway.
        criticalAlertIds.addAll(this.criticalAlertIds);
        immediateAlertIds.addAll(this.immediateAlertIds);
        warningAlertIds.addAll(this.warningAlertIds);
        infoAlertIds.addAll(this.infoAlertIds);
    }


    /**
     * Returns the child health attributes.
     */
    public synchronized void getChildHealthAttributes(double[] attrValues) {
        // Each child slot of the caller's array gains this resource's own count plus its child
        // count, so calling it once per direct child sums whole subtrees. E.g. a child with
        // ALL_METRICS 4 and CHILD_ALL_METRICS 6 adds 10.
        attrValues[CHILD_ALL_METRICS] += values[CHILD_ALL_METRICS] + values[ALL_METRICS];
        attrValues[CHILD_KI_METRICS] += values[CHILD_KI_METRICS] + values[KI_METRICS];
        attrValues[CHILD_ACTIVE_ALARMS] += values[CHILD_ACTIVE_ALARMS] + values[ACTIVE_ALARMS];
        attrValues[CHILD_NEW_ALARMS] += values[CHILD_NEW_ALARMS] + values[NEW_ALARMS];
        attrValues[CHILD_ACTIVE_KI_ALARMS] += values[CHILD_ACTIVE_KI_ALARMS] + values[ACTIVE_KI_ALARMS];
        attrValues[CHILD_NEW_KI_ALARMS] += values[CHILD_NEW_KI_ALARMS] + values[NEW_KI_ALARMS];

        attrValues[CHILD_ALL_METRICS_HAS_THRESHOLD] += values[CHILD_ALL_METRICS_HAS_THRESHOLD] + values[ALL_METRICS_HAS_THRESHOLD];
        attrValues[CHILD_KI_METRICS_HAS_THRESHOLD] += values[CHILD_KI_METRICS_HAS_THRESHOLD] + values[KI_METRICS_HAS_THRESHOLD];

        // If this resource's availability is exactly 0 and the running totals still show no
        // metrics and no active alarms, six child slots are set (not added) to 1, so an
        // unavailable child counts as one metric with one active alarm. The test reads accumulated
        // totals, so it fires only while earlier calls have added nothing to those two slots.
        if ((values[AVAILABILITY] == 0.0) &&
            (attrValues[CHILD_ALL_METRICS] == 0) && (attrValues[CHILD_ACTIVE_ALARMS] == 0))
        {
            attrValues[CHILD_ALL_METRICS] = 1;
            attrValues[CHILD_ACTIVE_ALARMS] = 1;
            attrValues[CHILD_KI_METRICS] = 1;
            attrValues[CHILD_ACTIVE_KI_ALARMS] = 1;
            attrValues[CHILD_ALL_METRICS_HAS_THRESHOLD] = 1;
            attrValues[CHILD_KI_METRICS_HAS_THRESHOLD] = 1;
        }
    }


    /**
     * Increments alert metrics counters
     */
    public synchronized void incrementAlertMetrics(int alertCountCritical,
                                                   int alertCountImmediate,
                                                   int alertCountWarning,
                                                   int alertCountInfo,
                                                   int selfAlertCount)
    {
        values[ALERT_COUNT_CRITICAL] += alertCountCritical;
        values[ALERT_COUNT_IMMEDIATE] += alertCountImmediate;
        values[ALERT_COUNT_WARNING] += alertCountWarning;
        values[ALERT_COUNT_INFO] += alertCountInfo;
        // The total gains the sum of the four severity counts only; e.g. (2, 1, 0, 3, self 1) adds
        // 6 to the total and 1 to SELF_ALERT_COUNT.
        values[TOTAL_ALERT_COUNT] += (alertCountCritical + alertCountImmediate + alertCountWarning + alertCountInfo);
        values[SELF_ALERT_COUNT] += selfAlertCount;
    }


    /**
     * Adds parent alert IDs
     */
    public synchronized void addAlertIds(Set<UUID> criticalAlertIds,
                                         Set<UUID> immediateAlertIds,
                                         Set<UUID> warningAlertIds,
                                         Set<UUID> infoAlertIds)
    {
        // Merges into this object's sets; IDs already present are kept and duplicates collapse.
        this.criticalAlertIds.addAll(criticalAlertIds);
        this.immediateAlertIds.addAll(immediateAlertIds);
        this.warningAlertIds.addAll(warningAlertIds);
        this.infoAlertIds.addAll(infoAlertIds);
    }


    /**
     * Clears all Alert IDs.
     */
    public synchronized void clearAlertIds() {
        criticalAlertIds.clear();
        immediateAlertIds.clear();
        warningAlertIds.clear();
        infoAlertIds.clear();
    }


    /**
     * Updates health attributes.
     */
    public synchronized void updateHealthAttributes(double[] attrValues) {
        // Overwrites every slot, including HEALTH, AVAILABILITY and CHANGE_INDEX, so a caller
        // meaning to set only counts must carry those values over in the array.
        assert (values.length == attrValues.length);

        for (int i = 0; i < values.length; i++) {
            values[i] = attrValues[i];
        }
    }


    /**
     * Updates timestamps of health attributes.
     */
    public synchronized void updateTimestamps(long timestamp) {
        // Every slot gets the same timestamp, monitored or not.
        for (int i = 0; i < timestamps.length; i++) {
            timestamps[i]= timestamp;
        }
    }


    /**
     * Blends the threshold-breach fraction fDT with the KI fractions into one score. With dmax 0
     * the weights reduce to wDT = 1 - k and wKD + wKA = k, where k = (1+gamma)fKT/(gamma+fKT)
     * rises from 0 at fKT 0 to 1 at fKT 1. With the values calculateHealth passes (del 0.95, aD
     * 0.75, aK 0.30) gamma is about 0.0312, so fKT 0.1 gives k about 0.786 and g about 0.214 fDT +
     * 0.786 fKD when fKA equals fKD.
     */
    private double gfunc(double fKT, double fDT, double fAT, double fKD, double fKA,
                         double del, double aD, double aK)
    {
        double dmax=0;

        // Normalization parameter.
        double kmax=1;

        double g=0; // the raw g score
        double wDT=0; // alarm weight for a threshold breach
        double wAT=0; // alarm weight for an anomaly breach
        double wKD=0; // ki metrics weight for downward anomalous
        double wKA=0; // ki metrics weight for breach

        double bKA = 1/(1+aK);
        // gamma depends only on del and aK; as del nears 1 the tangent grows, gamma shrinks and k
        // approaches 1 for any positive fKT.
        double gamma = bKA / ( Math.tan(Math.PI*(1+del)*.25) - bKA);
        wKA = (1+gamma)*(1 - gamma/(gamma+fKT*kmax))/(1+aK);
        wAT =(1-wKA*(1+aK))/(dmax+aD);
        wKD = aK*wKA;
        wDT = aD*wAT;

        g= wDT*fDT + wAT*fAT + wKD*fKD + wKA*fKA;

        if(isTestCase) {
            System.out.print("  g=" +  g);
            System.out.print("  wDT=" +  wDT +"   fDT=" +  fDT);
            System.out.print("  wAT=" +  wAT +"   fAT=" +  fAT);
            System.out.print("  wKD=" +  wKD +"   fKD=" +  fKD);
            System.out.println("  wKA=" +  wKA +"   fKA=" +  fKA);
        }

        return g;
    }


    // This is a helper function that moves the calculation of the weights to wBar into a separate function.
    private static double[] getwBar (int numHeirarchies, double[] MT, boolean isTestCase) {

        // Returns per-level weights that sum to 1. For two levels ft is the parent share of the
        // metric counts and r[1] = (1/3)(1 - 1/(1 + 99000 ft)), giving wBar[0] = 1/(1+r[1]) and
        // wBar[1] = r[1]/(1+r[1]). E.g. ft 0.5 gives r[1] near 1/3 and wBar about 0.75 and 0.25;
        // ft 0 gives 1 and 0. With one level the loops are skipped, wBar is just 1, and ft is
        // never read.
        double rBar=1.0/3.0;
        double fc=.001;	double ft=MT[0]/(MT[1]+MT[0]); //ft=MT[0]/(MT[0]+MT[1])
        int MC=2;

        double[] r = new double[numHeirarchies];
        r[0]=1.0;
        for(int i=1; i<numHeirarchies; i++) {
            r[i] = rBar * (1- 1.0 / (1.0+99.0*ft/fc));
        }

        double[] wBar=new double[numHeirarchies];
        wBar[0]=1;
        for(int i=1; i<numHeirarchies; i++) {
            wBar[0] *= 1.0/(1+r[i]);
        }
        for(int i=1; i<numHeirarchies; i++) {
            wBar[i]=1;
            for (int j=i; j<numHeirarchies; j++) {
                wBar[i] *= 1.0/(1+r[j]);
            }
            wBar[i] *= r[i];
        }

        if(isTestCase) {
            System.out.print("MT[0]=" + MT[0]);
            System.out.print(", MT[1]=" + MT[1]);
            System.out.print(", ft=" + ft);
            System.out.print(", fc=" + fc);
            System.out.print(", rbar=" + rBar);
            System.out.print(", MC=" + MC);
            System.out.print(", numHeirarchies=" + numHeirarchies);
            for(int i=0; i<wBar.length; i++) {
                System.out.print(String.format(", r[%d]=%10.5f", i, r[i]));
            }
            for(int i=0; i<wBar.length; i++) {
                System.out.print(String.format(", wbar[%d]=%10.5f", i, wBar[i]));
            }
            System.out.println();
        }

        return wBar;
    }

    /**
     * Stores the full score as HEALTH and the score with KI inputs zeroed as CHANGE_INDEX; both
     * read the current values and noise fields.
     */
    public void calculateHealth() {
        double health = calculateHealth(false);
        setHealth(health);
        setChangeIndex(calculateHealth(true));
    }

    private double calculateHealth(boolean ignoreKIMetrics) {
        // The configuration is reached through a static field of the running analytics instance,
        // which must be set before health is calculated.
        AnalyticsConfiguration conf = AnalyticsMain.analytics.getAnalyticsConfiguration();

        // inputs
        double ki_metrics=ignoreKIMetrics?0:values[KI_METRICS_HAS_THRESHOLD];
        // With ignoreKIMetrics these KI inputs are 0, so fKT and fKD become 0, gfunc's KI weight k
        // drops to 0 and each level's score is its fDT alone.
        double child_ki_metrics=ignoreKIMetrics?0:values[CHILD_KI_METRICS_HAS_THRESHOLD];
        double active_ki_alarms=ignoreKIMetrics?0:values[ACTIVE_KI_ALARMS];
        double child_active_ki_alarms=ignoreKIMetrics?0:values[CHILD_ACTIVE_KI_ALARMS];

        if (isTestCase) {
            System.out.println("-------------------------------------------------------");
            System.out.println(String.format("%18s (P,C) = %10.0f, %10.0f", "ALL_METRICS",
                    values[ALL_METRICS], values[CHILD_ALL_METRICS]));
            System.out.println(String.format("%18s (P,C) = %10.0f, %10.0f", "KI_METRICS",
                    ki_metrics, child_ki_metrics));
            System.out.println(String.format("%18s (P,C) = %10.0f, %10.0f", "ACTIVE_ALARMS",
                    values[ACTIVE_ALARMS], values[CHILD_ACTIVE_ALARMS]));
            System.out.println(String.format("%18s (P,C) = %10.0f, %10.0f", "NEW_ALARMS",
                    values[NEW_ALARMS], values[CHILD_NEW_ALARMS]));
            System.out.println(String.format("%18s (P,C) = %10.0f, %10.0f", "ACTIVE_KI_ALARMS",
                    active_ki_alarms, child_active_ki_alarms));
            System.out.println(String.format("%18s (P,C) = %10.0f, %10.0f", "NEW_KI_ALARMS",
                    values[NEW_KI_ALARMS], values[CHILD_NEW_KI_ALARMS]));
            System.out.println(String.format("%18s       = %10.0f", "TOTAL_ALARMS",
                    values[TOTAL_ALARMS]));
        }

        // Convert Hashed health attr into an appropriate format for processing.  MT=np.array([parent, children])
        int numHeirarchies=2;
        // MT holds the parent and child counts of metrics with thresholds, clamped at 0 from
        // below.
        double [] MT = new double[2];
        MT[0]=(double) values[ALL_METRICS_HAS_THRESHOLD];
        if(MT[0]<0) {
            MT[0]=0;
        }
        MT[1]=(double) values[CHILD_ALL_METRICS_HAS_THRESHOLD];
        if ( MT[1]<0) {
            MT[1]=0;
        }
        if(MT[1]==0) {
            // One level makes getwBar return only a single weight and skips the child score below.
            numHeirarchies=1;
        }

        double totalMetrics = MT[0] + MT[1];
        double parentRatio = (double) 1.0;
        double childRatio = (double) 1.0;
        // The noise adjustment runs only with enough metrics, maxNoise set (Double.compare treats
        // NaN as equal to NaN, so this is a not-NaN test) and either noise value at or above the
        // anomaly threshold.
        if((totalMetrics >= conf.getNoiseMetricThreshold()) &&
                (Double.compare(Double.NaN, maxNoise) != 0) &&
                ((noise >= conf.getNoiseAnomalyThreshold()) ||
                        (maxNoise >= conf.getNoiseAnomalyThreshold())))
        {
            // Modify the HA health inputs to counteract the damping effect of any amount of uninteresting (noise) metrics.

            double usedMaxNoise;

            if (isTestCase) {
                usedMaxNoise = noise * (2.0);
            }
            else {
                usedMaxNoise = noise * conf.getNoiseHealthMultiple();
            }

            // usedMaxNoise is the larger of maxNoise and the scaled noise, capped at the total
            // metric count.
            usedMaxNoise = Math.min(totalMetrics, Math.max(maxNoise, usedMaxNoise));

            if(totalMetrics>=0) {
                // The ratios stay 1 when this block is skipped; they are also used in the
                // medianNoise subtraction below.
                parentRatio = MT[0] / totalMetrics;
                childRatio = MT[1] / totalMetrics;
                // Each level's count shrinks to its share of usedMaxNoise but never below its
                // active alarm count. E.g. MT [800, 200], noise 50 times 2 and maxNoise 80 give
                // usedMaxNoise 100 and ratios 0.8 and 0.2; with 10 parent and 5 child alarms MT
                // becomes [80, 20].
                MT[0] = Math.min(MT[0], Math.max(usedMaxNoise * parentRatio, values[ACTIVE_ALARMS]));
                if (numHeirarchies > 1) {
                    MT[1] = Math.min(MT[1], Math.max(usedMaxNoise * childRatio, values[CHILD_ACTIVE_ALARMS]));
                }

                if (isTestCase) {
                    System.out.print("usedMaxNoise="+ usedMaxNoise  );
                    System.out.print(", maxNoise="+maxNoise);
                    System.out.print(", medianNoise="+medianNoise);
                    System.out.println(", noise="+ noise);
                    System.out.print("parentRatio="+ parentRatio);
                    System.out.print(", childRatio="+childRatio);
                    System.out.print(", MT[0]="+ MT[0]);
                    System.out.println(", MT[1]="+ MT[1]);
                }

            }
        }

        double[] wBar = getwBar(numHeirarchies, MT, isTestCase);

        // HA Model Constant Parameters
        double ak = 0.30;  double delta=0.95;  double ad=0.75;
        if(isTestCase) {
            System.out.print("delta="+delta);
            System.out.print(", ak="+ak);
            System.out.println(", ad="+ad);
        }

        double fKT,fDT,fAT,fKD,fKA;
        double gSelf,gChild = 0;
        double selffinal = 0;
        double childfinal = 0;

        // Usage is :(fKT,fDT,fAT,fKD,fKA, delta,ad,ak)
        fKT = MT[0]!=0 ?  ki_metrics / MT[0] :  0; 		// ki_metrics = values[KI_METRICS_HAS_THRESHOLD];
        // fDT is the fraction of counted parent metrics with active alarms; when medianNoise is
        // set it is reduced by the parent's share of medianNoise, otherwise it goes through
        // scaleFDT.
        fDT = MT[0]!=0 ?  values[ACTIVE_ALARMS] / MT[0] :  0;
        if((fDT > 0) && (Double.compare(Double.NaN, medianNoise) != 0)) {
            // E.g. 10 active alarms, medianNoise 5, parentRatio 0.8 and MT[0] 80 give (10 - 4)/80
            // = 0.075; more noise than alarms clamps to 0.
            fDT = Math.max(0.0, (values[ACTIVE_ALARMS] - (medianNoise * parentRatio))/MT[0]);
            if (isTestCase) {
                System.out.println("  fDT =" + fDT);
            }
        } else {
            if(isTestCase) {
                System.out.println("Parent:");
                System.out.println("  fDT (before scale)=" + fDT);
            }
            // scaleFDT maps 0 to 0, so with no alarms the value is unchanged.
            fDT = scaleFDT(fDT);
        }
        // fKD is the fraction of KI metrics with active KI alarms; fKA takes the same value, so
        // gfunc's two KI weights act as one combined weight k.
        fKD = ki_metrics!=0 ? active_ki_alarms / ki_metrics : 0;
        fAT = 0.0; /*not calculated*/
        fKA = fKD;
        // Argument order follows gfunc's parameters: delta, then aD, then aK.
        gSelf=gfunc(fKT,fDT,fAT,fKD,fKA, delta,ad,ak);  // delta, aD, aK

        // Child Margin calculation is exactly the same pattern
        if(MT[1]!=0) {
            fKT = MT[1]!=0 ?  child_ki_metrics / MT[1] :  0; 		// child_ki_metrics = values[CHILD_KI_METRICS_HAS_THRESHOLD];
            fDT = MT[1]!=0 ?  values[CHILD_ACTIVE_ALARMS] / MT[1] :  0;
            if((fDT > 0) && (Double.compare(Double.NaN, medianNoise) != 0)) {
                fDT = Math.max(0.0, (values[CHILD_ACTIVE_ALARMS] - (medianNoise * childRatio))/MT[1]);
                if (isTestCase) {
                    System.out.println("  fDT =" + fDT);
                }
            } else {
                if(isTestCase) {
                    System.out.println("Child:");
                    System.out.println("  fDT (before scale)=" + fDT);
                }
                fDT = scaleFDT(fDT);
            }
            fKD = child_ki_metrics!=0 ? child_active_ki_alarms / child_ki_metrics : 0;
            fAT = 0.0; /*not calculated*/
            fKA = fKD;
            gChild=gfunc(fKT,fDT,fAT,fKD,fKA, delta,ad,ak);
            // wBar[0] weights the child score and wBar[1] the parent score here, so with wBar
            // about [0.75, 0.25] the child score counts three times as much.
            childfinal = wBar[0] * gChild;
            selffinal = wBar[1] * gSelf;
        } else {
            // With one level wBar[0] is 1.
            selffinal = wBar[0] * gSelf;    // == gSelf
        }

        // Add together contributions to health from self, and children.
        double inversehealth=selffinal+childfinal;
        // These overrides replace the weighted sum: with no parent metrics only the child score
        // counts, and with no child metrics only the parent score. If both are 0 the second test
        // wins, and gSelf is 0 then (fKT and fDT are 0), so health is 100.
        if (MT[0]==0) {
            inversehealth=gChild;
        }
        if (MT[1]==0) {
            inversehealth=gSelf;
        }
        // Clamping keeps the health in 0 to 100 before the floor of 1 below.
        if (inversehealth<0) {
            inversehealth=0;
        }
        if (inversehealth>1) {
            inversehealth=1;
        }
        if(isTestCase) {
            System.out.print("inv health (P, C, final) =" +  selffinal);
            System.out.print(", "+  childfinal);
            System.out.println(", "+ inversehealth);
        }

        // Round to nearest percent; health is at least 1.
        double health = Math.round(100.0*(1.0-inversehealth));
        // E.g. inversehealth 0.237 gives round(76.3) = 76; 1.0 gives 0, raised to 1, so a
        // calculated health never equals the 0 that setHealthDown writes or the -1 of an unknown
        // state.
        if(health < 1) {
            health=1;
        }

        return health;
    }

    /**
     * Takes the smaller of two tanh curves, each 0 at x = 0; the pink one, offset 0.3, is lower
     * for small x and the yellow one, offset 0.05, for larger x. E.g. x 0.1 gives about 0.100, x
     * 0.5 about 0.856, and the result levels off near 0.871 as x grows.
     */
    private double scaleFDT(double x) {
        double pinkOffset=0.3;
        double pinkScale=.7;
        double pinkSteepness=5;

        double yellowOffset=0.05;
        double yellowScale=.7;
        double yellowSteepness=5;

        double pink = returnscale(x, pinkOffset, pinkScale, pinkSteepness);
        double yellow = returnscale(x, yellowOffset, yellowScale, yellowSteepness);
        return Math.min(pink, yellow);
    }

    private double returnscale(double x, double offset,	double scale, double steepness) {
        // Adding tanh(steepness*offset) shifts the curve through 0 at x = 0; for large x it
        // approaches scale*(1 + tanh(steepness*offset)).
        return scale * (Math.tanh( steepness*(x-offset) ) + Math.tanh(steepness*offset));
    }

    public synchronized double getHealth() {
        return values[HEALTH];
    }

    public synchronized double getAvailability() {
        return values[AVAILABILITY];
    }

    public synchronized double getChangeIndex() {
        return values[CHANGE_INDEX];
    }

    public synchronized void setChangeIndex(double changeIndex) {
        values[CHANGE_INDEX] = changeIndex;
    }

    public synchronized void setHealth(double health) {
        values[HEALTH] = health;
    }

    /**
     * Health and change index 0 mark the resource down; calculateHealth never produces 0 because
     * it raises results to at least 1.
     */
    public synchronized void setHealthDown() {
        values[HEALTH] = 0.0;
        values[CHANGE_INDEX] = 0.0;
    }

    /**
     * The same -1 values a fresh instance starts with.
     */
    public synchronized void setHealthUnknown() {
        values[HEALTH] = -1.0;
        values[CHANGE_INDEX] = -1.0;
    }

    /**
     * Initializes the attribute key IDs for health attributes.
     */
    public static void initializeAttributeKeyIds() {
        // Each slot's key id is looked up by its system attribute name; the constructor reads this
        // table, so this must run first.
        ATTRIBUTE_KEY_IDS[HEALTH] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.HEALTH.getKey());
        ATTRIBUTE_KEY_IDS[ALL_METRICS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.ALL_METRICS.getKey());
        ATTRIBUTE_KEY_IDS[KI_METRICS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.KI_METRICS.getKey());
        ATTRIBUTE_KEY_IDS[ACTIVE_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.ACTIVE_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[NEW_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.NEW_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[ACTIVE_KI_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.ACTIVE_KI_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[NEW_KI_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.NEW_KI_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[CHILD_ALL_METRICS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_ALL_METRICS.getKey());
        ATTRIBUTE_KEY_IDS[CHILD_KI_METRICS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_KI_METRICS.getKey());
        ATTRIBUTE_KEY_IDS[CHILD_ACTIVE_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_ACTIVE_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[CHILD_NEW_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_NEW_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[CHILD_ACTIVE_KI_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_ACTIVE_KI_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[CHILD_NEW_KI_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHILD_NEW_KI_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[TOTAL_ALARMS] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.TOTAL_ALARMS.getKey());
        ATTRIBUTE_KEY_IDS[AVAILABILITY] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.AVAILABILITY.getKey());
        ATTRIBUTE_KEY_IDS[CHANGE_INDEX] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.CHANGE_INDEX.getKey());
        ATTRIBUTE_KEY_IDS[ALERT_COUNT_CRITICAL] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.ALERT_COUNT_CRITICAL.getKey());
        ATTRIBUTE_KEY_IDS[ALERT_COUNT_IMMEDIATE] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.ALERT_COUNT_IMMEDIATE.getKey());
        ATTRIBUTE_KEY_IDS[ALERT_COUNT_WARNING] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.ALERT_COUNT_WARNING.getKey());
        ATTRIBUTE_KEY_IDS[ALERT_COUNT_INFO] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.ALERT_COUNT_INFO.getKey());
        ATTRIBUTE_KEY_IDS[TOTAL_ALERT_COUNT] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.TOTAL_ALERT_COUNT.getKey());
        ATTRIBUTE_KEY_IDS[SELF_ALERT_COUNT] = AnalyticsEngine.getAttributeKeyIdByName(CommonConstants.SystemAttributeEnum.SELF_ALERT_COUNT.getKey());

        // The four has-threshold slots get key id 0 instead of a lookup, so they count as
        // monitored only if the caller's set holds 0.
        ATTRIBUTE_KEY_IDS[ALL_METRICS_HAS_THRESHOLD] = 0;
        ATTRIBUTE_KEY_IDS[KI_METRICS_HAS_THRESHOLD] = 0;
        ATTRIBUTE_KEY_IDS[CHILD_ALL_METRICS_HAS_THRESHOLD] = 0;
        ATTRIBUTE_KEY_IDS[CHILD_KI_METRICS_HAS_THRESHOLD] = 0;
    }


    /**
     * NaN means not set: while maxNoise is NaN the noise adjustment in calculateHealth is skipped,
     * and while medianNoise is NaN fDT goes through scaleFDT instead of the median subtraction.
     */
    private double noise = Double.NaN;
    private double maxNoise = Double.NaN;
    private double medianNoise = Double.NaN;

    public double getNoise() {
        return noise;
    }

    public void setNoise(double noise) {
        this.noise = noise;
    }

    public double getMaxNoise() {
        return maxNoise;
    }

    public void setMaxNoise(double maxNoise) {
        this.maxNoise = maxNoise;
    }

    public double getMedianNoise() {
        return medianNoise;
    }

    public void setMedianNoise(double medianNoise) {
        this.medianNoise = medianNoise;
    }
}
