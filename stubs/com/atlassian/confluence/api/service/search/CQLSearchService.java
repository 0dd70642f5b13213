// Stand-in for the host's CQL search: evaluates a plain subset of CQL over the in-memory content store,
// giving only the content that the current user may view.
package com.atlassian.confluence.api.service.search;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentId;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.ExcerptHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

/**
 * Clauses {@code field op value} joined by AND and OR (AND binds tighter), then an optional
 * {@code order by field [asc|desc]}. Fields: id, type, space, space.key, title, text, label, parent,
 * ancestor, creator, created, lastmodified. Operators: =, !=, in, not in, ~, !~, and &lt; &lt;= &gt; &gt;=
 * on dates (yyyy-MM-dd or yyyy/MM/dd, optionally with HH:mm).
 */
public class CQLSearchService {
    private static final Set<String> FIELDS = Set.of("id", "type", "space", "space.key", "title", "text", "label",
            "parent", "ancestor", "creator", "created", "lastmodified");
    private static final Set<String> ORDER_FIELDS = Set.of("title", "created", "lastmodified", "id");
    private static final String OPERATOR_CHARS = "=!<>~";
    private static final String QUOTED = "\"";

    private final ContentEntityManager store;
    private final ExcerptHelper excerptHelper;
    private final PermissionManager permissionManager;

    public CQLSearchService(ContentEntityManager store, ExcerptHelper excerptHelper, PermissionManager permissionManager) {
        this.store = store;
        this.excerptHelper = excerptHelper;
        this.permissionManager = permissionManager;
    }

