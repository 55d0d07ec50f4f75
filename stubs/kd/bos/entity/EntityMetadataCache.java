// Stand-in for the host platform's metadata cache: reads metadata.json from the class path once.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class EntityMetadataCache {
    private static JSONObject meta;

    private static synchronized JSONObject meta() {
        if (meta == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.json");
                 Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                meta = JSON.parseObject(sc.next());
            } catch (Exception e) {
                throw new IllegalStateException("metadata.json cannot be read", e);
            }
        }
        return meta;
    }

    public static boolean exists(String name) {
        return meta().containsKey(name);
    }

    public static MainEntityType getDataEntityType(String name) {
        Object def = meta().get(name);
        if (def instanceof String) {
            return getDataEntityType((String) def);
        }
        return new MainEntityType(name, name, (JSONObject) def);
    }
}
