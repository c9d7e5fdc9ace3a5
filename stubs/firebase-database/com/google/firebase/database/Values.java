// Stand-in for the Firebase Realtime Database client (not served here): helpers for the in-memory
// tree (paths, stored forms, ordering, conversion to app types); see FirebaseDatabase.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
        if (path == null) {
            return segments;
        }
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                checkKey(segment, path);
                segments.add(segment);
            }
        }
        return segments;
    }

    private static void checkKey(String key, String where) {
        if (key.length() == 0 || key.matches(".*[.#$\\[\\]/].*")) {
            throw new DatabaseException("Invalid Firebase Database path or key: " + where
                    + ". Keys must be non-empty and must not contain '/', '.', '#', '$', '[', or ']'");
        }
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
        return map.isEmpty() ? null : map;
    }

    /** The stored form of an app value: null, String, Long, Double, Boolean or a sorted map. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new DatabaseException("Invalid value: NaN and infinity cannot be stored");
            }
            if (d == Math.rint(d) && Math.abs(d) < 9.0e15) {
                return Long.valueOf((long) d);
            }
            return Double.valueOf(d);
        }
        if (value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        TreeMap<String, Object> map = new TreeMap<String, Object>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new DatabaseException("Map keys must be strings: " + e.getKey());
                }
                String key = (String) e.getKey();
                checkKey(key, key);
                putIfPresent(map, key, normalize(e.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putIfPresent(map, String.valueOf(i), normalize(list.get(i)));
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                putIfPresent(map, String.valueOf(i), normalize(Array.get(value, i)));
            }
        } else {
            throw new DatabaseException("This stand-in stores only maps, lists, strings, numbers"
                    + " and booleans, not " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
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
        if (node instanceof Map) {
            Map<String, Object> copy = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                copy.put((String) e.getKey(), toJava(e.getValue()));
            }
            return copy;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        Object result;
        if (type == Object.class) {
            result = toJava(node);
        } else if (type == String.class) {
            result = expect(node, String.class, type);
        } else if (type == Boolean.class || type == boolean.class) {
            result = expect(node, Boolean.class, type);
        } else if (type == Long.class || type == long.class) {
            result = Long.valueOf(expect(node, Number.class, type).longValue());
        } else if (type == Integer.class || type == int.class) {
            result = Integer.valueOf(expect(node, Number.class, type).intValue());
        } else if (type == Short.class || type == short.class) {
            result = Short.valueOf(expect(node, Number.class, type).shortValue());
        } else if (type == Double.class || type == double.class) {
            result = Double.valueOf(expect(node, Number.class, type).doubleValue());
        } else if (type == Float.class || type == float.class) {
            result = Float.valueOf(expect(node, Number.class, type).floatValue());
        } else if (type == Date.class) {
            result = new Date(expect(node, Number.class, type).longValue());
        } else if (type.isEnum()) {
            result = Enum.valueOf(type.asSubclass(Enum.class), expect(node, String.class, type));
        } else if (type.isAssignableFrom(HashMap.class)) {
            result = toJava(expect(node, Map.class, type));
        } else if (type.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<Object>();
            for (Object v : expect(node, Map.class, type).values()) {
                list.add(toJava(v));
            }
            result = list;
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
        Object bean;
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (Exception e) {
            throw new DatabaseException(type.getName()
                    + " needs a constructor without arguments to be read from the database", e);
        }
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = (String) e.getKey();
            try {
                Method setter = findSetter(type, name);
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = findField(type, name);
                if (field != null) {
                    field.setAccessible(true);
                    field.set(bean, convert(e.getValue(), field.getType()));
                }
                // No such property: ignored, as the real client does (it only logs a warning).
            } catch (DatabaseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new DatabaseException("Could not set " + name + " on " + type.getName(), ex);
            }
        }
        return bean;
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

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (f.getName().equals(name) && !Modifier.isStatic(mod) && !Modifier.isTransient(mod)
                        && !Modifier.isFinal(mod)) {
                    return f;
                }
            }
        }
        return null;
    }
}
