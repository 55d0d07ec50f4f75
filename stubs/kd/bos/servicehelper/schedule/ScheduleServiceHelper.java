// Stand-in for the host platform's schedule service: runs a dispatched job on a worker thread.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** Starts the job under the task id; the job reports progress and end on the task info. */
    public static void dispatch(String taskId, Consumer<TaskInfo> job) {
        TaskInfo info = new TaskInfo();
        TASKS.put(taskId, info);
        Thread worker = new Thread(() -> {
            try {
                job.accept(info);
            } finally {
                info.setTaskEnd(true);
            }
        }, "task-" + taskId);
        worker.setDaemon(true);
        worker.start();
    }

    /** A snapshot of the task's state, as read from the schedule store. */
    public static TaskInfo queryTask(String taskId) {
        TaskInfo info = TASKS.get(taskId), copy = new TaskInfo();
        copy.setTaskEnd(info.isTaskEnd());
        copy.setProgress(info.getProgress());
        return copy;
    }
}
