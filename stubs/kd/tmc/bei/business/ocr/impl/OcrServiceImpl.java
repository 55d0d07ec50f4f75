// Stand-in for the OCR service: reads the file as UTF-8 text instead of recognizing an image.
package kd.tmc.bei.business.ocr.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.TempFileCache;
import kd.tmc.bei.common.bean.OcrTransDetailBean;

public class OcrServiceImpl {

    /** Non-blank text gives code 0 and the text as data; blank or binary content gives code 1. */
    public OcrTransDetailBean getTransDetailBean(InputStream in, String requestSeq) throws IOException {
        OcrTransDetailBean bean = new OcrTransDetailBean();
        bean.setRequestId("ocr-" + requestSeq);
        byte[] bytes = TempFileCache.readAll(in);
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            text = null;
        }
        if (text == null || text.indexOf('\0') >= 0 || text.trim().isEmpty()) {
            bean.setErrorCode(1);
            bean.setDescription(text == null || text.indexOf('\0') >= 0 ? "文件不是文本，无法识别。" : "文件内容为空，无法识别。");
            return bean;
        }
        bean.setData(new JSONObject(true).fluentPut("text", text));
        return bean;
    }
}
