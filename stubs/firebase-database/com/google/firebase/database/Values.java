// Stand-in for the Firebase Realtime Database client (not served here): helpers for the in-memory
// tree (paths, stored forms, ordering, conversion to app types); see FirebaseDatabase.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Values {

    private Values() {
    }

    /** Keys that are 32-bit integers come first, in numeric order; then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                int c = ia.compareTo(ib);
                return c != 0 ? c : a.compareTo(b);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static Integer asInt(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})") || s.equals("-0")) {
            return null;
        }
        long v = Long.parseLong(s);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? Integer.valueOf((int) v) : null;
    }

    // ---- paths ----

    static List<String> parsePath(String path) {
        List<String> segments = new ArrayList<String>();
        // Segments are taken without any check: this stub accepts keys containing '.', '#', '$',
        // '[' or ']', where the real client throws a DatabaseException for such paths.
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                segments.add(segment);
            }
        }
        return segments;
    }

    // ---- the tree ----

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** A copy of {@code node} with {@code value} at path[i..]; maps are copied along the path. */
    static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<String, Object>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                map.put((String) e.getKey(), e.getValue());
            }
        }
        String key = path.get(i);
        Object child = setAt(map.get(key), path, i + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return emptyToNull(map);
    }

    /**
     * The stored form of an app value: null, String, Long, Double, Boolean or a sorted map. Whole
     * doubles are stored as Long, as the real database hands them back.
     */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double) {
            double d = (Double) value;
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? Long.valueOf((long) d) : value;
        }
        // Float, Integer and any other Number are cut to a long here, so 2.5f is stored as 2,
        // while the real client keeps a non-whole float as a double.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Lists and plain Java objects are refused here, while the real client's setValue accepts
        // both and writes a bean from its getters or public fields.
        if (!(value instanceof Map)) {
            throw new DatabaseException("This stand-in stores only maps, strings, numbers and"
                    + " booleans, not " + value.getClass().getName());
        }
        TreeMap<String, Object> map = new TreeMap<String, Object>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            Object child = normalize(e.getValue());
            if (child != null) {
                map.put((String) e.getKey(), child);
            }
        }
        return emptyToNull(map);
    }

    static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    static Object emptyToNull(Map<String, Object> map) {
        return map.isEmpty() ? null : map;
    }

    // ---- queries ----

    /** The children of {@code node} that the query lets through, in the query's order. */
    static LinkedHashMap<String, Object> children(Object node, final Query query) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<String, Object>();
        if (!(node instanceof Map)) {
            return result;
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> map = (Map<String, Object>) node;
        List<String> keys = new ArrayList<String>(map.keySet()); // already in key order
        if (query.orderBy != null) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int c = compareOrderValues(orderValue(map.get(a), query), orderValue(map.get(b), query));
                    return c != 0 ? c : KEY_ORDER.compare(a, b);
                }
            });
        }
        for (String key : keys) {
            Object child = map.get(key);
            if (query.start == null
                    || compareOrderValues(orderValue(child, query), query.start) >= 0) {
                result.put(key, child);
            }
        }
        return result;
    }

    private static Object orderValue(Object child, Query query) {
        // Without orderByChild, startAt compares against priorities, which this stand-in never
        // stores (null): such a query lets nothing through, as the real client does.
        return query.orderBy == null ? null : nodeAt(child, query.orderBy);
    }

    /** null < false < true < numbers < strings < maps. */
    private static int compareOrderValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        if (ra == 3) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (ra == 4) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        if (v instanceof String) {
            return 4;
        }
        return 5;
    }

    // ---- conversion to app types ----

    static Object toJava(Object node) {
        // A map always comes back as a HashMap here, even when its keys are 0, 1, 2 and so on,
        // where the real client hands such array-like children back as a List.
        if (node instanceof Map) {
            Map<String, Object> copy = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) e.getKey(), toJava(e.getValue()));
            }
            return copy;
        }
        return node;
    }

    /** Any other type (java.util.Date too, as in the real client) is read as a bean from a map. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        Object result;
        if (type == String.class) {
            result = expect(node, String.class, type);
        } else if (type == Boolean.class || type == boolean.class) {
            result = expect(node, Boolean.class, type);
        } else if (type == Long.class || type == long.class) {
            result = expect(node, Number.class, type).longValue();
        } else if (type == Integer.class || type == int.class) {
            result = expect(node, Number.class, type).intValue();
        } else if (type == Double.class || type == double.class) {
            result = expect(node, Number.class, type).doubleValue();
        } else if (type.isAssignableFrom(HashMap.class)) {
            result = toJava(expect(node, Map.class, type));
        } else {
            result = toBean(expect(node, Map.class, type), type);
        }
        return (T) result;
    }

    private static <V> V expect(Object node, Class<V> stored, Class<?> wanted) {
        if (!stored.isInstance(node)) {
            throw new DatabaseException("Failed to convert value of type "
                    + node.getClass().getName() + " to " + wanted.getName());
        }
        return stored.cast(node);
    }

    private static Object toBean(Map<?, ?> map, Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                String name = (String) e.getKey();
                // Only a public setter fills a property in this stub; the real client also writes
                // public fields and honours @PropertyName.
                Method setter = findSetter(type, name);
                // No such property: ignored, as the real client does (it only logs a warning).
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not read " + type.getName() + " from the database", e);
        }
    }

    private static Method findSetter(Class<?> type, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }
}
