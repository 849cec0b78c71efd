/*
 * Tests DataSourceTransactor against an H2 in-memory database: a committed insert is visible to a
 * later transaction, and a failing action rolls back its earlier work and completes exceptionally
 * with its first SQLException as the cause, any further ones suppressed.
 */
package valtevex;

import fj.data.List;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;

import java.sql.SQLException;
import java.util.concurrent.CompletionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class DataSourceTransactorTest {
    final JdbcDataSource dataSource = new JdbcDataSource();
    final DbAction<List<String>> names = Query.prepare("select name from t").query(rs -> Atom.string.read(rs, new Index(1)).nel());

    <A> A transact(DbAction<A> action) {
        return new DataSourceTransactor(dataSource).transact(action).toCompletableFuture().join();
    }

    @Before
    public void create() {
        // A fresh name per test keeps tests apart; DB_CLOSE_DELAY=-1 keeps the database alive
        // between transactions, since each transact closes its own connection.
        dataSource.setURL("jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        transact(Query.prepare("create table t (name varchar(20))").update());
    }

    @Test
    public void updateIsCommitted() {
        transact(Query.prepare("insert into t values (?)", Atom.string.set("ann")).update());
        assertEquals(List.list("ann"), transact(names));
    }

    @Test
    public void failureRollsBackAndCompletesExceptionally() {
        CompletionException e = assertThrows(CompletionException.class, () -> transact(DbAction.db(c -> {
            // This insert succeeds, then the next statement throws, so the whole action fails and
            // the rollback removes the row.
            Query.prepare("insert into t values (?)", Atom.string.set("bob")).update().run(c);
            return c.prepareStatement("insert into nowhere values (1)").executeUpdate();
        })));
        assertEquals(42102, ((SQLException) e.getCause()).getErrorCode());
        assertEquals(List.nil(), transact(names));
        // Both rows fail to read as numbers, giving two failures: one becomes the cause, the other
        // its single suppressed exception.
        assertEquals(1, assertThrows(CompletionException.class, () -> transact(Query.prepare("values 'x', 'y'")
                .query(rs -> Atom.num.read(rs, new Index(1)).nel()))).getCause().getSuppressed().length);
    }
}
