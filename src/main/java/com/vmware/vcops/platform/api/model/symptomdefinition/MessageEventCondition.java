/*
 * A message-event condition whose text a policy can override. The constructor keeps a second copy
 * of the definition's text, and applyThreshold switches the live text between the policy's string
 * and that copy.
 */
package com.vmware.vcops.platform.api.model.symptomdefinition;

import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomStringThreshold;
import com.vmware.vcops.platform.api.model.policy.pkg.symptom.SymptomThreshold;

/**
 * A message event whose message contains (19), equals (20), matches (23) or does not match (24)
 * the given text, ignoring case for the first two.
 */
public class MessageEventCondition extends EventCondition {

    private static final long serialVersionUID = 1L;

    private String eventMsg;
    private final String definitionEventMsg;
    private final String localizedEventTypeSubType;

    public MessageEventCondition(int operator, int eventType, int eventSubType, String eventMsg,
            String localizedEventTypeSubType) {
        super(Constants.ConditionTypeEnum.CONDITION_MSG_EVENT, null, operator, eventType, eventSubType);
        this.eventMsg = eventMsg;
        // Kept unchanged so that a null setting can restore the definition's text after a policy
        // override.
        this.definitionEventMsg = eventMsg;
        this.localizedEventTypeSubType = localizedEventTypeSubType;
    }

    public String getEventMsg() {
        return eventMsg;
    }

    public String getLocalizedEventTypeSubType() {
        return localizedEventTypeSubType;
    }

    /**
     * Condition.applySetting records the setting only when this returns true. Any threshold that
     * is not a SymptomStringThreshold returns false, so the message and the recorded setting both
     * stay as they were.
     */
    @Override
    protected boolean applyThreshold(SymptomThreshold setting) {
        if (setting == null) {
            eventMsg = definitionEventMsg;
            return true;
        }
        if (setting instanceof SymptomStringThreshold) {
            eventMsg = ((SymptomStringThreshold) setting).getVal();
            return true;
        }
        return false;
    }
}
