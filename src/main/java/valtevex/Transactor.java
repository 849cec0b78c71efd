package valtevex;

import java.util.concurrent.CompletionStage;

/**
 * The thing that runs DbActions and returns their results asynchronously.
 */
public abstract class Transactor {
    /**
     * The result is delivered through the returned stage.
     */
    public abstract <A> CompletionStage<A> transact(DbAction<A> dbAction);
}
