/*
 * Shows one bank log's send and receive messages as readable, pretty-printed JSON after the record
 * loads. The raw data comes from the bei_banklog_new log store when a row with the same id exists
 * there. Otherwise it falls back to the record's own un-suffixed fields. Before display, amounts
 * in agent-pay logs can be masked, and payment detail arrays can be cut down to the one detail
 * matching a traced bill number. Every model write is followed by resetting the dirty flag so that
 * loading never looks like a user edit.
 */
package kd.tmc.bei.formplugin.banklog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 功能：银行日志编辑页
 */
public class BankLogTreeEdit extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(BankLogTreeEdit.class);

    @Override
    public void registerListener(EventObject e) {

    }


    @Override
    public void afterLoadData(EventObject e) {
        Long id = (Long) getModel().getValue("id");
        // The -1, -1 paging arguments are passed unchanged; only the first row found is used.
        DynamicObjectCollection query = LogORM.create().query("bei_banklog_new", "id,sendinfo_tag,receiveinfo_tag,sendexceptioninfo_tag,receiveexceptioninfo_tag,bizexceptioninfo_tag", new QFilter[]{new QFilter("id", "=", id)}, -1, -1);
        boolean isNewBankLog = EmptyUtil.isNoEmpty(query);
        DynamicObject bankLog = isNewBankLog ? query.get(0) : this.getModel().getDataEntity();
        JSONObject sendInfo = JSON.parseObject(bankLog.getString(isNewBankLog ? "sendinfo_tag" : "sendinfo"));
        JSONObject receiveInfo = JSON.parseObject(bankLog.getString(isNewBankLog ? "receiveinfo_tag" : "receiveinfo"));
        // Masking must run before the detail filtering, because detailProcess may delete entry
        // rows, and isEncryption reads the first entry row.
        encryptionFields(sendInfo, receiveInfo);
        showLogFromBill(sendInfo);
        showLogFromBill(receiveInfo);
        // WriteMapNullValue keeps keys whose value is null visible in the display instead of
        // dropping them.
        String sendInfoString = JSON.toJSONString(sendInfo, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});
        getModel().setValue("sendinfo_tag", sendInfoString);
        String receiveString = JSON.toJSONString(receiveInfo, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat});
        getModel().setValue("receiveinfo_tag", receiveString);
        getModel().setValue("sendexceptioninfo_tag", bankLog.getString(isNewBankLog ? "sendexceptioninfo_tag" : "sendexceptioninfo"));
        getModel().setValue("receiveexceptioninfo_tag", bankLog.getString(isNewBankLog ? "receiveexceptioninfo_tag" : "receiveexceptioninfo"));
        getModel().setValue("bizexceptioninfo_tag", bankLog.getString(isNewBankLog ? "bizexceptioninfo_tag" : "bizexceptioninfo"));
        // Without this, the setValue calls above would mark the form as modified on every load.
        this.getModel().setDataChanged(false);
    }

    /**
     * Recurses into nested objects at any depth and rewrites the matching arrays in place through
     * entry.setValue. Arrays are not traversed, so objects inside arrays are never visited.
     */
    private void showLogFromBill(JSONObject json) {
        if (json == null) {
            return;
        }
        // The log type comes from the form's own data entity even when the JSON came from
        // bei_banklog_new.
        String bankLogType = this.getModel().getDataEntity().getString("banklogtype");
        // 需要对支付明细进行特殊处理的日志类型
        Set<String> needDetailBankLogTypes = new HashSet<>(16);
        needDetailBankLogTypes.add("pay");
        needDetailBankLogTypes.add("overseaPay");
        needDetailBankLogTypes.add("queryPay");
        needDetailBankLogTypes.add("queryOverseaPay");
        needDetailBankLogTypes.add("queryNoteReceivable");
        boolean isPay = needDetailBankLogTypes.contains(bankLogType);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                showLogFromBill((JSONObject) value);
            } else if (value instanceof JSONArray) {
                if (isPay) {
                    // Only an array under the key "details" is filtered, and only for the
                    // payment-type logs listed above; other arrays are left as they are.
                    if ("details".equals(entry.getKey())) {
                        value = this.detailProcess((JSONArray) value);
                        entry.setValue(value);
                    }
                }
            }
        }
    }

    /**
     * 银行日志脱敏
     */
    private void encryptionFields(JSONObject sendInfo, JSONObject receiveInfo) {
        // The isencryption checkbox is meaningful only for agent-pay sources; for any other source
        // type it is hidden and no masking happens.
        if ("bei_bankagentpay".equals(getModel().getValue("sourcebilltype"))) {
            if (isEncryption()) {
                // The template built here is {"body":{"details":[{"amount":"**.**"}]}}, which
                // masks the amount of every element of body.details.
                JSONObject maskData = new JSONObject();
                JSONObject body = new JSONObject();
                JSONObject datails = new JSONObject();
                datails.put("amount", "**.**");
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(datails);
                body.put("details", jsonArray);
                maskData.put("body", body);
                dataMask(sendInfo, maskData);
                dataMask(receiveInfo, maskData);
                this.getModel().setValue("isencryption", true);
                this.getModel().setDataChanged(false);
            }
        } else {
            this.getView().setVisible(false, new String[]{"isencryption"});
        }

    }

    /**
     * 按脱敏模板递归替换数据中已存在的对应字段
     */
    public static void dataMask(final JSONObject data, final JSONObject maskData) {
        if (data == null || maskData == null) {
            return;
        }
        try {
            maskData.forEach((s, o) -> {
                if (data.get(s) == null) {
                    return;
                }
                if (o instanceof String) {

                    data.put(s, o);
                } else if (o instanceof JSONObject) {

                    dataMask((JSONObject) data.get(s), (JSONObject) o);
                } else if (o instanceof JSONArray) {
                    // The cast fails if the data value at this key is not an array or holds
                    // non-object elements. The exception is caught below, and any keys not yet
                    // processed stay unmasked.
                    for (Object o1 : (JSONArray) data.get(s)) {
                        dataMask((JSONObject) o1, (JSONObject) ((JSONArray) o).get(0));
                    }
                }
            });
        } catch (Exception e) {
            logger.error("数据脱敏失败:data={},maskData={}", data, maskData);
        }
    }

    /**
     * Decides masking from the agent-pay bill whose number is in the first entry row. It returns
     * false when there are no rows or no such bill exists.
     */
    public boolean isEncryption() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            String sourceBillno = entryEntity.get(0).getString("e_billnumber");
            DynamicObject bill = QueryServiceHelper.queryOne("bei_bankagentpay", "isencryption", new QFilter[]{new QFilter("billno", "=", sourceBillno)});
            if (EmptyUtil.isNoEmpty(bill)) {
                return bill.getBoolean("isencryption");
            }
        }
        return false;
    }

    /**
     * 如果是日志联查功能进入的日志穿透
     * 则对支付明细进行过滤，只显示选中单据对应的明细
     *
     * @param json 需要处理的原始支付明细
     */
    private JSONArray detailProcess(JSONArray json) {
        // With zero or one detail there is nothing to narrow, so no lookup is done.
        if (json.size() <= 1) {
            return json;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // This parameter is set by BankLogList when it opens this form from the list.
        String trackBillNo = (String) formShowParameter.getCustomParam("trackBillNo");
        logger.info("日志联查单据编号：{}", trackBillNo);
        String targetDetailSeqId = null;
        if (StringUtil.isNotEmpty(trackBillNo)) {
            // 如果联查单据编号不为空，则只保留该单据编号对应的分录
            DynamicObjectCollection entryEntities = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            Iterator<DynamicObject> iterator = entryEntities.iterator();
            while (iterator.hasNext()) {
                DynamicObject row = iterator.next();
                // Rows for other bill numbers are removed from the model itself. If several rows
                // match, the last match's e_billid becomes the target.
                if (!trackBillNo.equals(row.getString("e_billnumber"))) {
                    iterator.remove();
                } else {
                    targetDetailSeqId = String.valueOf(row.getLong("e_billid"));
                }
                // The reset runs after each row so that the removals are not kept as pending
                // edits.
                this.getModel().setDataChanged(false);
            }
        }
        // Without a trace bill number, or with no matching row, all details are shown.
        if (targetDetailSeqId == null) {
            return json;
        }
        for (Object obj : json) {
            if (obj instanceof JSONObject) {
                try {
                    // The detail's detailSeqID is compared with the entry row's e_billid as text.
                    // A missing or non-string value throws, and the catch below logs it and skips
                    // that element.
                    String detailNo = (String) ((JSONObject) obj).get("detailSeqID");
                    // 当前明细的流水号
                    logger.info("当前支付明细流水号：{}", detailNo);
                    if (detailNo.equals(targetDetailSeqId)) {
                        // Reassigning json does not disturb the loop, which keeps iterating the
                        // original array. The result is a one-element array holding the last
                        // matching detail.
                        json = new JSONArray(1);
                        json.add(0, obj);
                    }
                } catch (Exception e) {
                    logger.error("获取支付明细流水号失败:{}", targetDetailSeqId);
                }
            }
        }
        return json;
    }
}
