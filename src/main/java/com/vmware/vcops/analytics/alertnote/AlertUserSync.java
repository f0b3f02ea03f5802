/*
 * Keeps the alert-note user-name table in step with the authorization server's users in two ways.
 * `initialize` registers an `AvailableUserChangeListener` with global persistence to catch
 * single-user changes. It also schedules `NameSyncTask`, which copies the id and name of every
 * available user into the name data service in one batch. The singleton is built when the class
 * loads, and each call to `initialize` registers one more listener and schedules one more task.
 */
package com.vmware.vcops.analytics.alertnote;

import com.vmware.statsplatform.persistence.SpringService;
import com.vmware.statsplatform.persistence.alertnote.AlertNoteUserData;
import com.vmware.statsplatform.persistence.global.IGlobalPersistence;
import com.vmware.statsplatform.persistence.impl.AlarmDBNameSqlDataService;
import com.vmware.vcops.auth.bean.User;
import com.vmware.vcops.auth.server.AuthorizationServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertUserSync {

    static Logger logger = LoggerFactory.getLogger(AlertUserSync.class);
    /**
     * Created eagerly when the class loads, so `getInstance` never returns null and needs no
     * locking.
     */
    private static AlertUserSync instance = new AlertUserSync();

    public static AlertUserSync getInstance() {
        return instance;
    }

    public void initialize() {
        IGlobalPersistence persistence = SpringService.getInstance().getBean("globalPersistence", IGlobalPersistence.class);
        persistence.registerNotificationListener(new AvailableUserChangeListener());

        //add a scheduled polling
        ScheduledExecutorService scheduler = SpringService.getInstance().getBean("alarmDBNameSyncExecutorService", ScheduledExecutorService.class);
        // The initial delay of 0 makes the first full sync start at once, and later runs start
        // every 101 minutes. With fixed-rate scheduling, a run that overruns delays the next run
        // instead of overlapping it.
        scheduler.scheduleAtFixedRate(new NameSyncTask(), 0, 101, TimeUnit.MINUTES);
    }

    public static class NameSyncTask implements Runnable {

        /**
         * Looked up once when the task is constructed, so `initialize` must run after the Spring
         * context can supply this bean.
         */
        private AlarmDBNameSqlDataService nameService = SpringService.getInstance().getBean("alarmDBNameDataService", AlarmDBNameSqlDataService.class);

        @Override
        public void run() {

            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("update user table");
                }

                List<User> users = AuthorizationServer.getUserAuthenticationServer().getAllAvailableUsers(true);

                // A null or empty user list skips the batch, so the table is left as it was; rows
                // for users who are gone are not removed here.
                if (users != null && !users.isEmpty()) {
                    List<AlertNoteUserData> userDatas = new ArrayList<AlertNoteUserData>(users.size());
                    for (User user : users) {
                        userDatas.add(new AlertNoteUserData(user.getUserId(), user.getUserName()));
                    }
                    nameService.batchUsers(userDatas);
                }


            } catch (Exception e) {
                // Catching every `Exception` matters because a periodic task that throws would
                // have all its later runs cancelled by the scheduler.
                logger.error("Exception while retrieving all available users from database: " + e, e);

            }
        }
    }
}
