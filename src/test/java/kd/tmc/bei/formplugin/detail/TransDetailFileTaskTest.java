/*
 * Tests the task that takes uploaded bank statement files, given as JSON, together with a page
 * cache id. Each file is stored under a path built from its modified time and name and its text is
 * read. The text is matched against the keywords of enabled recognition settings, and the
 * setting's class is created and its ToDeal is called. The task writes a progress value and a
 * per-file result list to the page cache, with a failure reason for each file that cannot be
 * stored, read or recognised.
 */
package kd.tmc.bei.formplugin.detail;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.mvc.cache.PageCache;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.bei.formplugin.Forms;

import org.junit.Test;

public class TransDetailFileTaskTest {

    /**
     * The same page id is used by the task and by Handler, so both read and write one cache.
     */
    private static final String PAGE = "importpage";

    /** A recognizer named by a setting; it notes the progress it saw. */
    public static class Handler {
        /**
         * Static, so entries would collect across runs in one JVM.
         */
        static final List<String> SEEN = new ArrayList<>();

        public void ToDeal(OcrTransDetailBean bean, DealResultBean result) {
            // Records the progress the task had stored when it handed this file over, together
            // with the file text.
            SEEN.add(new PageCache(PAGE).get("progress") + " " + bean.getData().getString("text"));
        }
    }

    /** A recognizer that cannot be created. */
    public static class Failing {
        /**
         * Throws from the constructor so that creating the setting's class fails.
         */
        public Failing() {
            throw new IllegalStateException("no config");
        }

        public void ToDeal(OcrTransDetailBean bean, DealResultBean result) {
        }
    }

    private static JSONObject file(String name, String text, long lastModified) throws IOException {
        // A null text stores nothing and gives a URL with no cached file behind it, so the file
        // cannot be read.
        String url = text == null ? "tempfile/none" : CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 60);
        // Ordered JSON keeps name, url and lastModified in insertion order.
        return new JSONObject(true).fluentPut("name", name).fluentPut("url", url).fluentPut("lastModified", lastModified);
    }

    @Test
    public void eachFileIsStoredRecognisedAndHandedToTheMatchingSetting() throws Exception {
        // ICBC maps to Handler and BROKEN to a class that does not exist. CMB maps to Failing, and
        // OFF to Handler but disabled.
        Forms.data("{'bei_ocrbankstate_set':[{'name':'工行','keyword':'ICBC','enable':true,'execlasspath':'" + Handler.class.getName() + "'},"
                + "{'name':'坏类','keyword':'BROKEN','enable':true,'execlasspath':'no.such.Recognizer'},"
                + "{'name':'招行','keyword':'CMB','enable':true,'execlasspath':'" + Failing.class.getName() + "'},"
                + "{'name':'停用','keyword':'OFF','enable':false,'execlasspath':'" + Handler.class.getName() + "'}]}");
        // The cases are a keyword of a disabled setting only, an unknown class, a match,
        // whitespace-only text, a missing upload, a ".." name and a class that fails on creation.
        String files = JSON.toJSONString(Arrays.asList(file("dir/a\\one.txt", "OFF bank", 1700L), file("two.txt", "BROKEN bank", 1701L),
                file("three.txt", "ICBC bank", 1702L), file("four.txt", " \n ", 1703L), file("gone.txt", null, 1704L), file("x/..", "ICBC", 1705L),
                file("five.txt", "CMB bank", 1706L)));
        new TransDetailFileTask(PAGE, files).run();
        PageCache cache = new PageCache(PAGE);
        assertEquals("100", cache.get("progress"));
        assertEquals(Arrays.asList("28 ICBC bank"), Handler.SEEN);
        JSONArray results = JSON.parseArray(cache.get("resultJson"));
        List<String> lines = results.stream().map(r -> ((JSONObject) r).getString("fileName") + "|" + ((JSONObject) r).getString("fileURL") + "|"
                + ((JSONObject) r).getString("requestId") + "|" + ((JSONObject) r).getString("status") + "|" + ((JSONObject) r).getString("failureReason") + (((JSONObject) r).containsKey("preValidate") ? "" : "|checked"))
                .collect(Collectors.toList());
        // The stored path keeps only the last segment of the name after "/" or "\". The request id
        // is "ocr-" plus the file's index. The missing and ".." files fail before storing, so they
        // carry no path or request id. The entries for three, gone, x/.. and five carry no
        // preValidate key.
        assertEquals(Arrays.asList("dir/a\\one.txt|/importfile/1700/one.txt|ocr-0|F|未确定文件的银行类别，请检查文件或修改文件识别配置。",
                "two.txt|/importfile/1701/two.txt|ocr-1|F|调用坏类执行类异常。",
                "three.txt|/importfile/1702/three.txt|ocr-2|S|null|checked", "four.txt|/importfile/1703/four.txt|ocr-3|F|文件内容为空，无法识别。",
                "gone.txt|null|null|F|gone.txt上传失败|checked", "x/..|null|null|F|x/..上传失败|checked",
                "five.txt|/importfile/1706/five.txt|ocr-6|F|未成功解析：java.lang.IllegalStateException: no config。|checked"), lines);
    }
}
