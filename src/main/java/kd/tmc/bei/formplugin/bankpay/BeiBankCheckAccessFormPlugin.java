/*
 * Just before a form opens, it forces view-only status when two conditions hold. The show
 * parameter must be null or have no parent form id, and the target form must be one of the listed
 * bank-related bills. Forms opened from inside another form keep whatever status they were given.
 */
package kd.tmc.bei.formplugin.bankpay;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能：访问控制界面插件
 */
public class BeiBankCheckAccessFormPlugin extends AbstractFormPlugin {

    /**
     * The form ids whose status is forced to view when they are opened without a parent form.
     */
    private static final List<String> CONTROL_LIST = Arrays.asList("bei_bankagentpay", "bei_bankpaybill", "bei_banktransdownbill", "bei_banktransupbill", "bei_banktransbill");

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (this.isHyperlinkView(e.getFormShowParameter())) {
            // 单据超链接视图下，且访问的界面是网银相关界面时 强制使用浏览态
            if (CONTROL_LIST.contains(e.getFormShowParameter().getFormId())) {
                e.getFormShowParameter().setStatus(OperationStatus.VIEW);
            }
        }
    }

    private boolean isHyperlinkView(FormShowParameter formShowParameter) {
        // A null parameter counts as a match, but the caller then reads getFormId from that same
        // parameter.
        return formShowParameter == null || EmptyUtil.isEmpty(formShowParameter.getParentFormId());
    }
}
