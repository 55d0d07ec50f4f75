// Stand-in for the host platform's progress bar: each tick asks the listeners for the progress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int progress;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    /**
     * Progress advances only when tick is called; the platform's bar is polled by the client after
     * start.
     */
    public int tick() {
        if (started) {
            ProgressEvent event = new ProgressEvent(this, progress);
            listeners.forEach(l -> l.onProgress(event));
            progress = event.getProgress();
        }
        return progress;
    }
}
