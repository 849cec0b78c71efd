/*
 * Creates a table, inserts two rows, then selects and prints them, each step its own transaction
 * started by thenCompose only after the previous one completes; join blocks main until the chain
 * ends.
 */
package valtevex;

import fj.Semigroup;
import org.h2.jdbcx.JdbcDataSource;

/**
 * The README's example, not a test.
 */
public class Example {
    public static void main(String[] args) {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        Transactor transactor = new DataSourceTransactor(dataSource);
        transactor.transact(Query.prepare("create table person (name varchar(20), age int)").update())
                .thenCompose(n -> transactor.transact(Query.prepare("insert into person values (?, ?), (?, ?)",
                        Atom.string.set("ann"), Atom.num.set(3), Atom.string.set("bob"), Atom.num.set(4)).update()))
                .thenCompose(n -> transactor.transact(Query.prepare("select name, age from person").query(rs -> {
                    // Both column reads run and their failures are joined into one list instead of
                    // stopping at the first.
                    return Atom.string.read(rs, new Index(1)).nel().accumulate(Semigroup.nonEmptyListSemigroup(),
                            Atom.num.read(rs, new Index(2)).nel(), (name, age) -> name + " " + age);
                })))
                .thenAccept(System.out::println)
                .toCompletableFuture().join();
    }
}
