/*
 * The Builder collects an activity's name, executor class and start phase, and build checks that
 * all three are set before the private constructor copies them into a definition that cannot
 * change. Phases are looked up by id, so a runner can follow the id each phase returns to the next
 * phase; setStartPhase is the only builder method that puts a phase into the map.
 */
package com.vmware.statsplatform.activity.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A kind of activity: its name, the class whose executor runs it and its phases, from the start
 * phase on.
 */
public class ActivityDefinition {

    private final String activityName;
    private final String activityClass;
    private final ActivityPhase startPhase;
    private final Map<String, ActivityPhase> phases;

    private ActivityDefinition(Builder builder) {
        this.activityName = builder.activityName;
        this.activityClass = builder.activityClass;
        this.startPhase = builder.startPhase;
        // The copy keeps later calls on the same builder from changing a definition already built.
        this.phases = Collections.unmodifiableMap(new LinkedHashMap<String, ActivityPhase>(builder.phases));
    }

    public String getActivityName() {
        return activityName;
    }

    public String getActivityClass() {
        return activityClass;
    }

    public ActivityPhase getStartPhase() {
        return startPhase;
    }

    /** The phase with the id, or null. */
    public ActivityPhase getPhase(String id) {
        return phases.get(id);
    }

    public static class Builder {
        private String activityName;
        private String activityClass;
        private ActivityPhase startPhase;
        private final Map<String, ActivityPhase> phases = new LinkedHashMap<String, ActivityPhase>();

        public Builder setActivityName(String activityName) {
            this.activityName = activityName;
            return this;
        }

        public Builder setActivityClass(String activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public Builder setStartPhase(ActivityPhase startPhase) {
            this.startPhase = startPhase;
            // The start phase is stored under its own id, so getPhase finds it when a later phase
            // names it as next; a null start phase fails here with a NullPointerException, before
            // the check in build.
            phases.put(startPhase.getId(), startPhase);
            return this;
        }

        public ActivityDefinition build() {
            // A builder with, for example, only setStartPhase called throws here instead of
            // building a definition with a null name.
            if (activityName == null || activityClass == null || startPhase == null) {
                throw new IllegalStateException("An activity needs a name, a class and a start phase");
            }
            return new ActivityDefinition(this);
        }
    }
}
