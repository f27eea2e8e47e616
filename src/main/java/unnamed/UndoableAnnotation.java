/*
 * Contract for annotations that the undo manager tracks. undo and redo apply stored attributes on
 * a page and report the result through UndoCallback, and compare finds history entries to replace.
 */
package unnamed;

import com.bririzo.core.annotation.CPDFAnnotation;
import com.bririzo.core.annotation.CPDFAnnotationUndoAttr;
import com.bririzo.core.undo.CPDFAnnotationChange;

public interface UndoableAnnotation
{
	boolean undo(final CPDFAnnotationUndoAttr undoAttr, final int pageIndex, final boolean isCustomFillAndStrole, final UndoCallback callback);
	boolean redo(final CPDFAnnotationUndoAttr redoAttr, final int pageIndex, final boolean isCustomFillAndStrole, final UndoCallback callback);
	CPDFAnnotation.Type getAnnotType();
	CPDFAnnotationUndoAttr getAnnotAttr();
	void close();
	boolean compare(UndoableAnnotation annotation);

	public interface UndoCallback
	{
		/**
		 * A null annotation means no replacement object; the manager then records its own
		 * ATTRIBUTE change.
		 */
		void onResult(UndoableAnnotation annotation, CPDFAnnotationChange change);
	}
}
