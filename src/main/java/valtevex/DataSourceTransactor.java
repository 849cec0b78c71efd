package valtevex;

import fj.data.NonEmptyList;
import fj.data.Validation;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/**
 * Runs each DbAction in a transaction of its own, on a connection from a DataSource.
 */
public class DataSourceTransactor extends Transactor {
    private final DataSource dataSource;

    public DataSourceTransactor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Commits on success; on failure rolls back and completes exceptionally with the first
     * SQLException, the others suppressed in it.
     */
    @Override
    public <A> CompletionStage<A> transact(DbAction<A> dbAction) {
        // No executor is given, so this runs on the common fork-join pool.
        return CompletableFuture.supplyAsync(() -> {
            try (Connection c = dataSource.getConnection()) {
                // Auto-commit is off so that the commit or rollback below decides the outcome of
                // the whole action.
                c.setAutoCommit(false);
                Validation<NonEmptyList<SQLException>, A> result = dbAction.run(c);
                if (result.isSuccess()) {
                    c.commit();
                    return result.success();
                }
                // Rollback runs while the connection is still open; try-with-resources closes it
                // only after the throw.
                c.rollback();
                SQLException first = result.fail().head();
                result.fail().tail().forEach(first::addSuppressed);
                throw first;
            } catch (SQLException e) {
                // The lambda cannot throw a checked SQLException, so it is wrapped; join rethrows
                // it as this CompletionException.
                throw new CompletionException(e);
            }
        });
    }
}
