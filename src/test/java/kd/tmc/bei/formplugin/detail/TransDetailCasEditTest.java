/*
 * Tests that a transaction detail form shows only the write-off records whose batch id equals the
 * detail's write-off batch. The filter still applies after the list's own filter is cleared and
 * the list refreshed, and a blank batch shows no records rather than all of them.
 */
package kd.tmc.bei.formplugin.detail;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.tmc.bei.formplugin.Forms;

import org.junit.Test;

public class TransDetailCasEditTest {

    private static List<Object> writeOffs(FormView view) {
        return ((BillList) view.getControl("billlistap")).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    public void listShowsOnlyTheWriteOffRecordsOfTheBatchAlsoAfterRefresh() throws Exception {
        // Detail 701 has batch WB1, which matches records 801 and 803, and detail 702 has a blank
        // batch.
        Forms.data("{'bei_transdetail':[{'id':701,'writeoffbatch':'WB1'},{'id':702,'writeoffbatch':' '}],"
                + "'bei_writeoffrecord':[{'id':801,'batchid':'WB1'},{'id':802,'batchid':'WB2'},{'id':803,'batchid':'WB1'}]}");
        FormView view = Forms.open(null, "bei_transdetail", 701L);
        assertEquals(Arrays.asList(801L, 803L), writeOffs(view));
        ((BillList) view.getControl("billlistap")).setFilter(null);
        ((BillList) view.getControl("billlistap")).refresh();
        assertEquals(Arrays.asList(801L, 803L), writeOffs(view));
        // The blank batch of 702 yields an empty list.
        assertEquals(Arrays.asList(), writeOffs(Forms.open(null, "bei_transdetail", 702L)));
    }
}
