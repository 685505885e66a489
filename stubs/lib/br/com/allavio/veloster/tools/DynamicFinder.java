/* Stand-in for the maker's veloster library, written from the app's calls. */
package br.com.allavio.veloster.tools;

import br.com.allavio.veloster.orm.Veloster;
import br.com.allavio.veloster.sql.type.Between;
import br.com.allavio.veloster.sql.type.Criteria;
import br.com.allavio.veloster.sql.type.Eq;
import br.com.allavio.veloster.sql.type.IsNull;
import br.com.allavio.veloster.sql.type.Ne;
import br.com.allavio.veloster.sql.type.SqlType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Serves a repository interface: RepositoryModel's methods go to the Veloster; any other name is
 * read as find|findAll|count [By Cond (And Cond)*] [Order[By] Prop [Order] [Desc]], where Cond is
 * a property with an optional IsNull, NotIsNull, Between, IgnoreCase, StartsWith or AnyWhere.
 */
class DynamicFinder<T> implements InvocationHandler {

    private final Class<T> entityClass;
    private final Veloster<T> veloster;

    DynamicFinder(Class<T> entityClass) {
        this.entityClass = entityClass;
        this.veloster = new Veloster<T>(entityClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        int n = args == null ? 0 : args.length;
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) return proxy == args[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            return "DynamicFinder<" + entityClass.getSimpleName() + ">";
        }
        switch (name + "/" + n) {
            case "persist/1": veloster.persist((T) args[0]); return null;
            case "merge/1": veloster.merge((T) args[0]); return null;
            case "remove/1": veloster.delete((T) args[0]); return null;
            case "load/1": return veloster.load(args[0] == null ? null : ((Number) args[0]).longValue());
            case "list/0": return veloster.list();
            case "count/0": return returnCount(method, veloster.count());
            case "createCriteria/0": return veloster.createCriteria();
            case "getVeloster/0": return veloster;
            case "listByCriteria/3": {
                Criteria<T> c = (Criteria<T>) args[0];
                c.setOffset((Integer) args[1]);
                c.setLimit((Integer) args[2]);
                return c.list();
            }
            default: return find(method, args == null ? new Object[0] : args);
        }
    }

    private Object find(Method method, Object[] args) {
        String rest = method.getName();
        String prefix = rest.startsWith("findAll") ? "findAll" : rest.startsWith("find") ? "find" : rest.startsWith("count") ? "count" : null;
        if (prefix == null) throw new UnsupportedOperationException("Not a finder: " + method);
        rest = rest.substring(prefix.length());

        String orderPart = null;
        int o = token(rest, "Order");
        if (o >= 0) {
            orderPart = rest.substring(o + "Order".length());
            rest = rest.substring(0, o);
        }
        if (rest.startsWith("By")) rest = rest.substring(2);

        Criteria<T> criteria = new Criteria<T>(entityClass);
        int arg = 0;
        while (rest.length() > 0) {
            int and = token(rest, "And");
            String term = and >= 0 ? rest.substring(0, and) : rest;
            rest = and >= 0 ? rest.substring(and + 3) : "";
            arg = addTerm(criteria, term, args, arg);
        }

        if (orderPart != null) {
            if (orderPart.startsWith("By")) orderPart = orderPart.substring(2);
            boolean desc = orderPart.endsWith("Desc");
            if (desc) orderPart = orderPart.substring(0, orderPart.length() - 4);
            if (orderPart.endsWith("Order")) orderPart = orderPart.substring(0, orderPart.length() - 5);
            if (desc) criteria.orderByDesc(property(orderPart));
            else criteria.orderBy(property(orderPart));
        }

        if (prefix.equals("count")) return returnCount(method, criteria.count());
        if (prefix.equals("findAll") || List.class.isAssignableFrom(method.getReturnType())) return criteria.list();
        criteria.setLimit(1);
        List<T> rows = criteria.list();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Adds one condition and returns the index of the next unused argument. */
    private int addTerm(Criteria<T> criteria, String term, Object[] args, int arg) {
        if (term.endsWith("NotIsNull")) {
            criteria.add(property(cut(term, "NotIsNull")), new Ne(null));
            return arg;
        }
        if (term.endsWith("IsNull")) {
            criteria.add(property(cut(term, "IsNull")), new IsNull());
            return arg;
        }
        // A zero-argument overload of a condition: the condition is left out.
        if (arg >= args.length) return arg;
        if (term.endsWith("Between")) {
            criteria.add(property(cut(term, "Between")), new Between(args[arg], args[arg + 1]));
            return arg + 2;
        }
        if (term.endsWith("IgnoreCase")) {
            criteria.add(property(cut(term, "IgnoreCase")), new Like("upper(%s) = upper(?)", args[arg]));
        } else if (term.endsWith("StartsWith")) {
            criteria.add(property(cut(term, "StartsWith")), new Like("%s like ?", args[arg] + "%"));
        } else if (term.endsWith("AnyWhere")) {
            criteria.add(property(cut(term, "AnyWhere")), new Like("%s like ?", "%" + args[arg] + "%"));
        } else {
            criteria.add(property(term), new Eq<Object>(args[arg]));
        }
        return arg + 1;
    }

    private static Object returnCount(Method method, long count) {
        Class<?> t = method.getReturnType();
        return t == int.class || t == Integer.class ? (Object) (int) count : (Object) count;
    }

    /** Index of a keyword that starts a new capitalised word, or -1. */
    private static int token(String s, String keyword) {
        for (int i = s.indexOf(keyword); i >= 0; i = s.indexOf(keyword, i + 1)) {
            int end = i + keyword.length();
            if (end == s.length() || Character.isUpperCase(s.charAt(end))) return i;
        }
        return -1;
    }

    private static String cut(String term, String suffix) {
        return term.substring(0, term.length() - suffix.length());
    }

    private static String property(String capitalised) {
        return Character.toLowerCase(capitalised.charAt(0)) + capitalised.substring(1);
    }

    /** A text comparison whose pattern names the column as %s. */
    private static class Like extends SqlType {
        private final String pattern;
        private final Object value;

        Like(String pattern, Object value) {
            this.pattern = pattern;
            this.value = value;
        }

        @Override
        protected String toSql(String column, Field field, List<Object> args) {
            args.add(value);
            return String.format(pattern, column);
        }
    }
}
