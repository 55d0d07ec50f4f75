/*
 * Drives a dialog that edits a field's default value, using custom parameters passed by the
 * opening view. On creation it reads the field type and shows either a date picker or a combo. The
 * combo is filled from a "value:caption" list, which can be narrowed to a set of allowed values.
 * The field type is stored in the model so that the OK handler can branch the same way. Pressing
 * btnok checks the choice, turns it into a string, returns it to the parent and closes the dialog.
 */
package kd.tmc.bei.formplugin.crosstrantype;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.bei.common.enums.CrossFieldTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CrossTranComboEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fp = this.getView().getFormShowParameter();

        String fieldType = (String) fp.getCustomParam("fieldtype");
        boolean dateType = StringUtils.equals(fieldType, CrossFieldTypeEnum.DATE.getValue());
        // Exactly one of the two inputs is visible, depending on whether the type is the date
        // type.
        this.getView().setVisible(dateType, "defaultdate");
        this.getView().setVisible(!dateType, "defaultvalue");

        String defaultValue = (String) fp.getCustomParam("defaultvalue");
        if (StringUtils.equals(fieldType, CrossFieldTypeEnum.DATE.getValue())) {
            if (EmptyUtil.isNoEmpty(defaultValue)) {
                try {
                    // Uses the same yyyy-MM-dd pattern that returnDefValue formats with, so a
                    // stored default keeps the same form when it is edited again.
                    this.getModel().setValue("defaultdate", (new SimpleDateFormat("yyyy-MM-dd")).parse(defaultValue));
                } catch (Exception ignored) {
                    // an unparsable default date leaves the field empty
                }
            }
        } else {
            String comboxValue = (String) fp.getCustomParam("comboxvalue");
            Boolean isLimitValue = (Boolean) fp.getCustomParam("islimitvalue");

            String virtualValue = (String) fp.getCustomParam("virtualvalue");
            List<String> virtualValues = new ArrayList<>();
            // When limiting applies, virtualvalue is a comma-separated list of allowed values, and
            // only combo entries whose value part is in it become items. For example,
            // "A:Alpha,B:Beta" with virtualvalue "B" yields the single item B captioned Beta.
            if (isLimitValue) {
                virtualValues = Arrays.asList(virtualValue.split(","));
            }
            // Returning here also skips storing fieldtype, so returnDefValue then sees no type and
            // takes the non-date branch.
            if (StringUtils.isBlank(comboxValue)) {
                return;
            }
            List<ComboItem> items = new ArrayList<>();
            // entries are "value:caption", separated by commas
            String[] values = comboxValue.split(",");
            for (String vaule : values) {
                // kv[0] is the stored value and kv[1] the caption shown to the user.
                String[] kv = vaule.split(":");
                if (isLimitValue) {
                    if (virtualValues.contains(kv[0])) {
                        ComboItem comboItem = new ComboItem(new LocaleString(kv[1]), kv[0]);
                        items.add(comboItem);
                    }
                } else {
                    ComboItem comboItem = new ComboItem(new LocaleString(kv[1]), kv[0]);
                    items.add(comboItem);
                }

            }
            ComboEdit comBo = this.getControl("defaultvalue");
            comBo.setComboItems(items);
            // Preselects the caller's current default among the new items.
            this.getModel().setValue("defaultvalue", defaultValue);
        }

        // Kept in the model because returnDefValue reads the type from there rather than from the
        // show parameters.
        this.getModel().setValue("fieldtype", fieldType);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if(key.equalsIgnoreCase("btnok")){
            returnDefValue();
        }
    }

    /**
     * On an empty choice it shows a tip and leaves the dialog open. Otherwise the parent receives
     * a plain string.
     */
    private void returnDefValue() {
        String defaultValue;
        String fieldType = (String)this.getModel().getValue("fieldtype");
        if (StringUtils.equals(fieldType, CrossFieldTypeEnum.DATE.getValue())) {
            Date defaultDate = (Date)this.getModel().getValue("defaultdate");
            if (EmptyUtil.isEmpty(defaultDate)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择默认值。", "CrossTranComboEdit_0", "tmc-bei-formplugin", new Object[0]));
                return;
            }

            defaultValue = (new SimpleDateFormat("yyyy-MM-dd")).format(defaultDate);
        } else {
            String comboxValue = (String)this.getModel().getValue("defaultvalue");
            // A value made only of commas counts as nothing chosen, for example ",,".
            if (StringUtils.isBlank(comboxValue) || StringUtils.isBlank(comboxValue.replace(",", ""))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择默认值。", "CrossTranComboEdit_0", "tmc-bei-formplugin", new Object[0]));
                return;
            }

            // strip the leading and trailing separator of a comma-wrapped value
            defaultValue = comboxValue.startsWith(",") ? comboxValue.substring(1, comboxValue.length() - 1) : comboxValue;
        }

        this.getView().returnDataToParent(defaultValue);
        this.getView().close();
    }
}
