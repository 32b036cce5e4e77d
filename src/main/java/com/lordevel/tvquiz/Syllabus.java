package com.lordevel.tvquiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-term unit table loaded from {@code assets/syllabus.json}: a top-level
 * (Auto) table, optional per-system tables (六三制 / 五四制), per-cell edition
 * families, and per-system family lists.
 *
 * <p>Each read lookup is keyed {@code grade|term|subject}, with term 1=上,
 * 2=下; subject ids are {@code Subjects.MATH=0 / CHINESE=1 / ENGLISH=2}
 * (other subjects have no table).
 */
public final class Syllabus {

    /** System mode ids. */
    public static final int EDITION_AUTO = 0;
    public static final int EDITION_SIX_THREE = 1;
    public static final int EDITION_FIVE_FOUR = 2;

    public static final String SYSTEM_SIX_THREE = "六三制";
    public static final String SYSTEM_FIVE_FOUR = "五四制";

    /** UI labels indexed by EDITION_*. */
    public static final String[] EDITION_LABELS = {"自动（题量最多）", "六三制", "五四制"};

    /** Upper bound on the number of units in one term's book. */
    public static final int MAX_UNITS = 24;

    public static final class Unit {
        /** Unit title. */
        public final String name;
        /** Topic tags that belong to this unit. */
        public final String[] match;
        Unit(String name, String[] match) {
            this.name = name;
            this.match = match;
        }
        /** Display label, e.g. "第 3 单元 · 机械运动". */
        public String label(int n) {
            return "\u7b2c " + n + " \u5355\u5143 \u00b7 " + name;
        }
    }

    /** Term scope ids. */
    public static final int TERM_ALL = 0;
    public static final int TERM_FIRST = 1;
    public static final int TERM_SECOND = 2;
    /** UI labels indexed by TERM_*. */
    public static final String[] TERM_LABELS = {"全学年", "上册", "下册"};

    /**
     * Indexed by EDITION_* id: 0 Auto, 1 and 2 the systems. empty() and fromJson both add exactly
     * three entries in that order, and mode() keeps every lookup in range.
     */
    private final List<Map<String, List<Unit>>> books;
    private final List<Map<String, String>> editionByCell; // per system mode, "g|t|s" -> family
    private final Map<String, String[]> systemFamilies;    // "六三制" -> families

    private Syllabus(List<Map<String, List<Unit>>> books,
                     List<Map<String, String>> editionByCell,
                     Map<String, String[]> systemFamilies) {
        this.books = books;
        this.editionByCell = editionByCell;
        this.systemFamilies = systemFamilies;
    }

    /** Empty fact: every query degrades (units and editions unavailable). */
    public static Syllabus empty() {
        List<Map<String, List<Unit>>> books = new ArrayList<>();
        List<Map<String, String>> editions = new ArrayList<>();
        // One entry per EDITION_* mode, keeping list indexes equal to mode ids.
        for (int i = 0; i < 3; i++) {
            books.add(Collections.<String, List<Unit>>emptyMap());
            editions.add(Collections.<String, String>emptyMap());
        }
        return new Syllabus(Collections.unmodifiableList(books),
                Collections.unmodifiableList(editions),
                Collections.<String, String[]>emptyMap());
    }

    /** Unknown modes fall back to Auto. */
    private static int mode(int systemMode) {
        return (systemMode == EDITION_SIX_THREE || systemMode == EDITION_FIVE_FOUR)
                ? systemMode : EDITION_AUTO;
    }

    public String editionFor(int grade, int term, int subject) {
        return editionFor(grade, term, subject, EDITION_AUTO);
    }

    /** The version family for one (grade, term, subject) cell in a system mode,
        or "" when that cell has none. */
    public String editionFor(int grade, int term, int subject, int systemMode) {
        // The list always holds an entry for every mode, so only the cell lookup can miss.
        String edition = editionByCell.get(mode(systemMode)).get(key(grade, term, subject));
        return edition == null ? "" : edition;
    }

    /** True when the mode's table has the cell: Auto checks its unit table,
        a system its edition table. */
    public boolean hasCell(int grade, int term, int subject, int systemMode) {
        int m = mode(systemMode);
        if (m == EDITION_AUTO) {
            return books.get(EDITION_AUTO).containsKey(key(grade, term, subject));
        }
        return editionByCell.get(m).containsKey(key(grade, term, subject));
    }

