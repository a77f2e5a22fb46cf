// Stand-in for the host platform's JSON serialization helper (kd.bos); over fastjson, for running this plug-in outside its host.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON conversion through fastjson.
 */
public class SerializationUtils {

    /**
     * Never throws: an object fastjson can't write (e.g. one holding data objects) gives String.valueOf(obj).
     */
    public static String toJsonString(Object obj) {
        try {
            return JSON.toJSONString(obj);
        } catch (Exception | StackOverflowError e) {
            return String.valueOf(obj);
        }
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
