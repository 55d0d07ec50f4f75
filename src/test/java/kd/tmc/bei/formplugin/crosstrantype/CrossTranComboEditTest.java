/*
 * Tests the dialog that picks a default value, opened as a child of bei_transdetail. The fieldtype
 * parameter chooses between a date field and a combo, and OK returns the choice through the close
 * callback, which the parent records as "formId=value". An empty choice keeps the dialog open with
 * a tip.
 */
package kd.tmc.bei.formplugin.crosstrantype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.tmc.bei.formplugin.Forms;

import org.junit.Test;

public class CrossTranComboEditTest {

    @Test
    public void datePickerReturnsTheChosenDayToTheParent() throws Exception {
        Forms.data("{}");
        FormView parent = Forms.open(null, "bei_transdetail", null);
        // In date mode the combo is hidden, and the defaultvalue text "2026-01-05" is turned into
        // the date field's value.
        FormView dialog = Forms.open(parent, "bei_crosstrancombo", null, "fieldtype", "date", "defaultvalue", "2026-01-05");
        assertFalse(dialog.isVisible("defaultvalue"));
        assertEquals("2026-01-05", String.format("%tF", dialog.getModel().getValue("defaultdate")));
        dialog.postBack("defaultdate", "2026-02-03", null);
        // btnok closes the dialog and hands the chosen day back to the parent in ISO form.
        dialog.getControl("btnok").click();
        assertTrue(dialog.isClosed());
        assertEquals(Collections.singletonList("bei_crosstrancombo=2026-02-03"), parent.getClosedCallBacks());
    }

    @Test
    public void comboIsNarrowedAndReturnsTheValueWithoutWrappingCommas() throws Exception {
        Forms.data("{}");
        FormView parent = Forms.open(null, "bei_transdetail", null);
        // comboxvalue lists "code:name" pairs. With islimitvalue true, only the codes in
        // virtualvalue (B and C) stay as items, and C is preselected from defaultvalue.
        FormView dialog = Forms.open(parent, "bei_crosstrancombo", null, "fieldtype", "text", "comboxvalue", "A:Alpha,B:Beta,C:Gamma",
                "islimitvalue", true, "virtualvalue", "B,C", "defaultvalue", "C");
        assertFalse(dialog.isVisible("defaultdate"));
        assertEquals("[B:Beta, C:Gamma]", ((ComboEdit) dialog.getControl("defaultvalue")).getComboItems().toString());
        assertEquals("C", dialog.getModel().getValue("defaultvalue"));
        // A value wrapped in commas, as a multi-select combo posts it, is returned without them:
        // ",B," gives "B".
        dialog.postBack("defaultvalue", ",B,", null);
        dialog.getControl("btnok").click();
        assertEquals(Collections.singletonList("bei_crosstrancombo=B"), parent.getClosedCallBacks());
    }

    @Test
    public void nothingChosenShowsATipAndStaysOpen() throws Exception {
        Forms.data("{}");
        FormView dialog = Forms.open(Forms.open(null, "bei_transdetail", null), "bei_crosstrancombo", null,
                "fieldtype", "text", "comboxvalue", "A:Alpha", "islimitvalue", false);
        // ",," leaves no value once the commas are dropped, so OK shows the tip and does not
        // close.
        dialog.postBack("defaultvalue", ",,", null);
        dialog.getControl("btnok").click();
        assertFalse(dialog.isClosed());
        assertEquals(Collections.singletonList("tip: 请选择默认值。"), dialog.getNotifications());
    }
}
