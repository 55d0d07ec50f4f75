// Stand-in for the host platform's event before a posted field value reaches the model.
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelEventArgs {
    private final Object value;

    public BeforeFieldPostBackEvent(Object control, Object value) {
        super(control);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
