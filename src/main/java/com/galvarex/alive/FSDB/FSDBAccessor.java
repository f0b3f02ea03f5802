/*
 * Java front end to native code from the AliveJNI library; every data operation here is a native
 * method taking resource or metric ids, time ranges or file names and returning this package's
 * result types. The Java side itself only keeps the tuning fields. A constructor copies the
 * non-null entries of an FSDBAccessorSettings object over the field defaults without any native
 * call. updateSettings(settings) later merges another settings object the same way and calls the
 * native no-argument updateSettings only if something changed, and getSettings exports the fields
 * as a fresh settings object.
 */
package com.galvarex.alive.FSDB;

import com.vmware.vcops.fsdb.DataChunkReceiver;

import org.apache.log4j.Logger;

public class FSDBAccessor {

    public static final Logger logger = Logger.getLogger(FSDBAccessor.class);


    /**
     * Value growFileBy keeps when no settings object supplies one.
     */
    public static final int GROW_FILE_BY_DEFAULT = 1;

    /**
     * Defaults: monthlyMode true, growFileBy 1 and every other tuning number 0 until a settings
     * object overrides it. The fields are protected, so subclasses and this package can read them
     * directly.
     */
    protected boolean monthlyMode = true;
    protected int growFileBy = GROW_FILE_BY_DEFAULT;
    protected int fsdbCacheFileSize = 0;
    protected int fsdbCacheCycleCount = 0;
    protected int activeMetricsTimeCoverage = 0;
    protected int activeResourceTimeCoverage = 0;
    protected int cacheThreadCount = 0;
    protected int maxDataBlockCount = 0;
    protected int minFsdbDriveFreeSpacePercentage = 0;
    protected int minFsdbDriveFreeSpace = 0;

    private int instanceId = -1;

    static{
        // Runs once when the class initializes. If the library cannot be found, loadLibrary throws
        // UnsatisfiedLinkError, the class fails to initialize and no accessor can be built.
        System.loadLibrary("AliveJNI");
    }

    /**
     * Boxed fields so that null can mean "not given"; each one maps to the accessor field of the
     * same name, and a fresh instance has every field null.
     */
    public static class FSDBAccessorSettings {
        public Boolean monthlyMode;
        public Integer minFsdbDriveFreeSpacePercentage;
        public Integer minFsdbDriveFreeSpace;
        public Integer growFileBy;
        public Integer fsdbCacheFileSize;
        public Integer fsdbCacheCycleCount;
        public Integer activeMetricsTimeCoverage;
        public Integer activeResourceTimeCoverage;
        public Integer cacheThreadCount;
        public Integer maxDataBlockCount;
    }

    public FSDBAccessor() {
        // An all-null settings object leaves every default in place.
        this( new FSDBAccessorSettings() );
    }

    /**
     * settings itself must be non-null. Each null check also prevents unboxing a null Boolean or
     * Integer into a primitive field, which would throw NullPointerException.
     */
    public FSDBAccessor(FSDBAccessorSettings settings) {
        // Only settings that are given override the defaults
        if( settings.monthlyMode != null )                      this.monthlyMode = settings.monthlyMode;
        if( settings.growFileBy != null )                       this.growFileBy = settings.growFileBy;
        if( settings.fsdbCacheFileSize != null )                this.fsdbCacheFileSize = settings.fsdbCacheFileSize;
        if( settings.fsdbCacheCycleCount != null )              this.fsdbCacheCycleCount = settings.fsdbCacheCycleCount;
        if( settings.activeMetricsTimeCoverage != null )        this.activeMetricsTimeCoverage = settings.activeMetricsTimeCoverage;
        if( settings.activeResourceTimeCoverage != null )       this.activeResourceTimeCoverage = settings.activeResourceTimeCoverage;
        if( settings.cacheThreadCount != null )                 this.cacheThreadCount = settings.cacheThreadCount;
        if( settings.maxDataBlockCount != null )                this.maxDataBlockCount = settings.maxDataBlockCount;
        if( settings.minFsdbDriveFreeSpacePercentage != null )  this.minFsdbDriveFreeSpacePercentage = settings.minFsdbDriveFreeSpacePercentage;
        if( settings.minFsdbDriveFreeSpace != null )            this.minFsdbDriveFreeSpace = settings.minFsdbDriveFreeSpace;
    }


    /* applies the given settings and pushes them to the native side when anything changed */
    public void updateSettings(FSDBAccessorSettings settings) throws FSDBException {
        // Records whether any field changed, so the native push happens at most once per call
        // however many fields differ.
        boolean modified = false;

        // The comparison unboxes the wrapper, so values are compared by value, not by reference.
        // Example: with growFileBy at 1, a settings value of 1 leaves modified false, while 4
        // stores 4 and sets it.
        if( settings.monthlyMode != null && this.monthlyMode != settings.monthlyMode ) {
            this.monthlyMode = settings.monthlyMode;
            modified = true;
        }

        if( settings.growFileBy != null && this.growFileBy != settings.growFileBy ) {
            this.growFileBy = settings.growFileBy;
            modified = true;
        }

        if( settings.fsdbCacheFileSize != null && this.fsdbCacheFileSize != settings.fsdbCacheFileSize) {
            this.fsdbCacheFileSize = settings.fsdbCacheFileSize;
            modified = true;
        }

        if( settings.fsdbCacheCycleCount != null && this.fsdbCacheCycleCount != settings.fsdbCacheCycleCount) {
            this.fsdbCacheCycleCount = settings.fsdbCacheCycleCount;
            modified = true;
        }

        if( settings.activeMetricsTimeCoverage != null && this.activeMetricsTimeCoverage != settings.activeMetricsTimeCoverage ) {
            this.activeMetricsTimeCoverage = settings.activeMetricsTimeCoverage;
            modified = true;
        }

        if( settings.activeResourceTimeCoverage != null && this.activeResourceTimeCoverage != settings.activeResourceTimeCoverage) {
            this.activeResourceTimeCoverage = settings.activeResourceTimeCoverage;
            modified = true;
        }

        if( settings.cacheThreadCount != null && this.cacheThreadCount != settings.cacheThreadCount) {
            this.cacheThreadCount = settings.cacheThreadCount;
            modified = true;
        }

        if( settings.maxDataBlockCount != null && this.maxDataBlockCount != settings.maxDataBlockCount) {
            this.maxDataBlockCount = settings.maxDataBlockCount;
            modified = true;
        }

        // Unlike the fields above, the two free-space fields have no equality check, so any
        // non-null value marks the settings modified and triggers the native push even when the
        // value is unchanged.
        if( settings.minFsdbDriveFreeSpacePercentage != null) {
            this.minFsdbDriveFreeSpacePercentage = settings.minFsdbDriveFreeSpacePercentage;
            modified = true;
        }
        if( settings.minFsdbDriveFreeSpace != null) {
            this.minFsdbDriveFreeSpace = settings.minFsdbDriveFreeSpace;
            modified = true;
        }

        // The push runs only after every field has been assigned. If it throws FSDBException, the
        // Java fields already hold the new values.
        if( modified ) updateSettings();
    }


