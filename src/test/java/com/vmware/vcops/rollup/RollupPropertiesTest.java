/*
 * getFsdbAccessorSettings reads both free-space properties from a Properties object, and the test
 * checks that 15 and 500 reach the matching accessor settings fields unchanged.
 */
package com.vmware.vcops.rollup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvarex.alive.FSDB.FSDBAccessor;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The rollup FSDB settings that an update hands to its accessor. */
class RollupPropertiesTest {

    @Test
    void bothDriveFreeSpaceLimitsReachTheAccessor() {
        Properties properties = new Properties();
        properties.setProperty("minFSDBDriveFreeSpacePercentage", "15");
        properties.setProperty("minFSDBDriveFreeSpace", "500");
        FSDBAccessor.FSDBAccessorSettings settings = RollupProperties.getFsdbAccessorSettings(properties);
        assertEquals(15, settings.minFsdbDriveFreeSpacePercentage);
        assertEquals(500, settings.minFsdbDriveFreeSpace);
    }
}
