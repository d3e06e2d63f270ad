package com.zendeno.agent;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Utility methods for resolving probe type names.
 */
public final class ProbeNames {
    private ProbeNames() {
    }

    /**
     * Returns the primary (snake_case) name for the given probe type.
     */
    public static String getPrimaryName(ProbeType type) {
        // Persistence is the only type whose primary name is not derived from its builtin name.
        // Its derived name is still accepted, because getAllNames adds it as an alias.
        if (type == ProbeType.PERSISTENCE) {
            return "jpa";
        }
        return toBuiltinName(type.getBuiltinName());
    }

    /**
     * Returns all names that can be used to reference the given probe type, in preference order.
     */
    public static String[] getAllNames(ProbeType type) {
        // Insertion order is the preference order, and duplicates collapse. For most types the
        // primary and derived builtin names are equal, so only two entries remain.
        Set<String> names = new LinkedHashSet<>();
        names.add(getPrimaryName(type));
        // Locale.US keeps the lowercasing independent of the default locale, for example the
        // Turkish dotless i.
        names.add(type.name().toLowerCase(Locale.US));
        names.add(toBuiltinName(type.getBuiltinName()));
        return names.toArray(new String[0]);
    }

    /**
     * Returns {@code true} if the given string name resolves to the given probe type.
     */
    public static boolean matchesName(ProbeType type, String name) {
        // The match is exact and case-sensitive. A null name never matches.
        for (String alias : getAllNames(type)) {
            if (alias.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derives the canonical snake_case name from a builtin probe name.
     * E.g. {@code "builtin.lambdaGeneratorProbe"} becomes {@code "lambda_generator"},
     * {@code "builtin.persistentLogger"} becomes {@code "persistent_logger"}.
     */
    public static String toBuiltinName(String builtinName) {
        // This assumes the "builtin." prefix and drops its first 8 characters without checking
        // them. A shorter input throws StringIndexOutOfBoundsException.
        String part = builtinName.substring("builtin.".length());
        // Strip trailing "Probe" suffix
        if (part.endsWith("Probe")) {
            part = part.substring(0, part.length() - "Probe".length());
        }
        return toSnakeCase(part);
    }

    /**
     * Converts a camelCase string to snake_case. Handles acronyms correctly:
     * <ul>
     *   <li>"lambdaGenerator" &rarr; "lambda_generator"</li>
     *   <li>"JNDI" &rarr; "jndi"</li>
     *   <li>"persistentLogger" &rarr; "persistent_logger"</li>
     * </ul>
     */
    private static String toSnakeCase(String camelCase) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < camelCase.length(); i++) {
            char c = camelCase.charAt(i);
            // The first character never gets an underscore, so a leading capital is only
            // lowercased.
            if (i > 0 && Character.isUpperCase(c)) {
                char prev = camelCase.charAt(i - 1);
                // This is null at the last character, so a trailing acronym is not split.
                Character next = i + 1 < camelCase.length() ? camelCase.charAt(i + 1) : null;
                // Insert underscore before this uppercase letter if:
                // - previous char is lowercase (e.g. "lambdaG" -> "lambda_g")
                // - next char is lowercase and previous char is uppercase (e.g. "JNDIRegistry" -> "jndi_registry")
                if (Character.isLowerCase(prev) || (next != null && Character.isLowerCase(next))) {
                    sb.append('_');
                }
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }
}
