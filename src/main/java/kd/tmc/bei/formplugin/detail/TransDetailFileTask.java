/*
 * Runs in the background to turn uploaded statement files into recognized transaction details. For
 * each attachment described in the JSON list, it reads the temp file, stores it in the attachment
 * file service, reads it back and sends it to OCR. saveReceipt then matches the OCR text against
 * enabled recognition settings and invokes the configured handler class by reflection. Progress
 * and the final result list reach the page only through the page cache keyed by pageId, under the
 * keys progress and resultJson.
 */
package kd.tmc.bei.formplugin.detail;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.ocr.impl.OcrServiceImpl;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 交易明细识别任务
 */
public class TransDetailFileTask implements Runnable {

    private static final Log logger = LogFactory.getLog(TransDetailFileTask.class);

    /**
     * Page cache key shared with the page that reads progress and results; dataJson is a JSON
     * array of attachment maps carrying name, url and lastModified.
     */
    private String pageId;
    private String dataJson;

    public TransDetailFileTask(String pageId, String dataJson) {
        this.pageId = pageId;
        this.dataJson = dataJson;
    }

    @Override
    public void run() {
        this.doTask();
    }

    private void doTask() {
        PageCache pageCache = new PageCache(pageId);

        List<Map<String, Object>> attachmentData = (List<Map<String, Object>>) JSON.parseObject(dataJson, List.class);
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // One builder is reused for every file's path, so it is cleared at the start of each
        // iteration.
        StringBuilder pathBuilder = new StringBuilder();
        OcrServiceImpl ocrService = new OcrServiceImpl();
        List<DealResultBean> results = new ArrayList<>(10);

        int progress = 0, interval = 0;
        if (attachmentData.size() > 0) {
            // Guarded because getInterval divides by the count; with no files the loop is skipped
            // and progress goes straight to 100.
            interval = this.getInterval(attachmentData.size());
        }

        for (int i = 0; i < attachmentData.size(); i++) {
            Map<String, Object> attachment = attachmentData.get(i);
            DealResultBean result = new DealResultBean();
            if (pathBuilder.length() != 0) {
                pathBuilder.delete(0, pathBuilder.length());
            }

            String name = (String) attachment.get("name");
            result.setFileName(name);

            // 上传文件服务
            try (InputStream inputStream = tempFileCache.getInputStream((String) attachment.get("url"))) {
                String lastModified = String.valueOf(attachment.get("lastModified"));

                // Both segments are cut to their last path component, so lastModified 1700 and
                // name "a/b\stmt.pdf" give "/importfile/1700/stmt.pdf"; a name that reduces to
                // empty, "." or ".." throws and is reported as an upload failure.
                pathBuilder.append("/")
                        .append("importfile")
                        .append("/")
                        .append(this.getPathSegment(lastModified))
                        .append("/")
                        .append(this.getPathSegment(name));

                String path = pathBuilder.toString();
                logger.info("文件path" + path);
                result.setFileURL(path);
                FileItem fi = new FileItem(path, path, inputStream);
                logger.info("文件pathfi" + fi);

                String upload = fileService.upload(fi);
                logger.info("文件upload" + upload);
                // OCR reads the stored copy through a fresh stream opened on the path returned by
                // the upload.
                try (InputStream uploadStream = fileService.getInputStream(upload)) {
                    OcrTransDetailBean ocrReceiptBean = ocrService.getTransDetailBean(uploadStream, String.valueOf(i));
                    logger.info("文件" + name + "请求id:" + ocrReceiptBean.getRequestId());
                    result.setRequestId(ocrReceiptBean.getRequestId());
                    // 校验
                    this.saveReceipt(ocrReceiptBean, result);
                } catch (Exception ex) {
                    // The failed result is added before continue skips the progress step, so this
                    // file appears in resultJson with its reason.
                    result.setStatus("F");
                    result.addFailureReason(ResManager.loadKDString("未成功解析：%s。", "TransDetailFileTask_0", "tmc-bei-formplugin", ex));
                    logger.error(ex);
                    results.add(result);
                    continue;
                }
                progress += interval;
                // Progress is capped at 99 while files remain so that only the final write reports
                // 100; with one file the step is 100, which is cut to 99 here.
                if (progress >= 100) {
                    progress = 99;
                }
                pageCache.put("progress", String.valueOf(progress));
            } catch (Exception e) {
                result.setStatus("F");
                result.setFailureReason(ResManager.loadKDString("%s上传失败", "TransDetailFileTask_1", "tmc-bei-formplugin", name));
                logger.error(e);
                results.add(result);
                continue;
            }
            results.add(result);
        }
        // resultJson is written whenever at least one file was given, failed files included; it is
        // put before the final progress, so a reader that sees 100 already finds it.
        if (results.size() > 0) {
            String resultJson = JSON.toJSONString(results);
            logger.info("返回json:" + resultJson);
            pageCache.put("resultJson", resultJson);
        }

        // Always reached, even when every file failed or the list was empty.
        progress = 100;
        pageCache.put("progress", String.valueOf(progress));
    }

