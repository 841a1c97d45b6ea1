/*
 * Checks the placeholder engine in Fill through its static entry points: fill for expansion,
 * fields and questions for what the user is asked, refs for inserting other snippets, and
 * hasPlaceholders. Each expected string is exact, so tests pin down escaping, date formats, answer
 * cleanup, block nesting, field order and merging, and reference limits.
 */
package net.fenmeno.snippets;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.Test;

import static org.junit.Assert.*;

/** Fill's rules. */
public class FillTest {
    /**
     * A fixed moment keeps every date and time expectation the same on each run.
     */
    static final LocalDateTime NOW = LocalDateTime.of(2026, 3, 1, 14, 5);

    /**
     * Answers come as alternating name, value pairs; an odd count throws at kv[i + 1].
     */
    static String fill(String text, String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return Fill.fill(text, NOW, null, m);
    }

    /**
     * Builds compact "name/type" tokens, adding choices only when present, for example
     * "x/choice[p, q]".
     */
    static String names(List<Fill.Field> fs) {
        StringBuilder b = new StringBuilder();
        for (Fill.Field f : fs) b.append(f.name).append('/').append(f.type).append(f.choices.isEmpty() ? "" : f.choices).append(' ');
        return b.toString().trim();
    }

    /**
     * Doubled braces become single literal braces, while unknown, empty or unclosed braces pass
     * through untouched.
     */
    @Test public void escapesAndUnknownBraces() {
        assertEquals("{date} {x} {} {clip", fill("{{date}} {x} {} {clip"));
        assertEquals("", fill("{clip}"));
    }

    @Test public void datesAndOffsets() {
        // The offsets step the fixed day back across a month end and forward one week.
        assertEquals("03/01/2026 02/28/2026 03/08/2026", fill("{date} {date-1} {date+7}"));
        assertEquals("2:05 PM 2026-03-01 Sunday", fill("{time} {iso} {weekday}"));
    }

    @Test public void filenameAnswersAreCleaned() {
        // The answer " a/b\c* d? " is trimmed, then each of / \ * ? becomes a dash, giving "a-b-c-
        // d-"; a plain question keeps slashes.
        assertEquals("a-b-c- d-", fill("{?f: filename}", "f", " a/b\\c* d? "));
        assertEquals("a/b", fill("{?t}", "t", "a/b"));
    }

    @Test public void blocks() {
        String t = "{if a}A{if b}B{/if}{/if}.";
        // Here "yes" and "x" count as true, while "No", blank and unanswered count as false.
        assertEquals("AB.", fill(t, "a", "yes", "b", "x"));
        assertEquals("A.", fill(t, "a", "yes", "b", "No"));
        assertEquals(".", fill(t, "a", " ", "b", "yes"));
        assertEquals(".", fill(t));
        // The "2." prefix is dropped from the condition name.
        assertEquals("U", fill("{if 2. u}U{/if}", "u", "y"));
        // Escaped tags stay literal even inside a real block, so the real block ends at the first
        // unescaped {/if}.
        assertEquals("{if a}A{/if} x{/if}", fill("{{if a}}A{{/if}} {if a}x{{/if}}{/if}", "a", "yes"));
        assertEquals("", names(Fill.fields("{{if a}}A{{/if}}")));
        assertFalse(Fill.hasPlaceholders("{{if a}}"));
    }

    @Test public void fieldsOrderAndMerge() {
        // Numbered names come first by number, then unnumbered ones; a repeated name merges into
        // one field whose first explicit type wins, so y stays date despite the later url.
        assertEquals("b/text a/text c/text", names(Fill.fields("{?c} {?2. a} {?1. b}")));
        assertEquals("x/choice[p, q] y/date", names(Fill.fields("{?x} {?y} {?x: p | q} {?y: date} {?y: url}")));
        assertEquals("x/text go/yes z/text", names(Fill.fields("{?x} {if go}{?z}{/if}")));
        assertEquals("go/url", names(Fill.fields("{?go: url}{if go}!{/if}")));
    }

    @Test public void refs() {
        Map<String, String> bodies = new HashMap<>();
        bodies.put("a", "A{>b}");
        bodies.put("b", "B{>A}");
        bodies.put("cash", "$1 \\n");
        for (int i = 0; i < 7; i++) bodies.put("d" + i, i + "{>d" + (i + 1) + "}");
        Function<String, String> look = t -> bodies.get(t.toLowerCase());
        // a pulls in b, but b's {>A} names a body already being expanded, so it stays literal, as
        // does an unknown name.
        assertEquals("AB{>A} {>nope}", Fill.refs("{>a} {>nope}", look));
        // Bodies containing $ and backslashes must be inserted verbatim.
        assertEquals("$1 \\n$1 \\n", Fill.refs("{>cash}{>cash}", look));
        // Expansion stops after five nested bodies, leaving {>d5} literal.
        assertEquals("01234{>d5}", Fill.refs("{>d0}", look));
    }

    @Test public void hasPlaceholders() {
        assertFalse(Fill.hasPlaceholders("{{date}} {x}"));
        assertTrue(Fill.hasPlaceholders("{if x}"));
        assertTrue(Fill.hasPlaceholders("{clip}"));
        assertEquals(List.of("b", "a"), Fill.questions("{?a} {?1. b}"));
    }
}
