// Stand-in for nohttp's Headers (com.yanzhenjie.nohttp, not served): the header fields of a response.
package com.yanzhenjie.nohttp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Headers extends LinkedHashMap<String, List<String>> {
    public Headers(Map<String, List<String>> fields) {
        for (Map.Entry<String, List<String>> field : fields.entrySet()) {
            if (field.getKey() != null) { // the null key is the status line
                put(field.getKey(), field.getValue());
            }
        }
    }
}
