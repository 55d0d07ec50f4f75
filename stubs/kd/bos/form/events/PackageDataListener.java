// Stand-in for the host platform's row packaging listener.
package kd.bos.form.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent event);
}