    /**
     * The expansions argument is ignored and each result carries only an id and a title, whereas
     * the host's search expands the requested properties.
     */
    public PageResponse<Content> searchContent(String cql, SimplePageRequest request, Expansion... expansions) {
        if (cql == null || cql.isBlank()) {
            throw new IllegalArgumentException("query parameter is required.");
        }
        Deque<String> tokens = tokenize(cql);
        Predicate<ContentEntityObject> filter = parseOr(tokens);
        Comparator<ContentEntityObject> order = parseOrder(tokens);
        if (!tokens.isEmpty()) {
            throw new BadRequestException("Unexpected '" + tokens.peek() + "' in CQL: " + cql);
        }
        // Every stored item is scanned and tested one by one, while the host answers CQL from its
        // search index; text ~ here is a plain pattern match over title and excerpt rather than an
        // index lookup.
        List<ContentEntityObject> matches = store.getAll().stream().filter(filter)
                .filter(content -> permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, content))
                .sorted(order).collect(Collectors.toList());
        int start = Math.min(request.getStart(), matches.size());
        int end = Math.min(matches.size(), start + request.getLimit());
        List<Content> page = matches.subList(start, end).stream()
                .map(content -> new Content(new ContentId(content.getId()), content.getTitle()))
                .collect(Collectors.toList());
        return new PageResponse<>(page, end < matches.size());
    }

    /**
     * Quoted strings become one token that starts with a double quote; \' and \" stand for the quote.
     */
    private static Deque<String> tokenize(String cql) {
        Deque<String> tokens = new ArrayDeque<>();
        int i = 0;
        while (i < cql.length()) {
            char c = cql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(' || c == ')' || c == ',') {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '\'' || c == '"') {
                StringBuilder value = new StringBuilder(QUOTED);
                i++;
                while (i < cql.length() && cql.charAt(i) != c) {
                    if (cql.charAt(i) == '\\' && i + 1 < cql.length()) {
                        i++;
                    }
                    value.append(cql.charAt(i++));
                }
                if (i >= cql.length()) {
                    throw new BadRequestException("Unterminated string in CQL: " + cql);
                }
                tokens.add(value.toString());
                i++;
            } else {
                int end = i;
                boolean operator = OPERATOR_CHARS.indexOf(c) >= 0;
                while (end < cql.length() && (operator ? OPERATOR_CHARS.indexOf(cql.charAt(end)) >= 0
                        : !Character.isWhitespace(cql.charAt(end)) && "()',\"".indexOf(cql.charAt(end)) < 0
                        && OPERATOR_CHARS.indexOf(cql.charAt(end)) < 0)) {
                    end++;
                }
                tokens.add(cql.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    private static boolean nextIs(Deque<String> tokens, String keyword) {
        return keyword.equalsIgnoreCase(tokens.peek());
    }

    private static String take(Deque<String> tokens) {
        if (tokens.isEmpty()) {
            throw new BadRequestException("CQL ends too early");
        }
        return tokens.poll();
    }

    private Predicate<ContentEntityObject> parseOr(Deque<String> tokens) {
        Predicate<ContentEntityObject> result = parseAnd(tokens);
        while (nextIs(tokens, "or")) {
            tokens.poll();
            result = result.or(parseAnd(tokens));
        }
        return result;
    }

    private Predicate<ContentEntityObject> parseAnd(Deque<String> tokens) {
        Predicate<ContentEntityObject> result = parseClause(tokens);
        while (nextIs(tokens, "and")) {
            tokens.poll();
            result = result.and(parseClause(tokens));
        }
        return result;
    }

    /**
     * A clause must start with a field, so a grouping parenthesis or a leading NOT, both valid in
     * the host's CQL, fails here as an unknown field.
     */
    private Predicate<ContentEntityObject> parseClause(Deque<String> tokens) {
        String field = take(tokens).toLowerCase();
        if (!FIELDS.contains(field)) {
            throw new BadRequestException("Unknown field '" + field + "'");
        }
        String op = take(tokens).toLowerCase();
        if (op.equals("not") && nextIs(tokens, "in")) {
            op = "not " + take(tokens).toLowerCase();
        }
        if (field.equals("created") || field.equals("lastmodified")) {
            return dateClause(field, op, parseValue(tokens));
        }
        if (op.endsWith("in")) {
            if (!"(".equals(take(tokens))) {
                throw new BadRequestException("'(' expected after " + op);
            }
            List<String> values = new ArrayList<>();
            String separator;
            do {
                values.add(parseValue(tokens).toLowerCase());
                separator = take(tokens);
            } while (separator.equals(","));
            if (!separator.equals(")")) {
                throw new BadRequestException("')' expected after the values of " + op);
            }
            boolean in = op.equals("in");
            return content -> in == values(content, field).stream().anyMatch(v -> values.contains(v.toLowerCase()));
        }
        String value = parseValue(tokens);
        switch (op) {
            case "=":
            case "!=":
                boolean equal = op.equals("=");
                return content -> equal == values(content, field).stream().anyMatch(value::equalsIgnoreCase);
            case "~":
            case "!~":
                boolean contains = op.equals("~");
                List<Pattern> terms = terms(value);
                return content -> contains == values(content, field).stream()
                        .anyMatch(v -> terms.stream().allMatch(term -> term.matcher(v).find()));
            default:
                throw new BadRequestException("Operator '" + op + "' is not supported for " + field);
        }
    }

    private static String parseValue(Deque<String> tokens) {
        String value = take(tokens);
        if (value.startsWith(QUOTED)) {
            return value.substring(1);
        }
        if (value.length() == 1 && "(),".contains(value) || OPERATOR_CHARS.indexOf(value.charAt(0)) >= 0) {
            throw new BadRequestException("A value is expected, not '" + value + "'");
        }
        // CQL functions such as currentUser() or now() are not evaluated in this stub; any name
        // followed by '(' fails, while the host computes them.
        if ("(".equals(tokens.peek())) {
            throw new BadRequestException("Unknown function '" + value + "'");
        }
        return value;
    }

    /**
     * Every whitespace-separated term must occur: * is a wildcard, /.../ is a regular expression.
     */
    private static List<Pattern> terms(String value) {
        List<Pattern> terms = new ArrayList<>();
        for (String term : value.trim().split("\\s+")) {
            String regex = term.length() > 1 && term.startsWith("/") && term.endsWith("/")
                    ? term.substring(1, term.length() - 1)
                    : Pattern.quote(term).replace("*", "\\E.*\\Q");
            try {
                terms.add(Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL));
            } catch (PatternSyntaxException e) {
                throw new BadRequestException("Invalid regular expression '" + term + "'");
            }
        }
        return terms;
    }

    private static Predicate<ContentEntityObject> dateClause(String field, String op, String value) {
        SimpleDateFormat format = new SimpleDateFormat((value.contains("/") ? "yyyy/MM/dd" : "yyyy-MM-dd")
                + (value.contains(":") ? " HH:mm" : ""));
        format.setLenient(false);
        Date bound;
        try {
            bound = format.parse(value);
        } catch (ParseException e) {
            throw new BadRequestException("Invalid date '" + value + "' for " + field);
        }
        if (!Set.of("=", "!=", "<", "<=", ">", ">=").contains(op)) {
            throw new BadRequestException("Operator '" + op + "' is not supported for " + field);
        }
        return content -> {
            Date date = date(content, field);
            if (date == null) {
                return false;
            }
            int cmp;
            try {
                // Compared at the precision the value is written in.
                cmp = format.parse(format.format(date)).compareTo(bound);
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
            switch (op) {
                case "=": return cmp == 0;
                case "!=": return cmp != 0;
                case "<": return cmp < 0;
                case "<=": return cmp <= 0;
                case ">": return cmp > 0;
                default: return cmp >= 0;
            }
        };
    }

    private static Date date(ContentEntityObject content, String field) {
        return field.equals("created") ? content.getCreationDate() : content.getLastModificationDate();
    }

    private List<String> values(ContentEntityObject content, String field) {
        List<String> values = new ArrayList<>();
        switch (field) {
            case "id":
                values.add(content.getIdAsString());
                break;
            case "type":
                values.add(content.getType());
                break;
            case "space":
            case "space.key":
                if (content.getSpace() != null) {
                    values.add(content.getSpace().getKey());
                }
                break;
            case "title":
                values.add(content.getTitle());
                break;
            case "text":
                values.add(content.getTitle() + " " + excerptHelper.getExcerpt(content));
                break;
            case "label":
                values.addAll(content.getLabels());
                break;
            case "parent":
                if (content instanceof Page && ((Page) content).getParent() != null) {
                    values.add(((Page) content).getParent().getIdAsString());
                }
                break;
            case "ancestor":
                for (Page p = content instanceof Page ? ((Page) content).getParent() : null; p != null; p = p.getParent()) {
                    values.add(p.getIdAsString());
                }
                break;
            default: // creator
                if (content.getCreator() != null) {
                    values.add(content.getCreator().getName());
                    values.add(content.getCreator().getKey().toString());
                }
        }
        return values;
    }

    private static Comparator<ContentEntityObject> parseOrder(Deque<String> tokens) {
        Comparator<ContentEntityObject> order = Comparator.comparingLong(ContentEntityObject::getId);
        if (!nextIs(tokens, "order")) {
            return order;
        }
        tokens.poll();
        if (!nextIs(tokens, "by")) {
            throw new BadRequestException("'by' expected after 'order'");
        }
        tokens.poll();
        String field = take(tokens).toLowerCase();
        if (!ORDER_FIELDS.contains(field)) {
            throw new BadRequestException("Cannot order by '" + field + "'");
        }
        if (field.equals("title")) {
            order = Comparator.comparing(ContentEntityObject::getTitle, String.CASE_INSENSITIVE_ORDER).thenComparing(order);
        } else if (!field.equals("id")) {
            order = Comparator.comparing((ContentEntityObject c) -> date(c, field),
                    Comparator.nullsFirst(Comparator.naturalOrder())).thenComparing(order);
        }
        if (nextIs(tokens, "desc")) {
            tokens.poll();
            order = order.reversed();
        } else if (nextIs(tokens, "asc")) {
            tokens.poll();
        }
        return order;
    }
}
