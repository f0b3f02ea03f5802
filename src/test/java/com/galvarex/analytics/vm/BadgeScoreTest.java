package com.galvarex.analytics.vm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvarex.alive.common.util.CommonUtils;
import com.galvarex.analytics.AnalyticsConfiguration;
import com.galvarex.analytics.AnalyticsTimer;
import com.galvarex.analytics.dataobject.CapacityResult;
import com.vmware.vcops.alerts.badges.Badge;
import com.vmware.vcops.alerts.badges.BadgeThresholdSettings;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The capacity risk score of a resource's breach forecasts, the workload level that turns a badge from green, and the
 * state that a badge score is held in.
 */
class BadgeScoreTest {

    private static final long NOW = 1_600_000_000_000L;
    private static final long DAY = 86400000L;

    @BeforeEach
    void pinClock() {
        AnalyticsTimer.setCurrentTimeInMillis(NOW);
    }

    @AfterEach
    void releaseClock() {
        AnalyticsTimer.setCurrentTimeInMillis(0);
    }

    private static CapacityResult breachIn(int days, int weight, int procurementDays) {
        return new CapacityResult(1, 1, NOW + days * DAY + DAY / 2, weight, procurementDays);
    }

    @Test
    void capacityRiskScore() {
        AnalyticsConfiguration config = new AnalyticsConfiguration();
        // nothing breaches within a year: no risk taken into account
        assertEquals(100, CapacityRiskScore.getCapacityRiskScore(Collections.<CapacityResult>emptyList(), config));
        assertEquals(100, CapacityRiskScore.getCapacityRiskScore(Arrays.asList(breachIn(360, 1, 10)), config));
        // sensitivity 0.95: 100 * (1 - e^(-0.017 * 30))
        assertEquals(40, CapacityRiskScore.getCapacityRiskScore(Arrays.asList(breachIn(30, 1, 0)), config));
        // procurement time comes off the days left
        assertEquals(29, CapacityRiskScore.getCapacityRiskScore(Arrays.asList(breachIn(30, 1, 10)), config));
        // weights 1 : 1.5 : 2.25 average the days: 100 (weight 1) and 200 (weight 3) give 169
        assertEquals(94, CapacityRiskScore.getCapacityRiskScore(Arrays.asList(breachIn(200, 3, 0), breachIn(100, 1, 0)), config));
        // the soonest breach alone weighs over 75, so the later one is left out
        assertEquals(16, CapacityRiskScore.getCapacityRiskScore(Arrays.asList(breachIn(40, 3, 0), breachIn(10, 1, 0)), config));

        // a sensitivity outside [0, 1] falls back to 0.95; 0 decays fastest
        config.setCapacitySensitivity(2);
        assertEquals(40, CapacityRiskScore.getCapacityRiskScore(Arrays.asList(breachIn(30, 1, 0)), config));
        config.setCapacitySensitivity(0);
        assertEquals(99, CapacityRiskScore.getCapacityRiskScore(Arrays.asList(breachIn(30, 1, 0)), config));
        assertThrows(IllegalArgumentException.class, () -> CapacityRiskScore.getCapacityRiskScore(null, config));
    }

    @Test
    void nonGreenWorkloadThresholdIsTheFirstEnabledLevel() {
        BadgeThresholdSettings settings = new BadgeThresholdSettings();
        assertNull(BadgeUtils.getNonGreenWorkloadThreshold(null));
        assertNull(BadgeUtils.getNonGreenWorkloadThreshold(settings));
        settings.setValuesOfBadge(Badge.WORKLOAD, 80, false, 90, false, 100, false);
        assertEquals(80.0, BadgeUtils.getNonGreenWorkloadThreshold(settings));
        settings.setValuesOfBadge(Badge.WORKLOAD, 80, true, 90, true, 100, false);
        assertEquals(100.0, BadgeUtils.getNonGreenWorkloadThreshold(settings));
        settings.setValuesOfBadge(Badge.WORKLOAD, 80, true, 90, true, 100, true);
        assertEquals(Double.MAX_VALUE, BadgeUtils.getNonGreenWorkloadThreshold(settings));
    }

    @Test
    void scoreOnABadgeThresholdTakesTheWorseState() {
        // the thresholds a new node seeds (badge-symptoms.properties); efficiency is scored as health is
        BadgeThresholdSettings settings = new BadgeThresholdSettings();
        settings.setValuesOfBadge(Badge.HEALTH, 75, false, 50, false, 25, false);
        settings.setValuesOfBadge(Badge.RISK, 25, false, 50, false, 75, false);
        // the criticality 1..4 that the badge caches hold is the state's ordinal (NORMAL..CRITICAL)
        for (int score = 0; score <= 100; score++) {
            assertEquals(settings.getBadgeState(Badge.HEALTH, score).ordinal(), CommonUtils.convertScoreToCriticality(score, false), "health " + score);
            assertEquals(settings.getBadgeState(Badge.RISK, score).ordinal(), CommonUtils.convertScoreToCriticality(score, true), "risk " + score);
        }
    }
}
