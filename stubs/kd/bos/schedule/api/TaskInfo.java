// Stand-in for the host platform's background task state.
package kd.bos.schedule.api;

public class TaskInfo {
    private volatile int progress;
    private volatile boolean taskEnd;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }
}
