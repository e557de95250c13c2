/*
 * Stand-in for the SWC data service helper: an in-memory store per entity name, with generated
 * long ids. References are stored as the referenced DynamicObject; a saved row is updated in
 * place, so references to it stay current. Queries answer copies of the stored rows.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new LinkedHashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * 清空所有实体的数据（宿主在每次运行前调用）
     */
    public static void clearStore() {
        STORE.clear();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /**
     * 保存一行，无id时生成；返回保存后的行
     */
    public DynamicObject saveOne(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = IDS.incrementAndGet();
            row.set("id", id);
        }
        Map<Long, DynamicObject> rows = rows();
        DynamicObject stored = rows.get(id);
        if (stored == null) {
            rows.put(id, row);
            return row;
        }
        if (stored != row) {
            stored.getValues().putAll(row.getValues());
        }
        return stored;
    }

    public int deleteByFilter(QFilter[] filters) {
        List<Long> ids = match(filters).stream().map(row -> row.getLong("id")).collect(Collectors.toList());
        ids.forEach(rows()::remove);
        return ids.size();
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> found = match(filters);
        return found.isEmpty() ? null : copy(found.get(0));
    }

    public DynamicObject queryOne(Object pk) {
        DynamicObject row = rows().get(Long.valueOf(pk.toString()));
        return row == null ? null : copy(row);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters);
    }

    /**
     * selectFields is ignored here, so every stored property comes back in each copy, while the
     * platform's query loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = match(filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(ordering(orderBy));
        }
        return found.stream().map(SWCDataServiceHelper::copy).toArray(DynamicObject[]::new);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public int count(QFilter[] filters) {
        return match(filters).size();
    }

    private Map<Long, DynamicObject> rows() {
        return STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    private List<DynamicObject> match(QFilter[] filters) {
        List<QFilter> all = filters == null ? new ArrayList<>() : Arrays.asList(filters);
        return rows().values().stream()
                .filter(row -> all.stream().allMatch(filter -> filter == null || filter.test(row)))
                .collect(Collectors.toList());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> ordering(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable) row.get(field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    private static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getEntityName());
        copy.getValues().putAll(row.getValues());
        return copy;
    }
}
