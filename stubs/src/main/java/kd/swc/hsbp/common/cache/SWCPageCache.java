/*
 * Stand-in for the SWC page cache: typed values kept as JSON in the view's page cache.
 */
package kd.swc.hsbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class SWCPageCache {

    private final IFormView view;

    public SWCPageCache(IFormView view) {
        this.view = view;
    }

    public void put(String key, Object value) {
        view.getPageCache().put(key, value == null ? null : JSON.toJSONString(value));
    }

    public <T> T get(String key, Class<T> type) {
        String value = view.getPageCache().get(key);
        return value == null ? null : JSON.parseObject(value, type);
    }
}