    /**
     * 取路径中的单级名称
     */
    private String getPathSegment(String value) {
        String text = String.valueOf(value);
        // Takes the text after the last slash or backslash, whichever comes later; a null value
        // has already become the text "null" through String.valueOf.
        String segment = text.substring(Math.max(text.lastIndexOf('/'), text.lastIndexOf('\\')) + 1);
        if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
            throw new IllegalArgumentException("invalid file name: " + text);
        }
        return segment;
    }

    /**
     * 计算进度条
     */
    private int getInterval(int count) {
        // Divides 100 by the count to two places, then truncates with intValue. For example, 3
        // files give 33.33 and a step of 33 (33, 66, 99, then 100), and 7 files give 14.29 and 14.
        // More than 100 files give a step of 0, so progress stays 0 until the end.
        BigDecimal interval = BigDecimal.valueOf(100).divide(new BigDecimal(count), 2, RoundingMode.HALF_UP);
        return interval.intValue();
    }

    /**
     * 调用执行类
     */
    private void saveReceipt(OcrTransDetailBean ocrReceiptBean, DealResultBean result) {
        // 识别成功,查询表,调用执行类
        int errorCode = ocrReceiptBean.getErrorCode();
        // Error code 0 means recognition succeeded; any other code records the OCR description as
        // the failure reason.
        if (0 == errorCode) {
            // 完全识别内容
            String jsonString = ocrReceiptBean.getData().toString();
            logger.info("识别结果数据：" + jsonString);
            // 获取所有
            Map<Object, DynamicObject> map = TmcDataServiceHelper.loadFromCache("bei_ocrbankstate_set", "name,keyword,execlasspath", new QFilter[]{new QFilter("enable", "=", "1")});

            boolean isNotFound = true;
            // 调用各自执行类
            for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
                DynamicObject dataEntity = entry.getValue();
                // 判断文件
                if (!jsonString.contains(dataEntity.getString("keyword"))) {
                    continue;
                }
                // 此类型的文件
                try {
                    // Cleared before the reflective call, so a matching setting whose handler
                    // fails still counts as found and the not-found reason is not added.
                    isNotFound = false;
                    // The handler needs a public no-argument constructor and a public ToDeal
                    // method taking the OCR bean and the result bean, which it fills in.
                    Class<?> aClass = Class.forName(dataEntity.getString("execlasspath"));
                    // 调用执行
                    Method toDeal = aClass.getMethod("ToDeal", OcrTransDetailBean.class, DealResultBean.class);
                    Object instance = aClass.newInstance();
                    toDeal.invoke(instance, ocrReceiptBean, result);
                    // The first handler that runs without a reflective exception ends the search;
                    // a failing one marks the result F and the loop moves on to the next matching
                    // setting.
                    break;
                }catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    result.setStatus("F");
                    result.addFailureReason(ResManager.loadKDString("调用%s执行类异常。", "TransDetailFileTask_2", "tmc-bei-formplugin", dataEntity.getString("name")));
                    logger.error("调用" + dataEntity.getString("name") + "执行类异常:" + e);
                }
            }

            // 未找到匹配的文件类别
            if (isNotFound) {
                result.setStatus("F");
                result.addFailureReason(ResManager.loadKDString("未确定文件的银行类别，请检查文件或修改文件识别配置。", "TransDetailFileTask_3", "tmc-bei-formplugin"));
            }
        } else {
            result.setStatus("F");
            result.addFailureReason(ocrReceiptBean.getDescription());
            logger.error("json errorcode:{},descriptinon:{}", errorCode, ocrReceiptBean.getDescription());
        }
        // Any outcome not marked F, including one where the handler set no status, becomes S;
        // failed results get the not-checked pre-validation text instead.
        if (!"F".equals(result.getStatus())) {
            result.setStatus("S");
        }else {
            result.setPreValidate(ResManager.loadKDString("未检验","LeadInCheck_5", "tmc-bei-formplugin"));
        }
    }
}
