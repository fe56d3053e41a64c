// Stand-in for the host platform: date range field control.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {

    private Date maxDate;

    public void setMaxDate(Date maxDate) { this.maxDate = maxDate; }
    public Date getMaxDate() { return maxDate; }
}
