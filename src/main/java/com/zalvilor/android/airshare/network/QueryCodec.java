/*
 * Converts between a URI's query string and a list of NameValuePair, percent-decoding on the way
 * in and encoding on the way out with a chosen charset that defaults to UTF-8. parseQuery takes
 * the raw query and feeds it through a Scanner to parseInto, which splits on "&" and then on "=";
 * format does the reverse join. A parameter with no value parses to a null value and formats back
 * as "name=", which parses to a null value again.
 */
package com.zalvilor.android.airshare.network;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class QueryCodec {

    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";

    /**
     * 将Url请求的字符串 转成 name value 的格式对象
     *
     * @param uri     Url
     * @param charset 模式
     */
    public static List<NameValuePair> parseQuery(
            final URI uri,
            final String charset) {
        // With no query, or an empty one, the shared immutable empty list is returned, so callers
        // must not add to the result.
        List<NameValuePair> result = Collections.emptyList();
        // The raw form keeps escapes such as %26 intact, so an encoded "&" or "=" inside a value
        // is not taken as a separator; decode resolves them once per name or value.
        final String rawQuery = uri.getRawQuery();
        if (rawQuery != null && rawQuery.length() > 0) {
            result = new ArrayList<NameValuePair>();
            final Scanner scanner = new Scanner(rawQuery);
            parseInto(result, scanner, charset);
        }
        return result;
    }

    public static void parseInto(
            final List<NameValuePair> parameters,
            final Scanner scanner,
            final String charset) {
        // Changes the delimiter on the caller's Scanner, and it stays changed after this returns.
        scanner.useDelimiter(PARAM_SEPARATOR);
        while (scanner.hasNext()) {
            // split drops trailing empty strings: "a=" gives ["a"] and so a null value, and "=b"
            // gives ["", "b"]. "=" gives an empty array and "a=b=c" gives three parts, and both
            // are rejected below. Pairs added before a rejected one stay in the list.
            final String[] nameValue = scanner.next().split(KEY_VALUE_SEPARATOR);
            if (nameValue.length == 0 || nameValue.length > 2) {
                throw new IllegalArgumentException("bad parameter");
            }

            final String name = decode(nameValue[0], charset);
            String value = null;
            if (nameValue.length == 2) {
                value = decode(nameValue[1], charset);
            }
            parameters.add(new NameValuePair(name, value));
        }
    }

    public static String format(
            final List<? extends NameValuePair> parameters,
            final String charset) {
        final StringBuilder result = new StringBuilder();
        for (final NameValuePair parameter : parameters) {
            final String encodedName = encode(parameter.getName(), charset);
            final String value = parameter.getValue();
            // A null value is written as an empty string, so the separator is always present: name
            // "q" with a null value gives "q=".
            final String encodedValue = value != null ? encode(value, charset) : "";
            // The separator goes only between pairs: [(a,1),(b,2)] becomes "a=1&b=2", and an empty
            // list gives "".
            if (result.length() > 0) {
                result.append(PARAM_SEPARATOR);
            }
            result.append(encodedName);
            result.append(KEY_VALUE_SEPARATOR);
            result.append(encodedValue);
        }
        return result.toString();
    }

    /**
     * 将string 进行解码
     *
     * @param content string
     * @param charset 模式
     * @return 解码后的string
     */
    private static String decode(
            final String content,
            final String charset) {
        try {
            // URLDecoder also turns "+" into a space, matching the form encoding URLEncoder
            // applies in encode.
            return URLDecoder.decode(content, charset != null ? charset : "UTF-8");
        } catch (UnsupportedEncodingException problem) {
            // An unknown charset name surfaces as an unchecked IllegalArgumentException, so
            // callers of parse and format see no checked exception.
            throw new IllegalArgumentException(problem);
        }
    }

    /**
     * 将string 进行 编码
     *
     * @param content string
     * @param charset 模式
     * @return 编码后的string
     */
    private static String encode(
            final String content,

            final String charset) {
        try {
            return URLEncoder.encode(content, charset != null ? charset : "UTF-8");
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

}
