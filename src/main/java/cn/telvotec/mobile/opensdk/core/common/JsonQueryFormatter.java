/*
 * Turns a JSON object string into a query-like string of key=value pairs joined by '&', with keys
 * sorted at each level. toSortedQuery walks the top-level keys in sorted order and takes String
 * values as they are. It recurses into nested objects through their text form, and flattens arrays
 * of objects into a sorted '&'-joined list that becomes the outer value. Pairs whose value comes
 * out empty are left out, and JSON that fails to parse yields an empty string.
 */
package cn.telvotec.mobile.opensdk.core.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonQueryFormatter {
    // JSON -- KV序列之间的连接符
    static public final String pairSeparator = "&";
    static public final String keyValueSeparator = "=";

    /**
     * 将JSON对象转换成以k=v为元素的序列形式，整个KV序列按照键的字典序排列，最终的字符串形式是 k1=v1&k2=v2&k3=v3...
     * 如果值是对象，则对该子对象递归调用，得到的子字符串作为外层的值；
     * 如果值是数组，则把数组中各对象的k=v收集起来，排序后用"&"连接作为外层的值
     * 值为空字符串的项会被跳过；解析失败时返回空字符串
     * @param jsonString
     * @return String 序列化的KV对
     */
    public static String toSortedQuery(String jsonString) {
        // Null or empty input returns "" before any parsing is attempted.
        if (jsonString == null || jsonString.length() <= 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            List<String> keyArray = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                keyArray.add(key);
            }
            // Keys use String natural order, which compares UTF-16 code units, so uppercase keys
            // sort before lowercase ones ("Zoo" before "apple").
            Collections.sort(keyArray);

            // These two buffers are shared by every array-valued key and are cleared at the start
            // of each array branch.
            List<String> ary = new ArrayList<>();
            StringBuilder queryBuf = new StringBuilder();

            // 通过对当前层级的JSON对象的对象键进行升序排序，得到按照键的字典序排列的KV对序列
            int p = 0; // 已写入结果的KV对数量
            for (int i = 0; i < keyArray.size(); i++) {
                String key = keyArray.get(i);
                Object val = jsonObject.get(key);

                if (val == null) {
                    continue;
                }

                // 如果是String，就直接获得V；如果是数组或对象，就按上述规则得到对应的V；其他类型不支持
                String str;
                if (val instanceof JSONArray) {

                    ary.clear();
                    queryBuf.delete(0, queryBuf.length());
                    JSONArray childNode = (JSONArray) val;

                    int num = childNode.length();

                    for (int j = 0; j < num; ++j) {
                        // Each array element must be a JSON object; getJSONObject throws
                        // JSONException otherwise, and that makes the whole result "".
                        JSONObject currObje = childNode.getJSONObject(j);
                        Iterator<String> iter = currObje.keys();

                        while (iter.hasNext()) {
                            String innerKey = iter.next();
                            String value = currObje.getString(innerKey);

                            // Pairs with an empty key or an empty value are dropped. Pairs from
                            // all elements go into one list, so duplicate keys are kept as
                            // separate entries.
                            if (TextUtils.isEmpty(innerKey) || TextUtils.isEmpty(value)) continue;

                            String kv = innerKey + keyValueSeparator + value;
                            ary.add(kv);
                        }//while
                    }

                    // Sorting the "k=v" strings as a whole, [{"name":"lucy"},{"name":"jack"}]
                    // becomes "name=jack&name=lucy".
                    Collections.sort(ary);

                    // The separator is added after every item except the last, so the joined value
                    // never ends with '&'.
                    for (int t = 0; t < ary.size(); ++t) {

                        if (t == ary.size() - 1){
                            queryBuf.append(ary.get(t));
                        } else {
                            queryBuf.append(ary.get(t)).append(pairSeparator);
                        }

                    }

                    str = queryBuf.toString();

                } else if (val instanceof JSONObject) {
                    // A nested object is serialised on its own, and its text is used as the value
                    // without escaping. For example, {"k":{"b":"2","a":"1"}} gives "k=a=1&b=2".
                    str = toSortedQuery(val.toString());
                } else {
                    // Numbers, booleans and other non-String values raise
                    // IllegalArgumentException. Only JSONException is caught below, so this
                    // exception reaches the caller.
                    if (!(val instanceof String)) {
                        throw new IllegalArgumentException("unsupported param type");
                    }
                    str = (String) val;
                }

                // An empty value drops the whole pair. For example, {"a":"","b":"x"} gives "b=x",
                // and so does an array that produced no pairs.
                if (!str.equals("")) {
                    // 非第一项的KV，先添加连接符"&"
                    if (p != 0) {
                        result.append(pairSeparator);
                    }
                    result.append(key).append(keyValueSeparator).append(str);
                    p++;
                }
            }
        } catch (JSONException e) {
            return "";
        }
        return result.toString();
    }


    /**
     * Prints the "name" field of each element in the "name" array, then each top-level value read
     * with getString. Any JSONException is rethrown as an unchecked RuntimeException.
     */
    private void printJson(String JsonString){
        try {
            System.out.println("jsonString -- "+JsonString);
            JSONObject jsonObject = new JSONObject(JsonString);

            JSONArray jsonArray = jsonObject.getJSONArray("name");
            int length = jsonArray.length();
            String aa ="";
            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                aa = aa + object.getString("name") + " | " ;
                System.out.println(Integer.toString(i) + "  aa-- "+aa);

            }


            Iterator<String> keys = jsonObject.keys();
            String bb = "";
            while (keys.hasNext()) {
                String key = keys.next().toString();

                System.out.println("bb2 = "+key);

                bb = bb + jsonObject.getString(key);
                System.out.println(key + " -- " + bb);

            }

            System.out.println("aa2 = "+bb);


        }catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }



    public static void main(String[] args) {
        // Sorted keys frog < namelist < zoo give "frog=青蛙&namelist=name=jack&name=lucy&zoo=上海动物园".
        String sortedQuery = JsonQueryFormatter.toSortedQuery("{\"zoo\":\"上海动物园\",\"frog\":\"青蛙\",\"namelist\":[{\"name\":\"jack\"},{\"name\":\"lucy\"}]}");
        System.out.println("格式化后的KV序列数据：" + sortedQuery);
    }


}