    /** The edition scope for one cell: Auto = the one family (or nothing);
        a system = the listed families of that system. */
    public String[] familiesFor(int grade, int term, int subject, int systemMode) {
        int m = mode(systemMode);
        if (m == EDITION_AUTO) {
            String one = editionFor(grade, term, subject, EDITION_AUTO);
            return one.isEmpty() ? new String[0] : new String[]{one};
        }
        // Keyed by system name; these literals must match the keys written under "systemFamilies".
        // The array is cloned so callers cannot alter the shared one.
        String[] fams = systemFamilies.get(m == EDITION_SIX_THREE ? "六三制" : "五四制");
        return fams == null ? new String[0] : fams.clone();
    }

    /** The extra SQL clause pinning the edition family list: "" for empty,
        " AND edition_family = ?" for one, or " AND edition_family IN (?,…)"
        for several. The caller adds one placeholder arg per family. */
    public static String editionWhere(int n) {
        // E.g. n = 3 gives " AND edition_family IN (?,?,?)".
        if (n <= 0) return "";
        if (n == 1) return " AND edition_family = ?";
        StringBuilder sb = new StringBuilder(" AND edition_family IN (");
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.append(')').toString();
    }

    public static Syllabus fromJson(String json) {
        Map<String, Object> root = asObject(Json.parse(json), "root");
        List<Map<String, List<Unit>>> books = new ArrayList<>();
        List<Map<String, String>> editions = new ArrayList<>();
        // The top level is the Auto table; system tables and families are optional.
        books.add(parseBooks(root.get("grades"), true));
        editions.add(parseEditions(root.get("editionByCell")));
        Map<String, String[]> families = new HashMap<>();
        Object fam = root.get("systemFamilies");
        if (fam != null) {
            // Every key is kept, but only the two system names are ever looked up.
            for (Map.Entry<String, Object> e : asObject(fam, "systemFamilies").entrySet()) {
                List<Object> arr = asArray(e.getValue(), "systemFamilies[]");
                List<String> names = new ArrayList<>();
                for (Object o : arr) {
                    names.add(asString(o, "systemFamilies[][]"));
                }
                families.put(e.getKey(), names.toArray(new String[0]));
            }
        }
        Object systems = root.get("systems");
        Map<String, Object> systemsObj = systems == null
                ? Collections.<String, Object>emptyMap() : asObject(systems, "systems");
        // Systems are appended in mode order 1 then 2, so list index equals mode id.
        for (int mode = EDITION_SIX_THREE; mode <= EDITION_FIVE_FOUR; mode++) {
            String name = mode == EDITION_SIX_THREE ? "六三制" : "五四制";
            Object raw = systemsObj.get(name);
            // Empty maps still fill the slot so later modes keep their index.
            if (raw == null) { // missing system: empty tables
                books.add(Collections.<String, List<Unit>>emptyMap());
                editions.add(Collections.<String, String>emptyMap());
                continue;
            }
            Map<String, Object> sys = asObject(raw, "systems." + name);
            books.add(parseBooks(sys.get("grades"), false));
            editions.add(parseEditions(sys.get("editionByCell")));
        }
        return new Syllabus(Collections.unmodifiableList(books),
                Collections.unmodifiableList(editions),
                Collections.unmodifiableMap(families));
    }

    /** Parses one editionByCell table; absent yields an empty map. */
    private static Map<String, String> parseEditions(Object raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return Collections.unmodifiableMap(out);
        for (Map.Entry<String, Object> e : asObject(raw, "editionByCell").entrySet()) {
            out.put(e.getKey(), asString(e.getValue(), "editionByCell[]"));
        }
        return Collections.unmodifiableMap(out);
    }

