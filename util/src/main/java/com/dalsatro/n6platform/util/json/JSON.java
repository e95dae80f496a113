package com.dalsatro.n6platform.util.json;

import com.dalsatro.n6platform.util.basic.Guards;
import com.dalsatro.n6platform.util.basic.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class JSON {
    private JSON() {
    }

    private static final byte QUOTES = 0x22;
    private static final byte ZERO = 0x30;

    public static final byte[] LIST_SEPARATOR = ",".getBytes();
    public static final byte[] COLON = ":".getBytes();
    public static final byte[] LEFT_MAP_BRACKET = "{".getBytes();
    public static final byte[] RIGHT_MAP_BRACKET = "}".getBytes();
    public static final byte[] LEFT_LIST_BRACKET = "[".getBytes();
    public static final byte[] RIGHT_LIST_BRACKET = "]".getBytes();

    public static final long MAX_JSON_LONG = 9007199254740992L;

    @SuppressWarnings("unchecked")
    public static <V> Map<String, V> parseMap(String s) throws JSONParserException {
        Object obj = parse(s);
        if (!(obj instanceof Map)) {
            throw new JSONParserException("Expected Map, but received: " + obj);
        }
        return (Map<String, V>) obj;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> parseList(String s) throws JSONParserException {
        Object obj = parse(s);
        if (!(obj instanceof List)) {
            throw new JSONParserException("Expected List, but received: " + obj);
        }
        return (List<T>) obj;
    }

    /**
     * @param s jsonString
     * @return Instance of HashMap, ArrayList, primitives, or null
     * @throws JSONParserException
     */
    public static Object parse(String s) throws JSONParserException {
        CharReader in = new StringCharReader(s);
        return Parser.parse(in);
    }

    public static String serializeObject(Object object) {
        return serializeObject(object, true, false);
    }

    public static String serializeObject(Object object, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) {
        OutputStreamWriter outputStreamWriter = new StringBuilderOutputStreamWriter(null);
        try {
            serializeObject(object, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } catch (IOException ignored) {
            // not happening because writing into stringBuilder
        }
        return outputStreamWriter.toString();
    }

    public static void serializeObject(Object object, OutputStreamWriter outputStreamWriter, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) throws IOException {
        serializeGenericObject(object, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
    }

    @SuppressWarnings("unchecked")
    private static void serializeGenericObject(Object obj, OutputStreamWriter outputStreamWriter, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) throws IOException {
        if (obj instanceof String) {
            serializeString((String) obj, outputStreamWriter);
        } else if (obj instanceof Boolean) {
            outputStreamWriter.write(String.valueOf(obj));
        } else if (obj instanceof Number) {
            if ((obj instanceof Double || obj instanceof Float) && !Double.isFinite(((Number) obj).doubleValue())) {
                outputStreamWriter.write("null");
            } else if (convertNumericToStringWhenOverflow && ((Number) obj).longValue() > MAX_JSON_LONG) {
                outputStreamWriter.write("\"" + obj + "\"");
            } else {
                outputStreamWriter.write(String.valueOf(obj));
            }
        } else if (obj instanceof JsonListConvertible) {
            serializeJsonListConvertible((JsonListConvertible) obj, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } else if (obj instanceof JsonMapConvertible) {
            serializeJsonMapConvertible((JsonMapConvertible) obj, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } else if (obj instanceof JsonListOrMapConvertible) {
            serializeJsonListOrMapConvertible((JsonListOrMapConvertible) obj, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } else if (obj instanceof ListWithExceptionHandling) {
            serializeListWithExceptionHandling((ListWithExceptionHandling) obj, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } else if (obj instanceof List) {
            serializeList((List) obj, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } else if (obj instanceof Map) {
            serializeMap((Map) obj, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } else if (obj instanceof Date) {
            outputStreamWriter.write(String.valueOf(((Date) obj).getTime()));
        } else if (obj instanceof Instant) {
            outputStreamWriter.write(String.valueOf(((Instant) obj).toEpochMilli()));
        } else if (obj instanceof JsonWritable) {
            ((JsonWritable) obj).write(outputStreamWriter);
        } else if (obj == null) {
            outputStreamWriter.write("null");
        } else if (obj instanceof byte[]) {
            outputStreamWriter.write((byte[]) obj);
        } else {
            serializeString(String.valueOf(obj), outputStreamWriter);
        }
    }

    private static void serializeJsonMapConvertible(JsonMapConvertible jsonMapConvertible, OutputStreamWriter outputStreamWriter, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) throws IOException {
        serializeMap(jsonMapConvertible.jsonObjectAsMap(), outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
    }

    private static void serializeJsonListConvertible(JsonListConvertible jsonListConvertible, OutputStreamWriter outputStreamWriter, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) throws IOException {
        serializeList(jsonListConvertible.jsonObjectAsList(), outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
    }

    private static void serializeJsonListOrMapConvertible(JsonListOrMapConvertible jsonListOrMapConvertible, OutputStreamWriter outputStreamWriter, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) throws IOException {
        if (jsonListOrMapConvertible.serializeAsList()) {
            serializeList(jsonListOrMapConvertible.jsonObjectAsList(), outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } else {
            serializeMap(jsonListOrMapConvertible.jsonObjectAsMap(), outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        }
    }

    private static void serializeString(String s, OutputStreamWriter outputStreamWriter) throws IOException {
        try {
            outputStreamWriter.write(QUOTES);
            escape(s, outputStreamWriter);
        } finally {
            outputStreamWriter.write(QUOTES);
        }
    }

    private static void serializeList(List<?> list, OutputStreamWriter outputStreamWriter, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) throws IOException {
        try {
            outputStreamWriter.write('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    outputStreamWriter.write(LIST_SEPARATOR);
                }
                serializeGenericObject(list.get(i), outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
            }
        } finally {
            outputStreamWriter.write(']');
        }
    }

    private static void serializeListWithExceptionHandling(ListWithExceptionHandling listWithExceptionHandling,
                                                           OutputStreamWriter outputStreamWriter, boolean filterNullValues,
                                                           boolean convertNumericToStringWhenOverflow) throws IOException {
        boolean separatorDue = false;
        try {
            outputStreamWriter.write('[');
            for (int i = 0; i < listWithExceptionHandling.getList().size(); i++) {
                if (i > 0) {
                    outputStreamWriter.write(LIST_SEPARATOR);
                }
                separatorDue = false;
                serializeGenericObject(listWithExceptionHandling.getList().get(i), outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
                separatorDue = true;
            }
        } catch (Throwable e) {
            if (separatorDue) {
                outputStreamWriter.write(LIST_SEPARATOR);
            }
            listWithExceptionHandling.handleException(e, outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
        } finally {
            outputStreamWriter.write(']');
        }
    }

    private static void serializeMap(Map<?, ?> map, OutputStreamWriter outputStreamWriter, boolean filterNullValues, boolean convertNumericToStringWhenOverflow) throws IOException {
        try {
            outputStreamWriter.write('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (filterNullValues && entry.getValue() == null) {
                    continue;
                }
                if (!first) {
                    outputStreamWriter.write(LIST_SEPARATOR);
                }
                serializeString(String.valueOf(entry.getKey()), outputStreamWriter);
                outputStreamWriter.write(':');
                serializeGenericObject(entry.getValue(), outputStreamWriter, filterNullValues, convertNumericToStringWhenOverflow);
                first = false;
            }
        } finally {
            outputStreamWriter.write('}');
        }
    }

    public static String escape(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // the writer collects into its string builder; the backing stream discards everything
        StringBuilderOutputStreamWriter writer = new StringBuilderOutputStreamWriter(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
            }
        });
        Guards.unchecked(() -> escape(value, writer));
        return writer.asString();
    }

    private static void escape(String s, OutputStreamWriter outputStreamWriter) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"':
                    outputStreamWriter.write("\\\"");
                    break;
                case '\\':
                    outputStreamWriter.write("\\\\");
                    break;
                case '\b':
                    outputStreamWriter.write("\\b");
                    break;
                case '\f':
                    outputStreamWriter.write("\\f");
                    break;
                case '\n':
                    outputStreamWriter.write("\\n");
                    break;
                case '\r':
                    outputStreamWriter.write("\\r");
                    break;
                case '\t':
                    outputStreamWriter.write("\\t");
                    break;
                case '/':
                    outputStreamWriter.write("\\/");
                    break;
                default:
                    if ((ch >= '\u0000' && ch <= '\u001F')) {
                        String hex = Integer.toHexString(ch);
                        outputStreamWriter.write("\\u");
                        for (int k = 0; k < 4 - hex.length(); k++) {
                            outputStreamWriter.write(ZERO);
                        }
                        outputStreamWriter.write(hex.toUpperCase());
                    } else {
                        outputStreamWriter.write(ch);
                    }
                    break;
            }
        }
    }

}
