// Stand-in for the host platform's event before an operation runs; the source is the operation.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }
}
