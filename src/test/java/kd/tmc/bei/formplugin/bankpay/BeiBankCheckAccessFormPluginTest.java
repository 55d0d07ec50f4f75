/*
 * Checks that the five bank bill forms open view-only when they have no parent. Opened from a
 * parent form, a bill keeps the ADDNEW status, and preOpenForm leaves any other form's status
 * unchanged.
 */
package kd.tmc.bei.formplugin.bankpay;

import static org.junit.Assert.assertEquals;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.tmc.bei.formplugin.Forms;

import org.junit.Test;

public class BeiBankCheckAccessFormPluginTest {

    @Test
    public void bankBillsOpenedWithoutParentAreViewOnly() throws Exception {
        // Empty data is enough, since only the opening status is asserted.
        Forms.data("{}");
        for (String form : new String[]{"bei_bankagentpay", "bei_bankpaybill", "bei_banktransdownbill", "bei_banktransupbill", "bei_banktransbill"}) {
            assertEquals(OperationStatus.VIEW, Forms.open(null, form, null).getFormShowParameter().getStatus());
        }
        assertEquals(OperationStatus.ADDNEW, Forms.open(Forms.open(null, "bei_transdetail", null), "bei_bankpaybill", null).getFormShowParameter().getStatus());
        FormShowParameter other = new FormShowParameter();
        other.setFormId("bei_transdetail");
        // Calling preOpenForm directly on a bare show parameter for a form outside the five shows
        // the status is left at its ADDNEW default.
        new BeiBankCheckAccessFormPlugin().preOpenForm(new PreOpenFormEventArgs(other));
        assertEquals(OperationStatus.ADDNEW, other.getStatus());
    }
}
