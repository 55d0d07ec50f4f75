// Stand-in for the host platform's form statuses.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
