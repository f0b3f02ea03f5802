/*
 * Handles key-value store change notifications for keys beginning with "User-". For each ADDED
 * entry it takes the user UUID from the key suffix and fetches that user from the authorization
 * server. It then queues the name update on the update executor. DELETED entries and any other
 * change types do nothing, and the listener declines delete-all notifications.
 */
package com.vmware.vcops.analytics.alertnote;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.global.IGlobalPersistenceLisenter;
import com.vmware.statsplatform.persistence.impl.AlarmDBNameSqlDataService;
import com.vmware.vcops.auth.bean.User;
import com.vmware.vcops.auth.server.AuthorizationServer;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

public class AvailableUserChangeListener implements IGlobalPersistenceLisenter {

	private static final Logger logger = Logger.getLogger(AvailableUserChangeListener.class);
	private ExecutorService executors = SpringService.getInstance().getBean("alarmDBNameUpdateExecutorService", ExecutorService.class);
	private AlarmDBNameSqlDataService nameService;

	public AvailableUserChangeListener() {
		nameService = SpringService.getInstance().getBean("alarmDBNameDataService", AlarmDBNameSqlDataService.class);
	}

	@Override
	public void change(Map<String, ChangeType> keys) {
		if (keys == null || keys.isEmpty()) {
			logger.info("null or empty change events from KV store");
			return;
		}

		for (Map.Entry<String, ChangeType> entry : keys.entrySet()) {
			final ChangeType value = entry.getValue();
			if (value == ChangeType.ADDED) {
				try {
					final String key = entry.getKey();
					// Strips the prefix, so "User-123e4567-e89b-12d3-a456-426614174000" yields
					// "123e4567-e89b-12d3-a456-426614174000". A suffix that is not a UUID makes
					// `fromString` throw, and the catch below skips only that entry.
					final String userIdStr = key.substring("User-".length());
					UUID userId = UUID.fromString(userIdStr);
					Map<UUID, User> userMap = AuthorizationServer.getUserAuthenticationServer().getUsersDetails(Collections.singleton(userId));
					// If the server has no details for this id, the entry is skipped without any
					// update.
					if (userMap != null && userMap.get(userId) != null) {
						User user = userMap.get(userId);
						final String userName = user.getUserName();
						executors.execute(new Runnable() {
							@Override
							public void run() {
								// Passes the raw key suffix rather than `userId.toString()`, so
								// the stored id is exactly the text from the key.
								nameService.updateUserName(userIdStr, userName);
							}
						});
					}

				} catch (Exception e) {
					// The catch sits inside the loop, so one failing key is logged and the
					// remaining entries are still processed.
					logger.error("Exception while retrieving user info from database: " + e, e);
				}
			} else if (value == ChangeType.DELETED) {
			}
		}
	}

	@Override
	public String getFilter() {
		// Must agree with the "User-" prefix that `change` strips before parsing the UUID.
		return "^User-.*?";
	}

	@Override
	public boolean sendMeDeleteAll() {
		return false;
	}

	@Override
	public String getName() {
		return "AvailableUserChangeListener";
	}
}
