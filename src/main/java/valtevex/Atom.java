/*
 * Pairs a JDBC parameter setter with a column reader for one Java type, and turns any SQLException
 * they throw into a Validation failure instead of letting it escape. set captures a value and
 * returns a SetParam that binds it later at whatever index the caller supplies, while read pulls a
 * value from the current row. xmap builds an Atom for another type by converting through the two
 * functions around the same setter and reader.
 */
package valtevex;

import fj.F;
import fj.Try;
import fj.TryEffect;
import fj.Unit;
import fj.data.Validation;
import fj.function.Try2;
import fj.function.TryEffect3;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An atom in valtevex is the smallest possible translation between column data and a Java value.
 */
public class Atom<A> {
    private final TryEffect3<A, PreparedStatement, Index, SQLException> setParam;
    private final Try2<ResultSet, Index, A, SQLException> read;

    public static Atom<String> string = new Atom<>((s, statement, index) -> {
        statement.setString(index.value, s);
    }, (r, i) -> {
        return r.getString(i.value);
    });

    /**
     * getInt returns 0 for an SQL NULL column, so this atom reads NULL as 0 rather than null.
     */
    public static Atom<Integer> num = new Atom<>((n, statement, index) -> {
        statement.setInt(index.value, n);
    }, (r, i) -> {
        return r.getInt(i.value);
    });

    public interface SetParam {
        public Validation<SQLException, Unit> set(PreparedStatement ps, Index idx);
    }

    public Atom(TryEffect3<A, PreparedStatement, Index, SQLException> f,
                Try2<ResultSet, Index, A, SQLException> r) {
        setParam = f;
        read = r;
    }

    public Validation<SQLException, A> read(ResultSet row, Index ix) {
        return Try.f(read).f(row, ix);
    }

    public SetParam set(A a) {
        return (ps, idx) ->
                TryEffect.f(setParam).f(a, ps, idx);
    }

    public <B> Atom<B> xmap(F<A, B> f, F<B, A> g) {
        return new Atom<>((b, stmt, idx) -> setParam.f(g.f(b), stmt, idx),
                (r, i) -> f.f(read.f(r, i)));
    }
}
