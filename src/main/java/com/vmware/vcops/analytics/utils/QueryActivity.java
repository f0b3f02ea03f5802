/*
 * Diagnostic subcommand that prints the state of the activity queues. It fetches the activity and
 * queue data services from Spring and lists every queue. It records how many activities each
 * non-empty queue holds. For the queue whose entity id is AlertSymptomAssignmentCache, it also
 * prints each activity and the change events stored in its arguments. The map of per-queue counts
 * is printed last.
 */
package com.vmware.vcops.analytics.utils;

import com.beust.jcommander.Parameters;
import com.vmware.statsplatform.activity.persistence.v2.ActivityDataService;
import com.vmware.statsplatform.activity.persistence.v2.ActivityKey;
import com.vmware.statsplatform.activity.persistence.v2.QueueDataService;
import com.vmware.statsplatform.activity.persistence.v2.QueueId;
import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.vcops.analytics.alertdef.AlertDefinitionChange;
import com.vmware.vcops.analytics.alertdef.ChangeEvent;
import com.vmware.vcops.analytics.alertdef.PolicyAssignmentChange;
import com.vmware.vcops.analytics.alertdef.PolicyChange;
import com.vmware.vcops.analytics.alertdef.ResourceChange;
import com.vmware.vcops.analytics.alertdef.ResourceRelationshipChange;
import com.vmware.vcops.analytics.alertdef.SymptomDefinitionChange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Prints the activity count of every queue and the details of the
 * activities queued for the alert symptom assignment cache
 */

@Parameters(commandDescription = "Gets the activities")
public class QueryActivity implements IToolCommand {

	private static final String NAME = "QueryActivity";
	/**
	 * Queue entity id whose activities are printed in detail.
	 */
	private static final String ALERT_SYMPTOM_ACTIVITY_ENTITY_ID = "AlertSymptomAssignmentCache";
	
	@Override
	public String getName() {
		return NAME;
	}

	@SuppressWarnings({ "unchecked", "rawtypes", "unused" })
	@Override
	public void run() {

		
		ActivityDataService activityDS = (ActivityDataService) SpringService.getInstance().getBean("activityDataService", ActivityDataService.class);
		QueueDataService queueDS = (QueueDataService) SpringService.getInstance().getBean("activityQueueDataService", QueueDataService.class);
		
		// Not reset per queue, so it numbers activities across every matching queue and the
		// printed total is cumulative.
		int num_act = 0;
		HashMap<QueueId, Integer> queueMap = new HashMap<QueueId, Integer>();
		
		Collection<QueueId> queueIds = queueDS.getAll();
		System.out.println("Number of queues: " + queueIds.size());

		for (QueueId qid : queueIds) {
			// Null queue ids are skipped.
			if (qid == null) {
				continue;
			}
			
			// Integer.MAX_VALUE as the limit asks for every activity in the queue.
			List<ActivityKey> activities = activityDS.queryByQueue(qid, Integer.MAX_VALUE);
			// Only non-empty queues are printed and recorded in queueMap.
			if (activities.size() != 0 ){
				System.out.println("\t ActivityClass: " + qid.activityClass + "   Entity: " + qid.entityId );
				queueMap.put(qid, activities.size());
			}
			
			// The header and total print for the alert queue even when it has no activities, in
			// which case the total stays at its running value.
			if (ALERT_SYMPTOM_ACTIVITY_ENTITY_ID.equals(qid.entityId)){
				System.out.println("*** Printing activities by the Alert Assigment cache ***");

				for (ActivityKey activity : activities) {
					num_act = num_act + 1;
					System.out.println("\t\t Activity-"+num_act+ ") Activity uuid: " + activity.id + "   Timestamp: " + activity.timestamp );
					
					// Each argument value is treated as a list of ChangeEvent.
					Map<String, Serializable> readArgs = activityDS.getArguments(activity.getId());
					for (Map.Entry<String, Serializable> entries : readArgs.entrySet()){
						ArrayList<ChangeEvent> changes = (ArrayList<ChangeEvent>) entries.getValue();
						for (ChangeEvent event : changes){
							// Each line starts with the event's class. The known change types add
							// their ids, and ResourceChange adds its resource id and add flag. Any
							// other type prints the class alone.
							StringBuffer str = new StringBuffer();
							str.append("\t\t\t Change Arg:" + event.getClass());
							if (event instanceof AlertDefinitionChange){
								str.append( " - size:"+ ((AlertDefinitionChange) event).getAlertDefIds().size() + " --- " + ((AlertDefinitionChange) event).getAlertDefIds());
							}
							else if (event instanceof PolicyAssignmentChange){
								str.append(" - size:"+ ((PolicyAssignmentChange) event).getResourceIds().size() +  " --- " + ((PolicyAssignmentChange) event).getResourceIds());
							}
							else if (event instanceof PolicyChange){
								str.append( " - size:"+ ((PolicyChange) event).getPolicyIds().size() +  " --- " + ((PolicyChange) event).getPolicyIds()) ;				
							}
							else if (event instanceof ResourceChange){
								str.append(" - " +  ((ResourceChange) event).getResourceId() + " --- " + ((ResourceChange) event).isAdd());
							}
							else if (event instanceof ResourceRelationshipChange){
								str.append(" - " +  ((ResourceRelationshipChange) event).getParentId()
										+" : children size:"+ ((ResourceRelationshipChange) event).getChildIds().size() 
										+ " --- " + ((ResourceRelationshipChange) event).getChildIds());
							}
							else if (event instanceof SymptomDefinitionChange){
								str.append(" - size:"+((SymptomDefinitionChange)event).getSympDefIds().size()
										+ " --- "+((SymptomDefinitionChange)event).getSympDefIds());
							}
							System.out.println(str.toString());
						}
					}
				}
				System.out.println("*** Number of activities by the Alert Assigment cache ***"+num_act);
			}
		}
		// Relies on HashMap.toString, so the queue order is unspecified and each key prints
		// through QueueId's own toString.
		System.out.println("Queues and the count of activity in each : \n "+queueMap.toString());
	}

}
