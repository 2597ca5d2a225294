/*
 * Adapts a database Cursor to an Iterator whose elements a subclass builds from each row's
 * ContentValues. The iterator tracks the cursor position itself and compares it with the real
 * position on each call. Any outside move or close of the cursor then shows up as
 * ConcurrentModificationException. close releases the cursor, after which hasNext and next throw
 * IllegalStateException.
 */
package com.radiusnetworks.statuskit.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.Closeable;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class CursorIterator<E> implements Iterator<E>, Closeable {
    private static final int BEFORE_FIRST_ROW = -1;

    private Cursor mCursor;
    /**
     * Index of the final row; -1 for an empty cursor, so hasNext is false from the start.
     */
    private final int mLastPosition;
    /**
     * Must match mCursor.getPosition() after every step.
     */
    private int mCurrentPosition;

    public CursorIterator(Cursor cursor) {
        if (cursor == null) {
            throw new NullPointerException("Cursor must not be null");
        }
        if (cursor.isClosed()) {
            throw new IllegalArgumentException("Cursor must be open");
        }

        mCursor = cursor;
        mLastPosition = mCursor.getCount() - 1;
        mCurrentPosition = BEFORE_FIRST_ROW;
        // This call guards against a cursor already having been iterated to a position
        mCursor.moveToPosition(mCurrentPosition);
    }

    public final void close() {
        if (mCursor == null) {
            return;
        }

        if (!mCursor.isClosed()) {
            mCursor.close();
        }

        mCursor = null;
    }

    /**
     * E.g. with 2 rows mLastPosition is 1: positions -1 and 0 give true, and position 1 gives
     * false.
     */
    public final boolean hasNext() {
        if (mCursor == null) {
            throw new IllegalStateException("Calling hasNext() on a closed iterator.");
        }

        if (isCursorModified()) {
            throw new ConcurrentModificationException();
        }

        return mCurrentPosition < mLastPosition;
    }

    public E next() {
        if (mCursor == null) {
            throw new IllegalStateException("Calling next() on a closed iterator.");
        }

        if (isCursorModified()) {
            throw new ConcurrentModificationException();
        }

        if (!mCursor.moveToNext()) {
            // Syncs with the cursor's past-the-end position before throwing, so a later hasNext
            // returns false instead of reporting a modification.
            mCurrentPosition = mCursor.getPosition();
            throw new NoSuchElementException();
        }

        // Since the Cursor successfully moved ahead, guarantee this operation to be successful
        mCurrentPosition++;
        return valueOf(currentRow());
    }

    public final void remove() {
        throw new UnsupportedOperationException("remove() not supported by CursorIterators");
    }

    /**
     * Copies the current row into a fresh ContentValues so subclasses don't read the cursor
     * directly.
     */
    protected final ContentValues currentRow() {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(mCursor, contentValues);
        return contentValues;
    }

    /**
     * Relies on mCursor being non-null; the public methods check for close first.
     */
    protected final boolean isCursorModified() {
        return mCursor.isClosed() || mCurrentPosition != mCursor.getPosition();
    }

    /**
     * Builds one element from a row; next calls it after the cursor has moved.
     */
    protected abstract E valueOf(ContentValues contentValues);
}
