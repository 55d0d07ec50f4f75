// Stand-in for the host platform's grid state: the focused row.
package kd.bos.form.control;

public class EntryState {
    private int focusRow;

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }
}