    /** Parses one grades table (the top level or one system's). When
        {@code required} is false a missing table yields an empty map
        instead of an error. */
    private static Map<String, List<Unit>> parseBooks(Object raw, boolean required) {
        Map<String, List<Unit>> out = new HashMap<>();
        if (raw == null) {
            if (required) {
                throw new IllegalArgumentException("syllabus: missing grades");
            }
            return Collections.unmodifiableMap(out);
        }
        for (Map.Entry<String, Object> grade : asObject(raw, "grades").entrySet()) {
            // Grade and term keys must be decimal integers; anything else throws.
            int g = intKey(grade.getKey(), "grade");
            for (Map.Entry<String, Object> term : asObject(grade.getValue(),
                    "grade " + g).entrySet()) {
                int t = intKey(term.getKey(), "term");
                // Only 1 and 2 are stored; TERM_ALL is a query scope, never a table key.
                if (t != TERM_FIRST && t != TERM_SECOND) {
                    throw new IllegalArgumentException("syllabus: bad term index " + t);
                }
                for (Map.Entry<String, Object> subject : asObject(term.getValue(),
                        "term " + t).entrySet()) {
                    int s = subjectId(subject.getKey());
                    List<Object> units = asArray(subject.getValue(), "unit list");
                    List<Unit> list = new ArrayList<>();
                    // Name and alias uniqueness is per book (one subject in one term); the same
                    // alias may appear in another book.
                    Set<String> seenNames = new LinkedHashSet<>();
                    Set<String> seenAliases = new LinkedHashSet<>();
                    for (Object item : units) {
                        Map<String, Object> obj = asObject(item, "unit");
                        String name = asString(obj.get("name"), "unit.name");
                        // One empty or repeated unit name rejects the whole file.
                        if (name.isEmpty() || !seenNames.add(name)) {
                            throw new IllegalArgumentException(
                                    "syllabus: duplicate/empty unit name " + name);
                        }
                        List<Object> match = asArray(obj.get("match"), "unit.match");
                        List<String> aliases = new ArrayList<>();
                        for (Object a : match) {
                            String alias = asString(a, "unit.match[]");
                            // % and _ would act as LIKE wildcards; quotes are rejected too.
                            if (alias.isEmpty() || alias.indexOf('%') >= 0
                                    || alias.indexOf('_') >= 0 || alias.indexOf('\'') >= 0) {
                                throw new IllegalArgumentException(
                                        "syllabus: unsafe alias " + alias);
                            }
                            // Each alias belongs to one unit within a book.
                            if (!seenAliases.add(alias)) {
                                throw new IllegalArgumentException(
                                        "syllabus: duplicate alias " + alias);
                            }
                            aliases.add(alias);
                        }
                        // A unit must contribute at least one tag, or selecting it could never
                        // match a topic.
                        if (aliases.isEmpty()) {
                            throw new IllegalArgumentException("syllabus: empty unit " + name);
                        }
                        list.add(new Unit(name, aliases.toArray(new String[0])));
                    }
                    // Checked after the book is built; e.g. 25 units rejects the file.
                    if (list.size() > MAX_UNITS) {
                        throw new IllegalArgumentException("syllabus: too many units");
                    }
                    out.put(key(g, t, s), Collections.unmodifiableList(list));
                }
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /** Number of cells in the Auto unit table. */
    public int bookCount() {
        // Counts (grade, term, subject) cells, not units.
        return books.get(EDITION_AUTO).size();
    }

    public List<Unit> book(int grade, int term, int subject) {
        return book(grade, term, subject, EDITION_AUTO);
    }

    /** The unit list for one (grade, term, subject) in a system mode; empty
        when the cell is absent. */
    public List<Unit> book(int grade, int term, int subject, int systemMode) {
        // Unknown modes read the Auto table.
        List<Unit> units = books.get(mode(systemMode)).get(key(grade, term, subject));
        return units == null ? Collections.<Unit>emptyList() : units;
    }

    /** Units of one term; 0 when the table has none for it. */
    public int unitCount(int grade, int term, int subject) {
        return unitCount(grade, term, subject, EDITION_AUTO);
    }

    public int unitCount(int grade, int term, int subject, int systemMode) {
        return book(grade, term, subject, systemMode).size();
    }

    /**
     * The largest unit count across the three content subjects for a grade
     * and term.
     */
    public int maxUnits(int grade, int term) {
        return maxUnits(grade, term, EDITION_AUTO);
    }

    public int maxUnits(int grade, int term, int systemMode) {
        int best = 0;
        // Relies on MATH, CHINESE and ENGLISH being the contiguous ids 0..2; OTHER has no table.
        for (int s = Subjects.MATH; s <= Subjects.ENGLISH; s++) {
            int n = unitCount(grade, term, s, systemMode);
            if (n > best) best = n;
        }
        return best;
    }

    public String[] matchNames(int grade, int term, int subject, int roll) {
        return matchNames(grade, term, subject, roll, EDITION_AUTO);
    }

    /**
     * Tags of the first {@code roll} units (capped at the unit count). Empty
     * when {@code roll <= 0} or the subject has no units for the term.
     */
    public String[] matchNames(int grade, int term, int subject, int roll, int systemMode) {
        List<Unit> units = book(grade, term, subject, systemMode);
        if (roll <= 0 || units.isEmpty()) return new String[0];
        // Cumulative: roll 3 with 5 units returns the tags of units 1 to 3; roll 10 returns all 5.
        int n = Math.min(roll, units.size());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            for (String a : units.get(i).match) out.add(a);
        }
        return out.toArray(new String[0]);
    }

    /** Label of unit {@code min(roll, count)}; "" when {@code roll <= 0} or
        the subject has no units for the term. */
    public String unitLabel(int grade, int term, int subject, int roll) {
        return unitLabel(grade, term, subject, roll, EDITION_AUTO);
    }

    public String unitLabel(int grade, int term, int subject, int roll, int systemMode) {
        List<Unit> units = book(grade, term, subject, systemMode);
        if (roll <= 0 || units.isEmpty()) return "";
        // Unit numbers are 1-based: roll 10 with 5 units labels unit 5 from index 4.
        int n = Math.min(roll, units.size());
        return units.get(n - 1).label(n);
    }

    /** The extra SQL clause scoping to a term; rows labelled 全 join either
        term. */
    public static String termWhere(int term) {
        // TERM_ALL and unknown ids add no clause.
        if (term == TERM_FIRST) return " AND term IN ('\u4e0a','\u5168')";
        if (term == TERM_SECOND) return " AND term IN ('\u4e0b','\u5168')";
        return "";
    }

    /**
     * The extra SQL clause scoping by unit tags, with two '?' per name as
     * produced by {@link #unitArgs}: the topic either equals the tag exactly
     * or ends with "：" followed by the tag.
     */
    public static String unitWhere(String[] names) {
        if (names == null || names.length == 0) return "";
        StringBuilder sb = new StringBuilder(" AND (");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) sb.append(" OR ");
            // The order must match unitArgs: the LIKE argument comes first, then the exact one.
            sb.append("(topic LIKE ? OR topic = ?)");
        }
        return sb.append(')').toString();
    }

