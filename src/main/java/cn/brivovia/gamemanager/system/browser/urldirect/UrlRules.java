/*
 * Holds five lists of compiled regex patterns, one per page type. It converts them to and from a
 * JSON object with the keys detail, news, download, gift and special, each holding an array of
 * pattern strings. Reading compiles every string, and writing emits each pattern's source text. A
 * null list means the group has no rules.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用于URL解析的规则，可以序列化为JSON
 */
public class UrlRules {

    /**
     * Raw lists whose elements are cast to Pattern wherever they are read, so any other element
     * type throws ClassCastException at that point.
     */
    public List detailPatterns = null;
    public List newsPatterns = null;
    public List downloadPatterns = null;
    public List giftPatterns = null;
    public List specialPatterns = null;

    @Override
    public String toString() {
        String result = null;
        try{
            JSONObject object = new JSONObject();
            object.put("detail", toJsonArray(detailPatterns));
            object.put("news", toJsonArray(newsPatterns));
            object.put("download", toJsonArray(downloadPatterns));
            object.put("gift", toJsonArray(giftPatterns));
            object.put("special", toJsonArray(specialPatterns));
            result = object.toString();
        } catch (Exception e){
            e.printStackTrace();
        }
        // If building the JSON fails, falls back to Object's default text, so the result is not
        // always JSON.
        return result == null ? super.toString() : result;
    }

    private final JSONArray toJsonArray(final List patterns){
        // Null or empty lists give null, and JSONObject.put with a null value removes the key.
        // Empty groups are therefore left out and read back as null, not as empty lists.
        if(patterns == null || patterns.size() == 0) return null;
        JSONArray array = null;
        try{
            array = new JSONArray();
            Iterator it = patterns.iterator();
            while(it.hasNext()){
                Pattern pattern = (Pattern) it.next();
                array.put(pattern.pattern());
            }
        }catch (Exception e){
            e.printStackTrace();
            array = null;
        }
        return array;
    }

    public static UrlRules fromJsonString(final String json){
        UrlRules rules = null;
        try{
            if(json != null){
                JSONObject object = new JSONObject(json);
                rules = fromJson(object);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return rules;
    }

    /**
     * A key whose value is not an array makes getJSONArray throw, which discards the whole object
     * and returns null; a null object also ends in null. A bad regex inside an array only nulls
     * that one group, because compilePatterns catches its own errors.
     */
    public static UrlRules fromJson(JSONObject object){
        UrlRules rules = null;
        try{
            rules = new UrlRules();
            if(object.has("detail")){
                rules.detailPatterns = compilePatterns(object.getJSONArray("detail"));
            }
            if(object.has("news")){
                rules.newsPatterns = compilePatterns(object.getJSONArray("news"));
            }
            if(object.has("download")){
                rules.downloadPatterns = compilePatterns(object.getJSONArray("download"));
            }

            if(object.has("gift")){
                rules.giftPatterns = compilePatterns(object.getJSONArray("gift"));
            }
            if(object.has("special")){
                rules.specialPatterns = compilePatterns(object.getJSONArray("special"));
            }
        }catch (Exception e){
            e.printStackTrace();
            rules = null;
        }
        return rules;
    }

    private static List compilePatterns(final JSONArray array){
        List result = null;
        try{
            // All-or-nothing: one entry that fails to compile makes the whole group null, while an
            // empty array gives an empty list.
            List patterns = new ArrayList(8);
            int length = array.length();
            for(int i = 0; i < length; i++){
                final String exp = array.getString(i);
                Pattern pattern = Pattern.compile(exp);
                patterns.add(pattern);
            }
            result = new ArrayList(patterns);
        }catch (Exception e){
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
