// Stand-in for the host platform's hyperlink click arguments of a list plug-in.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event);
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return (HyperLinkClickEvent) getSource();
    }
}
