package net.fenmeno.snippets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Template filling: a snippet body may contain question placeholders and date tokens.
 * Unrecognized braces pass through as literal text. Double braces escape: {{ -> {, }} -> }.
 */
public final class Fill {
    private Fill() {}

    /**
     * "{{" and "}}" come first so escapes win, and they leave group 1 null. Question text is 1 to
     * 120 characters without braces. A date offset has a sign and up to 4 digits, as in {date+7}
     * or {date-30}.
     */
    static final Pattern P = Pattern.compile("\\{\\{|\\}\\}|\\{(\\?[^{}]{1,120}|date(?:[+-]\\d{1,4})?|time|iso|weekday|clip)\\}");
    static final Pattern ORDER = Pattern.compile("^(\\d{1,2})\\.\\s*(.+)$");
    /** As in P, an escaped "{{" comes first and leaves group 1 null. */
    static final Pattern IF = Pattern.compile("\\{\\{|\\{if ([^{}]{1,60})\\}");
    /**
     * The body may not contain another "{if ", so each pass matches only innermost blocks. The
     * lazy match closes at the first {/if}; an escaped "{{" is passed over whole, in the body too.
     */
    static final Pattern BLOCK = Pattern.compile("\\{\\{|\\{if ([^{}]{1,60})\\}((?:(?>\\{\\{|(?!\\{if )[\\s\\S]))*?)\\{/if\\}");
    static final Pattern REF = Pattern.compile("\\{>([^{}]{1,60})\\}");

    /** A parsed question: what to ask, how it renders, and its place in the questions screen. */
    public static final class Field {
        public final String name, type;
        public final List<String> choices;
        public final int order, seen;
        Field(String name, String type, List<String> choices, int order, int seen) {
            this.name = name; this.type = type; this.choices = choices; this.order = order; this.seen = seen;
        }
    }

    /** "2. approver: alice | bob" -> name, ordering, and question type. */
    static Field field(String raw, int seen) {
        String s = raw.trim();
        // Unnumbered questions get 1000, which sorts them after numbered ones (0 to 99).
        int order = 1000;
        Matcher m = ORDER.matcher(s);
        if (m.matches()) { order = Integer.parseInt(m.group(1)); s = m.group(2).trim(); }
        String type = "text";
        List<String> choices = new ArrayList<>();
        // Only the last colon splits off a type. c > 0 means a leading colon is never treated as a
        // type.
        int c = s.lastIndexOf(':');
        if (c > 0) {
            String mode = s.substring(c + 1).trim();
            String lower = mode.toLowerCase(Locale.US);
            if (lower.equals("date") || lower.equals("number") || lower.equals("url")
                    || lower.equals("filename") || lower.equals("text")) {
                s = s.substring(0, c).trim(); type = lower;
            } else if (mode.contains("|")) {
                s = s.substring(0, c).trim(); type = "choice";
                // Empty options are dropped, so "a||b" gives [a, b].
                for (String o : mode.split("\\|")) if (!o.trim().isEmpty()) choices.add(o.trim());
            }
        }
        return new Field(s, type, choices, order, seen);
    }

    static boolean on(String v) {
        // Any answer except null, blank or "no" (in any case) turns a block on.
        return v != null && !v.trim().isEmpty() && !v.trim().equalsIgnoreCase("no");
    }

    /** Resolve {if name}...{/if} blocks: kept when the answer for "name" is on, else removed.
     *  Applied before placeholder filling. */
    public static String blocks(String text, Map<String, String> answers) {
        if (text == null || !text.contains("{if ")) return text;
        // Each pass removes one nesting level. Blocks nested more than 8 deep keep their outer
        // markers.
        for (int pass = 0; pass < 8; pass++) { // innermost-first nesting
            Matcher b = BLOCK.matcher(text);
            StringBuffer out = new StringBuffer();
            boolean found = false;
            while (b.find()) {
                if (b.group(1) == null) { b.appendReplacement(out, "{{"); continue; }
                found = true;
                // Parsed like a question, so "{if 2. urgent}" looks up the answer named "urgent".
                Field f = field(b.group(1), 0);
                b.appendReplacement(out, Matcher.quoteReplacement(
                        answers != null && on(answers.get(f.name)) ? b.group(2) : ""));
            }
            b.appendTail(out);
            text = out.toString();
            if (!found) break;
        }
        return text;
    }