    public static String[] unitArgs(String[] names) {
        if (names == null || names.length == 0) return new String[0];
        // Two arguments per name, e.g. 3 names give 6. Aliases containing % or _ were rejected at
        // load, so the leading % is the only wildcard.
        String[] out = new String[names.length * 2];
        for (int i = 0; i < names.length; i++) {
            out[i * 2] = "%\uFF1A" + names[i];
            out[i * 2 + 1] = names[i];
        }
        return out;
    }

    private static String key(int grade, int term, int subject) {
        // E.g. grade 7, term 1, math gives "7|1|0"; editionByCell keys in the JSON must use this
        // same form.
        return grade + "|" + term + "|" + subject;
    }

    /** IDs match {@code Subjects.MATH / CHINESE / ENGLISH}. */
    private static int subjectId(String name) {
        if ("\u6570\u5b66".equals(name)) return Subjects.MATH;
        if ("\u8bed\u6587".equals(name)) return Subjects.CHINESE;
        if ("\u82f1\u8bed".equals(name)) return Subjects.ENGLISH;
        throw new IllegalArgumentException("syllabus: unsupported subject " + name);
    }

    private static int intKey(String s, String what) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("syllabus: bad " + what + " key " + s);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asObject(Object o, String where) {
        if (!(o instanceof Map)) {
            throw new IllegalArgumentException("syllabus: object expected for " + where);
        }
        // Unchecked: assumes the JSON parser produces String keys.
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asArray(Object o, String where) {
        if (!(o instanceof List)) {
            throw new IllegalArgumentException("syllabus: array expected for " + where);
        }
        return (List<Object>) o;
    }

    private static String asString(Object o, String where) {
        if (!(o instanceof String)) {
            throw new IllegalArgumentException("syllabus: string expected for " + where);
        }
        return (String) o;
    }
}