    /** Returns a settings object filled from the current accessor fields */
    public FSDBAccessorSettings getSettings() {
        // The two free-space fields are not copied and stay null, so handing the result back to
        // updateSettings(settings) leaves them untouched. The object is a new copy, and editing it
        // changes nothing until it is passed to updateSettings.
        FSDBAccessorSettings settings = new FSDBAccessorSettings();
        settings.monthlyMode = this.monthlyMode;
        settings.growFileBy = this.growFileBy;
        settings.fsdbCacheFileSize = this.fsdbCacheFileSize;
        settings.fsdbCacheCycleCount = this.fsdbCacheCycleCount;
        settings.activeMetricsTimeCoverage = this.activeMetricsTimeCoverage;
        settings.activeResourceTimeCoverage = this.activeResourceTimeCoverage;
        settings.cacheThreadCount = this.cacheThreadCount;
        settings.maxDataBlockCount = this.maxDataBlockCount;
        return settings;
    }


    public native void setDirectories(String fsdbHome) throws FSDBException;

    public native void saveMetricData( long[] metricID, long[] timeStamp, double[] value) throws FSDBException;

    public native MetricDataReturn getMetricData( long metricID, long startTime, long endTime) throws FSDBException;

    public native MetricDataReturnMap getMetricDataForResource( long resourceId, long[] metricIds, long startTime, long endTime) throws FSDBException;

    public native MetricDataReturnMap getMetricDataForResourceWithoutCachedData( long resourceId, long[] metricIds, long startTime, long endTime) throws FSDBException;

    public native void getMetricDataByChunk( DataChunkReceiver dataChunkReceiver, long resourceId, long[] metricIds, long startTime, long endTime) throws FSDBException;

    public native AvailableTimeRangeReturn getAvailableTimerange( long metricID ) throws FSDBException;

    public native AvailableMetricsReturn getAvailableMetrics( long resourceId) throws FSDBException;

    public native AvailableMetricsReturn getAvailableMetricsForTimeRange( long resourceId, long startTime, long endTime) throws FSDBException;

    public native AttributeLastValueReturnMap getAttributeLastValues( int resourceId, int[] attrIds, long startTime, long endTime) throws FSDBException;

    public native int[] getCachedInactiveResources( long inactiveTime ) throws FSDBException;

    public native ActiveMetricsReturn getActiveMetrics( int[] resourceIds ) throws FSDBException;

    public native long[] getAvailableResources() throws FSDBException;

    public native byte[] getReplicationKeyForMetric( long metricId ) throws FSDBException;

    public native MetricDataReturn getMetricDataByReplicationKey( byte[] replicationKey ) throws FSDBException;

    public native void outputDebug( long resourceId, String filePath ) throws FSDBException;

    public native boolean dbcc( long resourceId, boolean force ) throws FSDBException;

    public native void freeFileSpace( long resourceId, long startTime, long endTime ) throws FSDBException;

    public native CheckInfoList checkAndRepairFile( long resourceId, long from, long to, boolean doRepair, boolean doCheck ) throws FSDBException;

    public native void defragmentCache() throws FSDBException;

    public native void flushCacheFiles() throws FSDBException;

    public native void flushCacheData( long resourceId ) throws FSDBException;

    public native void releaseResourceCache( int[] resourceIds ) throws FSDBException;

    public native void deleteFile( long resourceId, long startTime, long endTime) throws FSDBException;

    public native void rollupData( long targetResourceId, long targetTimeStamp, long sourceResourceId ) throws FSDBException;

    public native void convertRollupFile( FSDBAccessor targetFSDBAccessor, long targetId, long targetTimeStamp, long sourceResourceId ) throws FSDBException;

    public native void deleteResourceMetrics( int resourceId, int[] resourceIdsInput ) throws FSDBException;

    public native HddInfoList getHddInfo() throws FSDBException;

    public native FsdbFileList getFsdbFiles(long resourceId, long from, long to) throws FSDBException;

    public native byte[] getFileContent(long instanceId, String fileName) throws FSDBException;

    public native void saveFileContent(long instanceId, String fileName, long modTime, byte[] fileContent) throws FSDBException;

    /**
     * Called by updateSettings(settings) once a change has been recorded; it takes no arguments
     * and can also be called directly.
     */
    public native void updateSettings() throws FSDBException;

    public native void shutDown() throws FSDBException;

}