    /** Unique questions ({?name} and {if name}), sorted by their order number and then by
     *  their position in the text. */
    public static List<Field> fields(String text) {
        List<Field> names = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        Matcher m = P.matcher(text);
        List<Field> ifs = new ArrayList<>();
        Matcher b = IF.matcher(text);
        while (b.find()) { if (b.group(1) == null) continue; Field f = field(b.group(1), 0); ifs.add(new Field(f.name, "yes", new ArrayList<>(), f.order, b.start())); }
        while (m.find()) {
            if (m.group(1) == null || !m.group(1).startsWith("?")) continue;
            // seen starts as the index of first appearance among {?} questions.
            Field f = field(m.group(1).substring(1), names.size());
            // A later duplicate may add a type to an untyped question, supply choices or lower the
            // order. The first occurrence's position is kept.
            int dup = seen.indexOf(f.name);
            if (dup < 0) { seen.add(f.name); names.add(f); }
            else if ((names.get(dup).type.equals("text") && !f.type.equals("text")) || f.order < names.get(dup).order)
                // later occurrences may only ENRICH (typed/choice) but must not append options twice
                names.set(dup, new Field(f.name, names.get(dup).type.equals("text") ? f.type : names.get(dup).type,
                        f.choices.isEmpty() ? names.get(dup).choices : f.choices,
                        Math.min(f.order, names.get(dup).order), names.get(dup).seen));
        }
        int size = names.size();
        Map<String, Integer> firstPos = new HashMap<>();
        Matcher fp = Pattern.compile("\\{\\{|\\{(?:\\?|if )([^{}]{1,120})\\}").matcher(text);
        while (fp.find()) if (fp.group(1) != null) firstPos.putIfAbsent(field(fp.group(1), 0).name, fp.start());
        // An {if} name already asked as {?} is not asked twice.
        for (Field f : ifs) if (!seen.contains(f.name)) { seen.add(f.name); names.add(f); }
        // seen becomes a character offset here, so {if} and {?} questions interleave by their
        // place in the text.
        if (size < names.size()) // {if} questions were added: rank every question by its first position in the text
            for (int i = 0; i < names.size(); i++)
                names.set(i, new Field(names.get(i).name, names.get(i).type, names.get(i).choices,
                        names.get(i).order, firstPos.getOrDefault(names.get(i).name, i)));
        names.sort((a, b2) -> a.order != b2.order ? Integer.compare(a.order, b2.order) : Integer.compare(a.seen, b2.seen));
        return names;
    }
    /** Inline other snippets written as {>title}, nested to a limited depth; unknown titles and
     *  cycles stay literal. {@code lookup}: title to body, or null when no such snippet exists. */
    public static String refs(String text, Function<String, String> lookup) {
        return refs(text, lookup, new HashSet<>(), 0);
    }
    private static String refs(String text, Function<String, String> lookup,
                               Set<String> path, int depth) {
        // At most five levels are inlined. Deeper references stay as literal {>title}.
        if (text == null || !text.contains("{>") || depth > 4) return text;
        Matcher m = REF.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String title = m.group(1).trim();
            // Cycles are detected case-insensitively. Only titles on the current chain are in
            // path, so the same snippet may still be inlined twice side by side.
            String key = title.toLowerCase(Locale.ROOT);
            String body = path.contains(key) ? null : lookup.apply(title); // cycles stay literal
            String repl = m.group();
            if (body != null) {
                path.add(key);
                repl = refs(body, lookup, path, depth + 1);
                path.remove(key);
            }
            // Quoting keeps "$" and "\" in bodies literal.
            m.appendReplacement(out, Matcher.quoteReplacement(repl));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static List<String> questions(String text) {
        List<String> out = new ArrayList<>();
        for (Field f : fields(text)) out.add(f.name);
        return out;
    }

    /** True when the body still holds unfilled placeholders such as {date}, {clip}, {?x} or {if x}. */
    public static boolean hasPlaceholders(String text) {
        // Escapes alone do not count as placeholders.
        Matcher m = IF.matcher(text);
        while (m.find()) if (m.group(1) != null) return true;
        m = P.matcher(text);
        while (m.find()) if (m.group(1) != null) return true;
        return false;
    }

    /**
     * @param answers map of question name to answer, may be null or miss entries (blank output)
     * @param clip    clipboard text for {clip}; null leaves {clip} blank
     */
    public static String fill(String text, LocalDateTime now, String clip, Map<String, String> answers) {
        // Blocks go first because P does not match {if} markers, which would otherwise be copied
        // literally.
        text = blocks(text, answers);

        Matcher m = P.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String token = m.group(), spec = m.group(1), rep;
            if (token.equals("{{")) rep = "{";
            else if (token.equals("}}")) rep = "}";
            else if (spec.startsWith("?")) {
                Field f = field(spec.substring(1), 0);
                rep = answers == null ? null : answers.get(f.name);
                rep = rep == null ? "" : rep;
                // \ / : * ? " < > | each become "-".
                if (f.type.equals("filename")) rep = rep.replaceAll("[\\\\/:*?\"<>|]", "-").trim();
            }
            else if (spec.startsWith("date")) {
                LocalDate d = now.toLocalDate();
                // The "+" is stripped before parsing, so {date-1} is yesterday and {date+1} is
                // tomorrow.
                if (spec.length() > 4) d = d.plusDays(Integer.parseInt(spec.substring(4).replace("+", "")));
                rep = d.format(DateTimeFormatter.ofPattern("MM/dd/yyyy", Locale.US));
            }
            else if (spec.equals("time")) rep = now.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
            else if (spec.equals("iso")) rep = now.toLocalDate().toString();
            else if (spec.equals("weekday")) rep = now.format(DateTimeFormatter.ofPattern("EEEE", Locale.US));
            else if (clip != null) rep = clip;
            else rep = ""; // {clip} with no clipboard text
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
