/*
 * Records statistics events away from the caller's thread. insertEvent wraps an event in a job on
 * the local dispatcher. The job turns the event into a pojo and writes it through EventDAO, then
 * asks UploadPolicyEngine whether an upload job should start. PV, session, incremental and count
 * events always get a new row. Other events overwrite the value of an existing row that has the
 * same category, key and type.
 */
package com.xiaomi.mistatistic.sdk.controller;

import com.xiaomi.mistatistic.sdk.data.AbstractEvent;
import com.xiaomi.mistatistic.sdk.data.CustomCountEvent;
import com.xiaomi.mistatistic.sdk.data.CustomIncrementalEvent;
import com.xiaomi.mistatistic.sdk.data.PVEvent;
import com.xiaomi.mistatistic.sdk.data.SessionEvent;
import com.xiaomi.mistatistic.sdk.data.StatEventPojo;

public abstract class LocalEventRecorder {

    public static void insertEvent(AbstractEvent pEvent) {
        AsyncJobDispatcher.getLocalDispatcher().addJob(
                new LocalEventRecordingJob(pEvent));
    }

    private static class LocalEventRecordingJob implements AsyncJobDispatcher.AsyncJob {
        private AbstractEvent mEvent;

        public LocalEventRecordingJob(AbstractEvent pEvent) {
            mEvent = pEvent;
        }

        @Override
        public void execute() {
            StatEventPojo pojo = mEvent.toPojo();
            EventDAO dao = new EventDAO();
            // Each of these four kinds is added as a new row, so repeated events are all kept.
            if (mEvent instanceof PVEvent || mEvent instanceof SessionEvent
                    || mEvent instanceof CustomIncrementalEvent
                    || mEvent instanceof CustomCountEvent) {
                dao.insertNewEvent(pojo);
            } else {
                String key = pojo.key;
                String category = pojo.category;
                StatEventPojo existingPojo = dao.queryCustomEvent(category, key);
                // A row with the same category and key but a different type is not overwritten.
                // The new event is inserted beside it.
                if (existingPojo != null && pojo.type.equals(existingPojo.type)) {
                    // 替代最新的value
                    dao.updateEventByKeyAndCategory(key, category, pojo.value);
                } else {
                    dao.insertNewEvent(pojo);
                }
            }
            // 本地事件触发后，检查是否需要上传
            if (UploadPolicyEngine.getInstance().shouldUpload()) {
                // A new upload manager is created each time the policy check passes.
                new RemoteDataUploadManager().triggerUploadingJob();
            }
        }
    }
}
