package valtevex;

import fj.F;
import fj.Try;
import fj.data.NonEmptyList;
import fj.data.Validation;
import fj.function.Try1;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An action on a Connection that gives an A or the SQLExceptions that stopped it.
 */
public interface DbAction<A> {
    /**
     * Performs the action on the given connection.
     */
    Validation<NonEmptyList<SQLException>, A> run(Connection c);

    /**
     * A thrown SQLException becomes a one-element failure.
     */
    static <A> DbAction<A> db(Try1<Connection, A, SQLException> f) {
        // Try.f turns a thrown SQLException into a failure, and nel lifts it into a one-element
        // list.
        return c -> Try.f(f).f(c).nel();
    }

    /**
     * An action whose function gives its Validation itself.
     */
    static <A> DbAction<A> dbV(F<Connection, Validation<NonEmptyList<SQLException>, A>> f) {
        // Only adapts the function to this interface; nothing is caught here.
        return f::f;
    }
}
