package valtevex;

import fj.data.NonEmptyList;
import fj.data.Validation;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the current row of a ResultSet into an A.
 */
public interface Composite<A> {
    /**
     * Failures come as a non-empty list, so one read can report several errors.
     */
    Validation<NonEmptyList<SQLException>, A> read(ResultSet rs);
}
