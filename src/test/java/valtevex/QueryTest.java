/*
 * Runs Query actions directly on one H2 in-memory connection, with no Transactor, checking update
 * counts, rows read in order, a failure for every bad row, failed parameter binding and a mapped
 * Atom. The age column is varchar, so reading it as a number fails for non-numeric text.
 */
package valtevex;

import fj.Semigroup;
import fj.data.List;
import fj.data.NonEmptyList;
import fj.data.Validation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QueryTest {
    /**
     * Reads name and age together; accumulate keeps the failure from each column that fails.
     */
    static final Composite<String> person = rs -> Atom.string.read(rs, new Index(1)).nel()
            .accumulate(Semigroup.nonEmptyListSemigroup(), Atom.num.read(rs, new Index(2)).nel(), (n, a) -> n + " " + a);
    Connection c;

    @Before
    public void open() throws SQLException {
        c = DriverManager.getConnection("jdbc:h2:mem:");
        c.createStatement().execute("create table p (name varchar(20), age varchar(20))");
    }

    @After
    public void close() throws SQLException {
        c.close();
    }

    Validation<NonEmptyList<SQLException>, Integer> insert(Atom.SetParam... params) {
        return Query.prepare("insert into p values (?, ?), (?, ?)", params).update().run(c);
    }

    @Test
    public void updateCountsAndQueryReadsRowsInOrder() throws SQLException {
        ArrayList<PreparedStatement> made = new ArrayList<>();
        // Binds 4 as usual but records each statement it is bound into, here the insert and then
        // the select.
        Atom.SetParam four = (ps, i) -> {
            made.add(ps);
            return Atom.num.set(4).set(ps, i);
        };
        assertEquals(2, (int) insert(Atom.string.set("bob"), four, Atom.string.set("ann"), Atom.num.set(3)).success());
        // Both rows have age at most 4; ordering by age puts ann (3) before bob (4).
        assertEquals(List.list("ann 3", "bob 4"),
                Query.prepare("select * from p where age <= ? order by age", four).query(person).run(c).success());
        assertTrue(made.get(0).isClosed() && made.get(1).isClosed());
    }

    @Test
    public void queryFailsWithEveryBadRow() {
        // Rows x and y hold non-numeric ages, so with rows ordered by name the first two reads
        // fail and both z rows read fine.
        insert(Atom.string.set("x"), Atom.string.set("x"), Atom.string.set("y"), Atom.string.set("y"));
        insert(Atom.string.set("z"), Atom.num.set(1), Atom.string.set("z"), Atom.num.set(1));
        List<SQLException> failures = Query.prepare("select * from p order by name").query(person).run(c).fail().toList();
        assertEquals(2, failures.length());
        assertTrue(failures.head().getMessage().contains("\"x\"") && failures.index(1).getMessage().contains("\"y\""));
        // A missing table gives a single failure, not one per row.
        assertEquals(1, Query.prepare("select * from nowhere").query(person).run(c).fail().length());
    }

    @Test
    public void failedBindingFailsTheUpdate() {
        // Three parameters for two placeholders: binding the third fails, and that failure fails
        // the update.
        assertTrue(Query.prepare("insert into p values (?, ?)", Atom.string.set("bob"), Atom.num.set(4),
                Atom.num.set(5)).update().run(c).fail().head().getMessage().contains("parameterIndex"));
        // The failed binding leaves the table empty.
        assertEquals(List.nil(), Query.prepare("select * from p").query(person).run(c).success());
    }

    @Test
    public void xmapWritesAndReadsItsOwnType() {
        // Stores true as 1 and false as 0; reading maps 1 to true and any other number to false.
        Atom<Boolean> flag = Atom.num.xmap(n -> n == 1, b -> b ? 1 : 0);
        insert(Atom.string.set("t"), flag.set(true), Atom.string.set("f"), flag.set(false));
        assertEquals(List.list("f 0 false", "t 1 true"), Query.prepare("select name, age, age from p order by name")
                .query(rs -> person.read(rs).map(s -> s + " " + flag.read(rs, new Index(3)).success())).run(c).success());
    }
}
