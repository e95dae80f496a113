package com.dalsatro.n6platform.util.basic;

import java.net.URI;

import org.owasp.encoder.Encode;

/**
 * 防止开放重定向漏洞 (Open Redirect)。
 *
 * <p>攻击场景：
 * {@code GET /login?redirect=https://evil.example/phish} → 用户登录后被跳转到钓鱼网站。
 *
 * <p>处理策略：
 * <ol>
 *   <li>空值 → 默认跳转 {@code /}</li>
 *   <li>绝对 URL（含 scheme 或 host）→ 拒绝，跳转默认页</li>
 *   <li>相对路径 → 解析后对 path 和 query 进行 URI 编码</li>
 * </ol>
 */
public final class RedirectSanitizer {

    private static final String DEFAULT_REDIRECT = "/";

    private RedirectSanitizer() {
        // utility class
    }

    /**
     * 对重定向 URL 进行安全校验，防止开放重定向漏洞。
     *
     * @param redirect 用户传入的原始重定向参数（可为 {@code null}）
     * @return 安全的相对路径，绝不返回外部绝对 URL
     */
    public static String sanitize(String redirect) {
        if (com.dalsatro.n6platform.util.basic.StringUtils.isBlank(redirect)) {
            return DEFAULT_REDIRECT;
        }

        try {
            // URI.create throws on malformed input, such as a space inside the string, and the
            // catch below turns that into the default. Trimming first keeps surrounding whitespace
            // from causing it.
            URI url = URI.create(redirect.trim());

            // 拒绝绝对 URL（含 scheme 或 host）
            if (url.isAbsolute() || com.dalsatro.n6platform.util.basic.StringUtils.isNotBlank(url.getHost())) {
                return DEFAULT_REDIRECT;
            }

            // 必须是以单个 / 开头的相对路径（以 // 开头会被浏览器视为协议相对 URL）
            String rawPath = url.getPath();
            if (com.dalsatro.n6platform.util.basic.StringUtils.isBlank(rawPath) || !rawPath.startsWith("/")
                    || rawPath.startsWith("//")) {
                return DEFAULT_REDIRECT;
            }

            // 重新构建相对路径，仅保留 path + query
            String safePath = Encode.forUriComponent(rawPath).replace("%2F", "/");
            String rawQuery = url.getRawQuery();
            if (com.dalsatro.n6platform.util.basic.StringUtils.isBlank(rawQuery)) {
                return safePath;
            }
            // 对每个 query 参数的 key 和 value 分别编码
            String[] params = rawQuery.split("&");
            StringBuilder safeQuery = new StringBuilder();
            boolean first = true;
            for (String param : params) {
                if (!first) {
                    safeQuery.append("&");
                }
                first = false;
                // The limit of 2 keeps any later '=' in the value: "a=b=c" gives key "a" and value
                // "b%3Dc".
                String[] pair = param.split("=", 2);
                String safeKey = Encode.forUriComponent(decodeQueryPart(pair[0]));
                String safeValue = pair.length > 1 ? Encode.forUriComponent(decodeQueryPart(pair[1])) : "";
                safeQuery.append(safeKey);
                // A parameter with an empty value, like "k=", is written as the bare key "k".
                if (!safeValue.isEmpty()) {
                    safeQuery.append("=").append(safeValue);
                }
            }
            return safePath + "?" + safeQuery;
        } catch (Exception e) {
            // URI 解析失败，返回默认安全路径
            return DEFAULT_REDIRECT;
        }
    }

    private static String decodeQueryPart(String raw) {
        if (raw.isEmpty()) {
            return raw;
        }
        return URI.create("?" + raw).getQuery();
    }
}
