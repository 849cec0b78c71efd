/*
 * Builds database actions from an SQL string and a sequence of parameter binders. prepare only
 * stores both, and update and query each return a DbAction that, when run on a Connection,
 * prepares the statement, binds the parameters and executes it. query reads every row through a
 * Composite and gathers all row failures rather than stopping at the first.
 */
package valtevex;

import fj.Unit;
import fj.data.Java;
import fj.data.List;
import fj.data.NonEmptyList;
import fj.data.Validation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A query builder.
 */
public class Query {
    public static QueryBuilder prepare(String sql, Atom.SetParam... params) {
        return new QueryBuilder(sql, params);
    }

    public static class QueryBuilder {
        final String sql;
        final Atom.SetParam[] params;

        public QueryBuilder(String sql, Atom.SetParam[] params) {
            this.sql = sql;
            this.params = params;
        }

        public DbAction<Integer> update() {
            return DbAction.db(c -> {
                // Try-with-resources closes the statement, and with it any ResultSet it produced,
                // whether execution succeeds or throws.
                try (PreparedStatement stmt = c.prepareStatement(sql)) {
                    setParams(stmt, params);
                    return stmt.executeUpdate();
                }
            });
        }

        public <A> DbAction<List<A>> query(Composite<A> comp) {
            return DbAction.dbV(c -> {
                try (PreparedStatement stmt = c.prepareStatement(sql)) {
                    setParams(stmt, params);
                    ResultSet rs = stmt.executeQuery();
                    ArrayList<A> array = new ArrayList<>();
                    ArrayList<SQLException> failures = new ArrayList<>();
                    while (rs.next()) {
                        Validation<NonEmptyList<SQLException>, A> v = comp.read(rs);
                        if (v.isFail()) {
                            failures.addAll(v.fail().toCollection());
                        } else {
                            array.add(v.success());
                        }
                    }
                    if (failures.isEmpty()) {
                        return Validation.success(Java.<A>ArrayList_List().f(array));
                    } else {
                        // The first collected failure becomes the head of the non-empty list and
                        // the rest keep their order, so errors from the earliest failing row come
                        // first.
                        SQLException head = failures.remove(0);
                        return Validation.fail(NonEmptyList.nel(head, Java.<SQLException>ArrayList_List().f(failures)));
                    }
                } catch (SQLException e) {
                    // A failure in preparing, binding, executing or stepping through rows arrives
                    // here as a one-element failure list.
                    return Validation.<SQLException, List<A>>fail(e).nel();
                }
            });
        }
    }

    private static PreparedStatement setParams(PreparedStatement stmt, Atom.SetParam[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // JDBC parameter positions start at 1, so the binder at array slot 0 fills placeholder
            // 1.
            Validation<SQLException, Unit> bound = params[i].set(stmt, new Index(i+1));
            if (bound.isFail()) {
                throw bound.fail();
            }
        }
        return stmt;
    }
}
