// Stand-in for the host platform's date field.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class DateEdit extends Control {
    private Date maxDate;

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
